package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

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
				// Spaces are removed and letters lowered, e.g. "PDF, Doc" gives {pdf, doc}.
				extensions = new HashSet<String>(Arrays.asList(allowed.toLowerCase().replace(" ", "").split(",")));
			}
			// A size that is not a number throws NumberFormatException, which passes out
			// unchanged; only DataAccessException is turned into IAMSecurityException.
			long maxSizeKB = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Attachment_Size_KB", "FileAttachment"));
			return new UploadFileRule(extensions, maxSizeKB);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Could not read the attachment settings", e);
			// The caller gets only the error code; the cause is in the log.
			throw new IAMSecurityException("UPLOAD_RULE_NOT_CONFIGURED");
		}
	}

	/**
	 * Adds to an attachment of a record (reached through navigationInfo) the URL it is
	 * downloaded from.
	 */
	public static void getTransformedResponse(com.calvodex.sdpod.v3api.bean.EntityBeanObject attachment, com.calvodex.sdpod.v3api.handler.NavigationInfo navigationInfo, com.calvodex.sdpod.v3api.entity.Field field) {
		// An attachment without an id is left unchanged.
		if (attachment != null && attachment.getId() != null) {
			// The path is built from the grandparent, the parent record and the field name, and
			// "/download" is appended to it.
			String path = SDPAPIUtil.constructPath(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), navigationInfo.getParentEntityId(), field.getName(), attachment.getId().toString(), true);
			attachment.put("content_url", path + "/download");
		}
	}

	// ------------------------------------------------------------------ temporary uploads

	/**
	 * The folder name of the current portal's temporary uploads: its id, or "esm_dir" above the
	 * portals.
	 */
	public String getAuthenticationIDForHelpDesk() {
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		// Both null and -1 map to esm_dir, so uploads made outside a portal share one folder.
		return helpdesk == null || helpdesk == -1 ? "esm_dir" : helpdesk.toString();
	}

	private File getStoredFile(Long attachmentId, String fileName) {
		// The attachment id folder keeps two uploads with the same file name apart.
		return new File(SDDataManager.getInstance().getRootDir() + "temp_uploads" + File.separator + getAuthenticationIDForHelpDesk()
				+ File.separator + attachmentId + File.separator + fileName);
	}

	/**
	 * The upload operation (<entity path>/upload[?for=context]): keeps the files of the multipart
	 * request (the security filter's MULTIPART_FORM_REQUEST items) as the user's temporary uploads
	 * for "<entity>_<for>" and answers their attachment ids. A file the filter refused is refused
	 * (4403 when too large, else 4401); a request without a file gets 4201.
	 */
	@SuppressWarnings("unchecked")
	public APIResult uploadTmpFiles(APIRequest apiRequest) throws Exception {
		// Null when the request has no multipart items; it is then treated as a request without
		// files.
		List<UploadedFileItem> items = (List<UploadedFileItem>) apiRequest.getTransientValue("MULTIPART_FORM_REQUEST");
		String contextParam = apiRequest.inputData.getContextParam();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("files", true);
		for (UploadedFileItem item : items == null ? new ArrayList<UploadedFileItem>() : items) {
			if (item.getException() != null) {
				// One refused file fails the whole request, while files stored earlier in the loop
				// stay stored.
				throw new SDPAPIException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(item.getException().getErrorCode()) ? APICodes.CodeEnum.FILE_SIZE_EXCEEDED.getCode() : APICodes.CodeEnum.INVALID_FILE.getCode(), item.getFileName());
			}
			if (item.getUploadedFile() == null) {
				// An item without a file is skipped and gets no entry in the answer.
				continue;
			}
			Row row = new Row("TempUploadedFiles");
			row.set("USERID", apiRequest.userId);
			// E.g. entity "requests" with for=notes gives "requests_notes"; without for, just
			// "requests".
			row.set("CONTEXT", apiRequest.entity.getName() + (contextParam == null ? "" : "_" + contextParam));
			row.set("FILENAME", item.getFileName());
			row.set("FILESIZE", item.getFileSize());
			row.set("UPLOADEDTIME", System.currentTimeMillis());
			DataObject dob = new WritableDataObject();
			dob.addRow(row);
			DataAccess.add(dob);
			// The attachment id is read back from the added row, so the row must be added before
			// the file is copied into the folder that id names.
			Long attachmentId = dob.getFirstRow("TempUploadedFiles").getLong("ATTACHMENTID");
			File stored = getStoredFile(attachmentId, item.getFileName());
			stored.getParentFile().mkdirs();
			// REPLACE_EXISTING lets a file already at that path be overwritten.
			Files.copy(item.getUploadedFile().toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Each stored file gives one entry holding its id as text, its name and its size.
			er.setData(new JSONObject().put("attachment_id", attachmentId.toString()).put("name", item.getFileName()).put("size", item.getFileSize()));
		}
		// Also reached when every item lacked a file.
		if (er.getData() == null || ((JSONArray) er.getData()).isEmpty()) {
			throw new SDPAPIException(APICodes.CodeEnum.NO_ATTACHMENT_AVAILABLE.getCode());
		}
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * A copy of the user's temporary upload, alone in a new temporary folder, under its own name;
	 * 4201 when the user has no such upload.
	 */
	public File getUploadedTmpFile(Long attachmentId, Long userId) throws Exception {
		// Both the id and the user must match, so a user finds only their own uploads.
		Criteria criteria = new Criteria(Column.getColumn("TempUploadedFiles", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TempUploadedFiles", "USERID"), userId, QueryConstants.EQUAL));
		DataObject dob = DataAccess.get("TempUploadedFiles", criteria);
		// The stored file is looked for under the current portal's folder.
		File stored = dob.isEmpty() ? null : getStoredFile(attachmentId, dob.getFirstRow("TempUploadedFiles").getString("FILENAME"));
		if (stored == null || !stored.exists()) {
			throw new SDPAPIException(APICodes.CodeEnum.NO_ATTACHMENT_AVAILABLE.getCode());
		}
		// A fresh temporary folder per call keeps the original name without clashing with other
		// copies; the folder is left for the caller to remove.
		File copy = new File(Files.createTempDirectory("upload").toFile(), stored.getName());
		Files.copy(stored.toPath(), copy.toPath());
		return copy;
	}

	/**
	 * Deletes the files of the folder, then the folder.
	 */
	public void deleteDirectoryContents(File directory) {
		File[] files = directory.listFiles();
		// listFiles gives null for a path that is not a readable folder, and the loop is then
		// skipped.
		for (int i = 0; files != null && i < files.length; i++) {
			// Only the folder's direct entries are deleted; delete results are ignored, so a
			// non-empty subfolder stays and so does the folder.
			files[i].delete();
		}
		directory.delete();
	}
}
