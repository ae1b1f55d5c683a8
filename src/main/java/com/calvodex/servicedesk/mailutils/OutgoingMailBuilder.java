/*
 * Collects an OutgoingMail's values through chained setters and makes the mail in build. Title and
 * description start as empty strings, the flag starts false, and the recipients and sender stay
 * null unless set. Each build call makes a new mail from the current values, so one builder can
 * make several mails.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * Builds an OutgoingMail; the content type defaults to text/plain.
 */
public class OutgoingMailBuilder {
	private String toAddress;
	private String fromAddress;
	private String title = "";
	private String description = "";
	private String contentType = "text/plain";
	private boolean hasBase64InlineImage;

	public OutgoingMailBuilder setToAddress(String toAddress) {
		this.toAddress = toAddress;
		return this;
	}

	public OutgoingMailBuilder setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
		return this;
	}

	public OutgoingMailBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public OutgoingMailBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public OutgoingMailBuilder setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64InlineImage) {
		this.hasBase64InlineImage = hasBase64InlineImage;
		return this;
	}

	public OutgoingMail build() {
		return new OutgoingMail(toAddress, fromAddress, title, description, contentType, hasBase64InlineImage);
	}
}
