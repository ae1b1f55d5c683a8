package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Attachments of the v3 API.
 */
public class AttachmentAPIUtil {

	private static Logger logger = Logger.getLogger(AttachmentAPIUtil.class.getName());

	private static AttachmentAPIUtil attachmentAPIUtil = null;

	public static synchronized AttachmentAPIUtil getInstance() {
		if (attachmentAPIUtil == null) {
			attachmentAPIUtil = new AttachmentAPIUtil();
		}
		return attachmentAPIUtil;
	}

	/**
	 * The rule for an attachment upload: the extensions of GlobalConfig FileAttachment /
	 * Allowed_Extensions (every type when allowAllFiles) and at most FileAttachment /
	 * Max_Attachment_Size_KB.
	 */
	public UploadFileRule getUploadFileRule(HttpServletRequest request, String fileName, String fieldName, boolean allowAllFiles) {
		try {
			Set<String> extensions = null;
			if (!allowAllFiles) {
				String allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("Allowed_Extensions", "FileAttachment");
				extensions = new HashSet<String>(Arrays.asList(allowed.toLowerCase().replace(" ", "").split(",")));
			}
			long maxSizeKB = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Attachment_Size_KB", "FileAttachment"));
			return new UploadFileRule(extensions, maxSizeKB);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Could not read the attachment settings", e);
			throw new IAMSecurityException("UPLOAD_RULE_NOT_CONFIGURED");
		}
	}

	/**
	 * Adds to an attachment of a record (reached through navigationInfo) the URL it is
	 * downloaded from.
	 */
	public static void getTransformedResponse(com.calvodex.sdpod.v3api.bean.EntityBeanObject attachment, com.calvodex.sdpod.v3api.handler.NavigationInfo navigationInfo, com.calvodex.sdpod.v3api.entity.Field field) {
		if (attachment != null && attachment.getId() != null) {
			String path = SDPAPIUtil.constructPath(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), navigationInfo.getParentEntityId(), field.getName(), attachment.getId().toString(), true);
			attachment.put("content_url", path + "/download");
		}
	}
}
