/*
 * Security provider hooks that decide which request paths get a dynamic upload file rule,
 * authorize requests through a custom-roles check or the rule's role list, pick the key and rules
 * for throttling uploads, and decide when DoS controls are off. Every path check works on
 * SecurityUtil.getRequestPath and the URI constants below. isDOSControlDisabled records import
 * uploads in a request attribute, so later calls during the same request give the same answer.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.security.ZSecConstants;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityProvider extends DefaultSecurityProvider {

	/**
	 * Named after the package, not the class.
	 */
	private static final Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());

	//URI PATHS FOR FILE-UPLOAD ON API-V3
	private final String apiV3URI = "/api/v3/";
	private final String upload = "/upload";
	private final String underscore_upload = "/_upload";
	private final String notifications = "/notifications";
	private final String oldAttachmentAPIURI = "/api/v3/attachment(s?)";
	private final String fileAttachmentJspURI = "/common/FileAttachment.jsp";
	private final String changeAttachmentJspURI = "/change/ChangeAttachments.jsp";
	private final String problemAttachmentJspURI ="/problem/ProblemAttachments.jsp";
	private final String attachmentActionURI = "/AttachmentAction.do";
	private final String uploadNewExtension = "/api/v3/attachment_settings/upload_new_extension";
	private final String externalThrottleKeyStr = "externalThrottleKey";
	private final String uploadThrottleLimit = "Upload_Throttle_Limit";
	private final String throttleKey = "url.path+url.dynamic_key";
	private final String uploadThrottleName = "upload";
	private final String fileAttachment = "FileAttachment";

	/**
	 * For example, "/api/v3/requests/12/upload/ab_1" matches. Any uppercase letter or hyphen makes
	 * the match fail, and the last segment allows 1 to 50 characters.
	 */
	private final Pattern attachmentAPIURLPattern = Pattern.compile("/api/v3/[a-z0-9_/]+/upload/[a-z0-9_]{1,50}"); //No I18N
	
	private final String isImportOperation = "IS_IMPORT_OPERATION";

    /**
     * EXIF removal is switched on only when the setting equals "true", ignoring case. Any failure
     * while reading the setting is printed, and the rule is returned unchanged.
     */
    public UploadFileRule getUpdatedFileRule(HttpServletRequest request, UploadFileRule uploadRule) {
        try {
	    if (GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS").equalsIgnoreCase("true")) {
		uploadRule.setRemoveExif(true);
	    }
        } catch (Exception e) {
	    e.printStackTrace();
        }
        return uploadRule;
    }
    @Override
    public boolean isTrusted(HttpServletRequest request, String origin, int type){
    return super.isTrusted(request, origin, type);
}
    

	/**
	 * Returns the attachment rule for recognised upload endpoints and null for every other path.
	 */
	public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) {

		String uri = SecurityUtil.getRequestPath(request);

		// Accepted paths are API v3 paths ending in /upload, /_upload or /notifications, the
		// new-extension path, "/api/v3/attachment" or "/api/v3/attachments" (String.matches must
		// match the whole path), the legacy JSP and action paths, and the attachment pattern.
		if( (uri.startsWith(apiV3URI)
				&& (uri.equals(uploadNewExtension)
						|| uri.endsWith(upload)
						|| uri.endsWith(underscore_upload)
						|| uri.endsWith(notifications)
				   )
			)

			|| uri.matches(oldAttachmentAPIURI) //OLD Attachment API
			// [Old Attachment JSPURLs]
			|| fileAttachmentJspURI.equals(uri)
			|| changeAttachmentJspURI.equals(uri)
			|| problemAttachmentJspURI.equals(uri)
			|| attachmentActionURI.equals(uri)
			// [Old Attachment JSPURLs Ends]
			|| attachmentAPIURLPattern.matcher(uri).matches()
			){
				// Only the new-extension upload URI accepts every file type
				boolean allowAllFiles = uri.equals(uploadNewExtension);
				return AttachmentAPIUtil.getInstance().getUploadFileRule(request, fileItem.getFileName(), fileItem.getFieldName(), allowAllFiles);
			}
		return null;
	}

	public void authorize(final HttpServletRequest request, final HttpServletResponse response, ActionRule rule) {
		try{
			
			// When the rule has dynamic-roles set to "true", CustomRolesImpl decides, and a false
			// result becomes UNAUTHORISED.
			String isDynamicRoles = rule.getCustomAttribute("dynamic-roles");
			if(isDynamicRoles != null && isDynamicRoles.equals("true")){
				CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
				if(!customRolesImplObj.authorize(request, response, rule)){
					throw new IAMSecurityException("UNAUTHORISED");
				}
			}else{
				String[] userRoles = rule.getRoles();
				// A rule with no roles list passes without any role check.
				if(userRoles != null){
					boolean isRoleMatched=false;
					// Holding any one of the listed roles is enough.
					for(final String role : userRoles){
						if(ServiceDeskUtil.getInstance().isUserContainsRole(role)){
							isRoleMatched=true;
							break;
						}
					}
					if(!isRoleMatched){
						// Under the /logs context a role mismatch is reported as
						// URL_RULE_NOT_CONFIGURED instead of UNAUTHORISED.
						if("/logs".equalsIgnoreCase(request.getContextPath()))
						{
							throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
						}
						throw new IAMSecurityException("UNAUTHORISED");
					}
				}
			}
		}catch(IAMSecurityException ex){
			// Security exceptions are rethrown unchanged to keep their code. Any other failure is
			// turned into UNAUTHORISED below.
			throw ex;
		
		}catch(Exception exception){
			exception.printStackTrace();
			throw new IAMSecurityException("UNAUTHORISED");
		}
	}
	/**
	 * The key is chosen in this order: an external key from the thread-local, then the user id,
	 * then the remote IP from the request wrapper.
	 */
	public String getDynamicThrottlesKey(HttpServletRequest request, final ActionRule rule, final ThrottlesRule throttles,String throttlesName) {
		Object externalThrottleKey = MDHThreadLocal.getAdditionalInfo(externalThrottleKeyStr);	
		if (externalThrottleKey != null) {
			// The external key is removed once read, so a later lookup on the same thread falls
			// back to the user id or IP.
			MDHThreadLocal.removeAdditionalInfo(externalThrottleKeyStr);
			return externalThrottleKey.toString();
		}
		else if(MDHThreadLocal.getUserId()!=null) {
			return MDHThreadLocal.getUserId().toString();
		}
		return ((SecurityRequestWrapper) request).getRemoteUserIPAddr();
	}

	public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule rule) {
		String uri = SecurityUtil.getRequestPath(request);
		// Only /upload and /_upload paths are throttled. /notifications and the new-extension path
		// get no dynamic throttle.
		if(uri.startsWith(apiV3URI)
				&& (uri.endsWith(upload)
						|| uri.endsWith(underscore_upload)
				   )
		        ){
			List<ThrottlesRule> rules = new ArrayList<ThrottlesRule>();
			// Rolling window at app-server scope, keyed by URL path plus dynamic key, under the
			// name "upload".
			ThrottlesRule throttles = new ThrottlesRule(ThrottlesRule.Windows.ROLLING,
					ThrottlesRule.Scopes.APPSERVER, throttleKey, uploadThrottleName, false);
			int throttleLimit ;
	        	try {
				 // A missing or non-numeric setting, such as "abc", fails parsing and falls back
				 // to 15.
				 throttleLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(uploadThrottleLimit, fileAttachment));
	        	}
	        	catch(Exception exception) {
	        	    LOGGER.log(Level.SEVERE, "Unexpected error occurred in feting the throttle limit from globalConfig", exception);
	        	    throttleLimit = 15;
	        	}
			// For example, with the fallback limit, 15 uploads are allowed per rolling one-minute
			// window for each key.
			ThrottleRule throttle = new RollingWindowThrottleRule("1m", throttleLimit,
					"5m");
			throttles.addThrottle(throttle);
			rules.add(throttles);
			return rules;

		}
		return null;
	}
	
	public boolean isDOSControlDisabled(HttpServletRequest request, ActionRule rule){
		// An upload path called with for=import is marked as an import, and the mark stays on the
		// request.
		if (SecurityUtil.getRequestPath(request).endsWith(upload) && "import".equals(request.getParameter("for"))) {
			request.setAttribute(isImportOperation, true);
		}
		// Once a request is marked, DoS controls stay off for it without consulting the
		// configuration.
		if (Boolean.TRUE.equals(request.getAttribute(isImportOperation))) {
			return true;
		}
		try{
			// Only a setting of "true", ignoring case, disables throttles. If reading the setting
			// fails, the method returns false.
			return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS")) ;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
		
	}
}
