/*
 * Handles report scheduling requests. It runs the report authorisation check and, when instance_id
 * is given, a check that the instance is allowed for the logged-in user. The work is then handed
 * to a ReportRequestScheduler, which is a configured class or the default. Its returned forward
 * name is resolved, and a null name means the scheduler wrote the response itself.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportScheduler  {

	/**
	 * The forward starts as "schedule_home" and is passed to handleSchedule, which may keep or
	 * replace it.
	 */
	public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String reportIdStr = req.getParameter("report_id");
        Long report_Id = reportIdStr != null && !"null".equals(reportIdStr) ? Long.valueOf(reportIdStr) : null;
        String module = req.getParameter("module");
        String moduleIdStr = req.getParameter("moduleID");
        Long module_Id = moduleIdStr != null && !"null".equals(moduleIdStr) ? Long.valueOf(moduleIdStr) : null;
        ActionForward refusal = ReportUtil.getInstance().checkAuthorisation(map, report_Id, module_Id, module);
        if (refusal != null) {
            return refusal;
        }
        req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.reports"));
        String forward = "schedule_home";
        String mode = req.getParameter("mode");        
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        Long instanceId = null;
		String forGettingStarted = req.getParameter("GettingStarted");
        String instanceIdStr = req.getParameter("instance_id");
        if(instanceIdStr != null) {
            // A non-numeric instance_id throws NumberFormatException out of execute. A disallowed
            // instance returns the report exception forward, with the mode as its message.
            instanceId = new Long(instanceIdStr);
            if(!ReportUtil.getInstance().isInstanceAllowed(instanceId,userId)) {
                return ReportUtil.getInstance().throwReportException(map,mode);  
            }
        }
        ReportSchedulerForm rhf = (ReportSchedulerForm) form;
        ReportRequestScheduler rrs = null;
        // Unless the configured name is "NA", the class is loaded by name and created through its
        // no-argument constructor. A class that is not a ReportRequestScheduler fails with
        // ClassCastException.
        if(!"NA".equals(ReportUtil.getInstance().getRequestSchedulerClass())) {
            Class cobj = Class.forName(ReportUtil.getInstance().getRequestSchedulerClass());
            rrs = (ReportRequestScheduler)cobj.newInstance();
        } else {
            rrs = new ReportRequestScheduler();
        }
		forward = rrs.handleSchedule(mode,forward,userId,instanceId,req,res,rhf);
		if(forward == null)	 {
			return map.findForward("SCHEDULE_REPORT_NO_RESPONSE");
        }
		// GettingStarted=true replaces the scheduler's forward with schedule_report_home and adds
		// the user's folder names. This happens only when handleSchedule returned a non-null
		// forward.
		if(forGettingStarted!=null && forGettingStarted.equals("true")) {
			forward = "schedule_report_home";
			req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId,true));
		}
        return map.findForward(forward);
	}
}
