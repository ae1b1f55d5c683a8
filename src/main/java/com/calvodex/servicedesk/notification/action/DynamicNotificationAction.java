/*
 * Turns a clicked notification into a redirect. It parses the request parameters and marks the
 * notification read for the current user. It then looks up a URL template and common-notification
 * flag for the notification type and fills the template with the module id, with extra approval
 * and portal parameters for the two approval types. For notifications that are not common, it may
 * switch the user's default helpdesk and set a PORTALID cookie. Task and problem-note types
 * replace the URL outright, and iframe-capable types get display flags appended. An exception
 * inside the lookup block makes the method return null.
 */
package com.calvodex.servicedesk.notification.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.Objects;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicNotificationAction 
{
	private static Logger logger = Logger.getLogger(DynamicNotificationAction.class.getName());

	public ActionForward redirectModuleUrl(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
		String notifyType = request.getParameter("notifyType");
		// Both ids are parsed before the try block, so a missing or non-numeric value throws
		// NumberFormatException out of the method instead of producing a null return.
		Long moduleId = new Long(request.getParameter("moduleId"));
		Long dynamicNotifId = new Long(request.getParameter("dynamicNotifId"));
		Long helpdeskid = null;
		Boolean openInIframe = false;
		// Notification types that may open inside an iframe; membership is checked only when
		// openInIframe is "true".
		String[] iframeNotifTypes = {"req-assign", "notes-add", "req-reply", "req-edit", "req-share","request-notes-mention", "task-assign", "task-comment-mention", "task-comment-reply", "prob-note-mention", "req-requesting-cancel", "req-cancelled"};
		Boolean isIframeSupported = false;
		// helpdeskid is optional and only the tech-count template uses it; without it, toString at
		// the tech-count branch throws inside the try and the method returns null.
		if(request.getParameter("helpdeskid")!=null) helpdeskid = new Long(request.getParameter("helpdeskid"));
		if(request.getParameter("openInIframe")!=null)
		{
			openInIframe = Boolean.valueOf(request.getParameter("openInIframe"));
			if(openInIframe) {
				for(int i=iframeNotifTypes.length-1;i>-1;i--) {
					if(iframeNotifTypes[i].equals(notifyType)) 
						{isIframeSupported=true; break;} 
				}
			}
		}
		
		String path = null;
		boolean isCommonNotification = Boolean.FALSE;
		try
		{
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			// dynamicNotifId cannot be null here because it came from new Long, so this
			// effectively checks only that a user is logged in; with no user, path stays null and
			// null is returned.
			if(dynamicNotifId!=null && userID!=null)
			{
				TechnicianSpaceUtil tsUtil =TechnicianSpaceUtil.getInstance();
				// The notification is marked read before the URL lookup, so it stays read even if
				// a later step fails.
				tsUtil.markNotificationAsRead(dynamicNotifId, userID);
				Row rowObj = tsUtil.getRedirectUrlForNotification(notifyType);
				path = (String) rowObj.get("MESSAGE_URL_KEY");
				isCommonNotification  = Boolean.valueOf(rowObj.get("ISCOMMONNOTIFICATION").toString());
				SDResourceBundle bnd = new SDResourceBundle(request);
				if("tech-count".equals(notifyType)){
					// tech-count templates take two arguments, the module id as {0} and the
					// helpdesk id as {1}; all other types get only the module id.
					path = bnd.getString(path,new Object[]{moduleId.toString(),helpdeskid.toString()});
				}
				else if("req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup()){
					path = "/ESM.do?type=users&viewType=list&changeTo=addeletedusers";
				}
				else
					{
					path = bnd.getString(path,new Object[]{moduleId.toString()});
					if("req-approval".equals(notifyType)){
						// The approval bridge is loaded reflectively by class name on each call.
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						Long approvalId = sdpBridge.getApprovalIdForUser(moduleId);
						if(approvalId != null) {
							path = path + "&approval_id=" + approvalId;
						}
						// PORTALID is appended whether or not an approval id was found.
						path = path + "&PORTALID=" + MDHSettings.getInstance().getHelpdeskId(moduleId);
					}else if("PR-approval".equals(notifyType)){
						path = path + "&approval_id=" + tsUtil.getApprovalIdForUser(moduleId) + "&PORTALID=" + MDHSettings.getInstance().getHelpdeskId(moduleId);
					}
				}
			}
		}
		catch(Exception exp)
		{
			// Failures are only printed, and the method returns null instead of a forward.
			exp.printStackTrace();
			path = null;
		}
		if(path != null)
		{
			if(isCommonNotification==false)
			   { 
				Long currentHelpdeskID =MDHThreadLocal.getHelpdesk();
				Long helpdeskID	= MDHSettings.getInstance().getHelpdeskId(moduleId);
				// Objects.equals tolerates a null current helpdesk; the cookie is written only
				// when the default-helpdesk update reports success.
				if(!Objects.equals(currentHelpdeskID, helpdeskID)){
					boolean isPortalSwitched= MDHSettings.getInstance().updateUserDefaultHelpdesk(request, AuthUtil.getUserCredential().getUserId(), helpdeskID);
					if(isPortalSwitched){
						Cookie cookie = new Cookie("PORTALID", helpdeskID.toString());
						cookie.setPath("/");
						// A max age of -1 makes this a session cookie; path "/" sends it to the
						// whole application.
						cookie.setMaxAge(-1);
						response.addCookie(cookie);
					}
				}
			 }
			// These overrides run after the helpdesk switch above, so task and problem-note
			// redirects still switch portals when needed.
			if("task-assign".equals(notifyType) || "task-comment-mention".equals(notifyType) || "task-comment-reply".equals(notifyType) )
			{
				path = "/ui/tasks?mode=detail&from=notification&taskId="+moduleId;
			}
			if("prob-note-mention".equals(notifyType))
			{
				path = "/ui/print?entity_id="+moduleId+"&module=problem";
			}
			if(isIframeSupported)
			{
				// The flags are joined with '&', which presumes the path already has a query
				// string, e.g.
				// "/ui/tasks?mode=detail&from=notification&taskId=42&externalframe=true&previewSlider=true&noheader=true".
				path = path + "&externalframe=true&previewSlider=true&noheader=true";
			}
			return new ActionForward(path,true);
		}
		return null;
	}
}
