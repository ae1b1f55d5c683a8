/*
 * Holds one outgoing mail's fields, all final and set once. The constructor is package-private, so
 * mails outside this package come only from OutgoingMailBuilder.build, which fills every field.
 * Readers get each value through a getter; hasBase64InlineImage tells senders whether to turn the
 * body's data: URI images into inline parts.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail to send, made with OutgoingMailBuilder: its recipients (comma separated), sender (null
 * for the one of the outgoing mail settings), subject, body and the body's content type. With
 * hasBase64InlineImage the body's data: URI images are sent as inline parts.
 */
public class OutgoingMail {
	private final String toAddress;
	private final String fromAddress;
	private final String title;
	private final String description;
	private final String contentType;
	private final boolean hasBase64InlineImage;

	OutgoingMail(String toAddress, String fromAddress, String title, String description, String contentType, boolean hasBase64InlineImage) {
		this.toAddress = toAddress;
		this.fromAddress = fromAddress;
		this.title = title;
		this.description = description;
		this.contentType = contentType;
		this.hasBase64InlineImage = hasBase64InlineImage;
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getContentType() {
		return contentType;
	}

	public boolean hasBase64InlineImage() {
		return hasBase64InlineImage;
	}
}
