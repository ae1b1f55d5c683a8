/*
 * Gives the localized text for an upload refusal code and builds the Content-Disposition header
 * value for files sent to the browser, through a lazily made shared instance.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ResourceBundle;

/**
 * Texts and names of attachments.
 */
public class AttachmentUtil {

	private static AttachmentUtil attachmentUtil = null;

	private AttachmentUtil() {
	}

	public static synchronized AttachmentUtil getInstance() {
		if (attachmentUtil == null) {
			attachmentUtil = new AttachmentUtil();
		}
		return attachmentUtil;
	}

	/**
	 * The text, in the current user's language, of the reason the security filter refused an
	 * uploaded file (its error code); the code itself when there is no text for it.
	 */
	public String getErrorMessage(String errorCode) throws Exception {
		// The bundle comes from the locale of the user returned by getUserId, so the text follows
		// that user's language.
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		String key = "sdp.attachment.upload.error." + errorCode;
		// A code with no text in the bundle comes back unchanged, so the caller always gets a
		// string to show.
		return bundle.containsKey(key) ? bundle.getString(key) : errorCode;
	}

	/**
	 * The Content-Disposition value of a file sent to the browser of userAgent: inline for a
	 * preview, else attachment; the name URL-encoded for old Internet Explorer, else as a quoted
	 * name plus its UTF-8 form (filename*).
	 */
	public String getFileName(String fileName, String userAgent, boolean isPreview) throws Exception {
		// URLEncoder writes a space as "+", which is turned into %20 for the header: "my
		// report.pdf" becomes "my%20report.pdf".
		String encoded = java.net.URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		String disposition = isPreview ? "inline" : "attachment";
		// Old Internet Explorer is recognised by MSIE or Trident in the agent string; it gets only
		// the encoded name.
		if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"))) {
			return disposition + "; filename=\"" + encoded + "\"";
		}
		// Quote, backslash, CR and LF become "_" so the quoted name stays one header value:
		// a"b.txt gives filename="a_b.txt"; filename*=UTF-8''a%22b.txt.
		return disposition + "; filename=\"" + fileName.replaceAll("[\"\\\\\\r\\n]", "_") + "\"; filename*=UTF-8''" + encoded;
	}
}
