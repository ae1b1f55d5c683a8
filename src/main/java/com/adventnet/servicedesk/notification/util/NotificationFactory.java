/*
 * Builds JavaMail messages on a new SMTP session per mail and sends them. It returns the
 * Message-ID that JavaMail sets while sending. Every send path goes through newMessage, which
 * refuses to build anything when no outgoing server is set, before any settings are read. Bodies
 * with base64 data: images are rebuilt as multipart/related with the images as inline parts.
 * populateNotificationTable is separate and only stores a row; callers pass it the Message-ID
 * returned by a send.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends the product's mails over SMTP, to the server of the outgoing mail settings (GlobalConfig
 * category OUTGOING_MAIL: SMTP_SERVER, SMTP_PORT, SENDER_ADDRESS, SENDER_NAME), and records mails
 * sent to users in the Notification table.
 */
public class NotificationFactory
{
	private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());
	/**
	 * Created on the first getInstance call; the synchronized getter keeps it to one instance.
	 */
	private static NotificationFactory instance = null;
	/**
	 * Group 1 is the opening quote, group 2 the image type and group 3 the base64 text, where
	 * whitespace is allowed. \1 makes the closing quote match the opening one.
	 */
	private static final Pattern INLINE_IMAGE = Pattern.compile("src=([\"'])data:(image/[\\w.+-]+);base64,([A-Za-z0-9+/=\\s]+)\\1");

	private NotificationFactory()
	{
	}

	public static synchronized NotificationFactory getInstance()
	{
		if(instance == null)
		{
			instance = new NotificationFactory();
		}
		return instance;
	}

	/**
	 * Mails the description to toAddress (comma separated addresses) from fromAddress (null for the
	 * configured sender); returns the mail's Message-ID.
	 */
	public String sendMailNotification(String toAddress, String subject, String description, String fromAddress, String contentType) throws Exception
	{
		return sendMail(new OutgoingMailBuilder().setToAddress(toAddress).setFromAddress(fromAddress).setTitle(subject)
				.setDescription(description).setContentType(contentType).build());
	}

	/**
	 * Sends the mail and returns its Message-ID. Refused when no outgoing mail server is set.
	 */
	public String sendMail(OutgoingMail mail) throws Exception
	{
		MimeMessage message = newMessage(mail.getFromAddress(), mail.getToAddress(), mail.getTitle());
		// A missing type is sent as text/plain, and a type without a charset gets UTF-8 added:
		// "text/html" becomes "text/html; charset=UTF-8".
		String contentType = mail.getContentType() == null ? "text/plain" : mail.getContentType();
		if(!contentType.toLowerCase().contains("charset"))
		{
			contentType = contentType + "; charset=UTF-8";
		}
		// A null description is sent as an empty body.
		String body = mail.getDescription() == null ? "" : mail.getDescription();
		if(mail.hasBase64InlineImage())
		{
			setBodyWithInlineImages(message, body, contentType);
		}
		else
		{
			message.setContent(body, contentType);
		}
		// Transport.send saves the message's changes, which sets its Message-ID, so the ID is read
		// only after sending.
		Transport.send(message);
		logger.log(Level.INFO, "Mail \"{0}\" sent to {1}", new Object[]{mail.getTitle(), mail.getToAddress()});
		return message.getMessageID();
	}

	/**
	 * Mails the message to toAddress (comma separated) from the configured sender with the files
	 * (content by file name) attached; returns the Message-ID. Refused when no outgoing mail
	 * server is set.
	 */
	public String sendMailWithAttachments(String toAddress, String subject, String message, String contentType, java.util.Map<String, byte[]> attachments) throws Exception
	{
		MimeMessage mail = newMessage(null, toAddress, subject);
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// A null message is sent as empty text and a null type as text/plain; "; charset=UTF-8" is
		// always appended.
		text.setContent(message == null ? "" : message, (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8");
		multipart.addBodyPart(text);
		// Attachments are added in the map's own order, and an empty map sends only the text part.
		for(java.util.Map.Entry<String, byte[]> file : attachments.entrySet())
		{
			MimeBodyPart part = new MimeBodyPart();
			// Every attachment is marked application/octet-stream whatever its name; the map key
			// becomes the file name.
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(file.getValue(), "application/octet-stream")));
			part.setFileName(file.getKey());
			part.setDisposition(Part.ATTACHMENT);
			multipart.addBodyPart(part);
		}
		mail.setContent(multipart);
		Transport.send(mail);
		logger.log(Level.INFO, "Mail \"{0}\" with {1} attachments sent to {2}", new Object[]{subject, attachments.size(), toAddress});
		return mail.getMessageID();
	}

	/**
	 * A message to toAddress on a session of the outgoing mail server, from fromAddress or else the
	 * configured sender. Refused when no outgoing mail server is set.
	 */
	private MimeMessage newMessage(String fromAddress, String toAddress, String subject) throws Exception
	{
		// Checked first, so nothing is read from the settings and no session is built when mail is
		// off.
		if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
		{
			throw new Exception("The outgoing mail server is not configured");
		}
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		Properties props = new Properties();
		props.put("mail.smtp.host", config.getGlobalConfigValue("SMTP_SERVER", "OUTGOING_MAIL").trim());
		// "25" is passed as the fallback when no port is set.
		props.put("mail.smtp.port", config.getGlobalConfigValue("SMTP_PORT", "OUTGOING_MAIL", "25").trim());
		// Connect waits at most 10 seconds and each read at most 30, so a dead server fails the
		// send instead of holding the thread.
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "30000");
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		// An explicit fromAddress takes the place of the configured address, but the configured
		// sender name is still used.
		String from = fromAddress != null ? fromAddress : config.getGlobalConfigValue("SENDER_ADDRESS", "OUTGOING_MAIL");
		message.setFrom(new InternetAddress(from, config.getGlobalConfigValue("SENDER_NAME", "OUTGOING_MAIL"), "UTF-8"));
		// InternetAddress.parse splits the comma separated list; a malformed address throws
		// AddressException and nothing is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		return message;
	}

	/**
	 * The body's data: URI images become inline parts the body refers to by content id.
	 */
	private void setBodyWithInlineImages(MimeMessage message, String body, String contentType) throws Exception
	{
		// The body part is added first so it is the root of the related multipart, and the image
		// parts after it are what its cid: references point to.
		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart bodyPart = new MimeBodyPart();
		related.addBodyPart(bodyPart);
		Matcher matcher = INLINE_IMAGE.matcher(body);
		StringBuffer html = new StringBuffer();
		int count = 0;
		while(matcher.find())
		{
			// The running count keeps IDs unique within one mail, and the time keeps them apart
			// across mails, e.g. inline2.<millis>@servicedesk.
			String contentId = "inline" + (++count) + "." + System.currentTimeMillis() + "@servicedesk";
			MimeBodyPart imagePart = new MimeBodyPart();
			// The MIME decoder skips the line breaks and spaces that the pattern lets into the
			// base64 text.
			imagePart.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.getMimeDecoder().decode(matcher.group(3)), matcher.group(2))));
			imagePart.setContentID("<" + contentId + ">");
			imagePart.setDisposition(Part.INLINE);
			related.addBodyPart(imagePart);
			// quoteReplacement keeps $ and \ literal, and the same quote is kept, so
			// src="data:image/png;base64,..." becomes src="cid:inline1...".
			matcher.appendReplacement(html, Matcher.quoteReplacement("src=" + matcher.group(1) + "cid:" + contentId + matcher.group(1)));
		}
		// Copies the text after the last image, or the whole body when there was none.
		matcher.appendTail(html);
		// The body is set only after the loop because it needs the rewritten HTML.
		bodyPart.setContent(html.toString(), contentType);
		message.setContent(related);
	}

	/**
	 * Records a mail sent to a user.
	 */
	public void populateNotificationTable(Long senderId, Long recipientId, String title, String description, String notificationType, String messageId) throws Exception
	{
		DataObject notificationDO = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("Notification");
		row.set("SENDERID", senderId);
		row.set("RECIPIENTID", recipientId);
		row.set("NOTIFICATIONTITLE", title);
		row.set("DESCRIPTION", description);
		row.set("NOTIFICATIONTYPE", notificationType);
		row.set("MESSAGEID", messageId);
		// The time of recording, in milliseconds, is stored rather than the time the mail was
		// sent.
		row.set("NOTIFICATIONDATE", System.currentTimeMillis());
		notificationDO.addRow(row);
		ResourcesUtil.getInstance().add(notificationDO);
	}
}
