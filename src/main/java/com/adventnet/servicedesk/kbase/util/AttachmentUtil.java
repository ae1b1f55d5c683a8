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
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		String key = "sdp.attachment.upload.error." + errorCode;
		return bundle.containsKey(key) ? bundle.getString(key) : errorCode;
	}
}
