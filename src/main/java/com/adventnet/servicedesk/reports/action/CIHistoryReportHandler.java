/*
 * Dispatches CI history report requests on the "module" request parameter. Each request first
 * passes the report authorisation check, then a check that the user has the inventory or CMDB
 * role. Each branch then either fills request attributes or writes straight to the response, and
 * the module name, rewritten by some branches, is resolved as the forward. A new
 * CIHistoryReportUtil built per request carries the form's settings into report generation.
 * Per-user values such as "_freshReport", "_reportId", "_editedReport" and "_moduleID" are kept in
 * ReportUtil's user report properties, keyed by user ID plus a suffix, so later calls read what
 * earlier branches stored there.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CIHistoryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.generate.ReportGenerator;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CIHistoryReportHandler  {

  /**
   * Returns the forward named by module, or the name a branch rewrites it to.
   * CI_REPORT_NO_RESPONSE is returned when a branch writes its own output, when module ends up
   * null, or when an exception is caught. A module that matches no branch, or whose permission
   * test fails, runs no branch and is forwarded under its own name.
   */
  public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
		
        String reportIdStr = httpServletRequest.getParameter("report_id");
        // The literal text "null" counts as an absent parameter, so "report_id=null" gives a null
        // ID instead of a NumberFormatException. Other non-numeric text still throws from
        // Long.valueOf, before the try block.
        Long report_Id = reportIdStr != null && !"null".equals(reportIdStr) ? Long.valueOf(reportIdStr) : null;
        String module = httpServletRequest.getParameter("module");
        String moduleIdStr = httpServletRequest.getParameter("moduleID");
        Long module_Id = moduleIdStr != null && !"null".equals(moduleIdStr) ? Long.valueOf(moduleIdStr) : null;
        // A non-null forward from the authorisation check is returned as it is, before the role
        // and permission checks run.
        ActionForward refusal = ReportUtil.getInstance().checkAuthorisation(actionMapping, report_Id, module_Id, module);
        if (refusal != null) {
            return refusal;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Either role is enough. Only a user with neither role gets the report exception forward.
        if (!sdUtil.isUserContainsRole("ViewInventoryWS") && !sdUtil.isUserContainsRole("EnableCMDB")) {
            return ReportUtil.getInstance().throwReportException(actionMapping, "CI History Report is accessed without permission");  
        }
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(httpServletRequest);
        SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        // Every branch below requires canView, and edit_report also requires canModify.
        Boolean canView = sdAuthUtil.isUserPermitted(httpServletRequest, "ViewReports");
        Boolean canModify = sdAuthUtil.isUserPermitted(httpServletRequest, "ModifyReports");
        Locale locale = ResourcesUtil.getInstance().getLocale(httpServletRequest);
        // The form must be a CIHistoryReportHandlerForm; any other type fails with
        // ClassCastException before a branch is chosen.
        CIHistoryReportHandlerForm ciForm = (CIHistoryReportHandlerForm) actionForm; 
        // ciHis is new on each request, so only the report type and whatever the chosen branch
        // sets on it reach its generate or edit calls.
        CIHistoryReportUtil ciHis = new CIHistoryReportUtil(userId);
        ciHis.setReportType(ciForm.getReportType());
        new ReportRequestHandler(); 
        try {
            // CIHistoryPage prepares the filter page. It seeds the date filter column and type
            // attributes, passes the form's module, name and title to ciHis, and loads the custom
            // filter page and date columns for the locale.
            if ("CIHistoryPage".equals(module) && canView) {
                httpServletRequest.setAttribute("isCIHistoryReport", "true");
                httpServletRequest.setAttribute("dateFilterColumn", 0L);
                httpServletRequest.setAttribute("dateFilterType", "2");
                ciHis.setModuleID(ciForm.getModuleID());
                ciHis.setReportName(ciForm.getReportName());
                ciHis.setReportTitle(ciForm.getReportTitle(), httpServletRequest);
                ReportConfig.getInstance().showCustomFilterPage(userId,locale,httpServletRequest);
                httpServletRequest.setAttribute("date_columns",ReportUtil.getInstance().getCIHistoryFilterColumns(true,null,locale));
                httpServletRequest.setAttribute("IsCIHistory", "true");
            } else if("show_report_page".equals(module) && canView) {
                Properties prop = ReportUtil.getInstance().getProperties(httpServletRequest);
                Long historyReportId = ciForm.getHistoryReport();
                ciHis.setDateFilterColumn(ciForm.getDateFilterColumn());
                ciHis.setPreDateFilterType(ciForm.getPreDateFilterType());
                ciHis.setDateFilterType(ciForm.getDateFilterType());
                ciHis.setPreFromDate(ciForm.getPreFromDate());
                ciHis.setPreToDate(ciForm.getPreToDate());
                ciHis.setHistoryReport(historyReportId);
                ciHis.setFreshReport(true);
                ciHis.setCriteriaDetails(ReportGenerator.getCriteriaColumns(httpServletRequest));
                httpServletRequest.setAttribute("report", ciHis.generateReport(httpServletRequest,prop));
                // TOTAL_PAGES comes from a class-level call on CIHistoryReportUtil, not from
                // ciHis, and is made right after generateReport.
                httpServletRequest.setAttribute("TOTAL_PAGES", CIHistoryReportUtil.getQNumberOfPages());
                httpServletRequest.setAttribute("PAGE_INDEX", "0");
                httpServletRequest.setAttribute("isCIHistory", "true");
                ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
                httpServletRequest.setAttribute("fromCIHistoryReport","CIHistory");
            } else if("generate_next_report_page".equals(module) && canView) {
                Properties prop = ReportUtil.getInstance().getProperties(httpServletRequest);
                // Properties.setProperty rejects null values. A request missing TOTAL_PAGES or
                // PAGE_INDEX throws NullPointerException here, which the outer catch reports.
                prop.setProperty("TOTAL_PAGES",httpServletRequest.getParameter("TOTAL_PAGES"));
                prop.setProperty("PAGE_INDEX",httpServletRequest.getParameter("PAGE_INDEX"));
                httpServletRequest.setAttribute("TOTAL_PAGES", httpServletRequest.getParameter("TOTAL_PAGES"));
                httpServletRequest.setAttribute("PAGE_INDEX", httpServletRequest.getParameter("PAGE_INDEX"));
                httpServletRequest.setAttribute("report", DesignerObject.getDesignerObject(userId).getPage(httpServletRequest,prop));	
                httpServletRequest.setAttribute("isCIHistory", "true");
                // The module is rewritten so the final findForward uses the same view as
                // show_report_page.
                module = "show_report_page";
                httpServletRequest.setAttribute("fromCIHistoryReport","CIHistory");
            } else if("generate_report".equals(module) && canView) {
                Properties prop = ReportUtil.getInstance().getProperties(httpServletRequest);
                httpServletRequest.setAttribute("report", ciHis.generateCompiledReport(httpServletRequest,prop,locale));
                httpServletRequest.setAttribute("TOTAL_PAGES", CIHistoryReportUtil.getQNumberOfPages());
                httpServletRequest.setAttribute("PAGE_INDEX", "0");
                module = "show_report_page";
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", new Long(httpServletRequest.getParameter("report_id")));
                httpServletRequest.setAttribute("fromCIHistoryReport","CIHistory");
                httpServletRequest.setAttribute("isCIHistory", "true");
                ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.FALSE);
                // getFolderNames is called with an array here, so the report's single folder ID is
                // passed as a one-element array.
                String folderid = ReportUtil.getInstance().getFolderID(httpServletRequest.getParameter("report_id"));
                String[] folderids = new String[]{""};
                folderids[0] = folderid;
                httpServletRequest.setAttribute("folderDetails",ReportDataUtil.getInstance().getFolderNames(folderids));
            } else if("save_report".equals(module) && canView) {
                httpServletRequest.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[])null));
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportType", "CIHistory Reports");
                return actionMapping.findForward(module);
            } else if("save_report_as".equals(module) && canView) {	
                ciHis.setReportName(httpServletRequest.getParameter("reportName"));
                ciHis.setReportDesc(httpServletRequest.getParameter("desc"));
                // folderId is parsed outside the inner try, so a missing or non-numeric value goes
                // to the outer catch instead of the status text.
                ciHis.setFolderId(new Long(httpServletRequest.getParameter("folderId")));
                ciHis.setReportVisibility(httpServletRequest.getParameter("ispublic"));	
                // Save-as removes the "_editedReport" flag that edit_report sets.
                ReportUtil.getInstance().removeUserProperty(userId+"_editedReport");
                String status = "success";
                Long reportId = null;	 
                try	{
                    DataObject dObj = ReportUtil.getInstance().getDesignerObject(userId,httpServletRequest).saveReport(httpServletRequest);
                    // reportId stays null when the saved data object has no CustomReport_Details
                    // table, and the system log then records "Report ID:null".
                    if(dObj.containsTable("CustomReport_Details"))	{
                        reportId = (Long)dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                        ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
                    }
                    Long folder_Id = ciHis.getFolderId();
                    HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
                    String folderName = (String)hashFolderNames.get((ciHis.getFolderId()).toString());
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Added\nReport ID:"+reportId+"\nReport Name: "+ciHis.getReportName()+"\nFolder ID: "+folder_Id+"\nFolder Name: "+folderName,"Report Added",2,1);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    status = ex.getMessage();
                }
                // The result is written and the writer closed here, so this branch returns the
                // no-response forward instead of a view.
                PrintWriter pout = httpServletResponse.getWriter();
                pout.print(status+"_"+reportId);
                pout.close();
                ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
                return actionMapping.findForward("CI_REPORT_NO_RESPONSE");
            } else if("print_preview".equals(module) && canView) {
                Properties prop = ReportUtil.getInstance().getProperties(httpServletRequest);
                prop.setProperty("EXPORT_ALL_PAGES","true");
                httpServletRequest.setAttribute("report", ciHis.generateReport(httpServletRequest,prop));
            } else if("edit_report".equals(module) && canView && canModify) {
                httpServletRequest.setAttribute("CIHistory_report", ReportUtil.getInstance().getCIQueryReportTitle());
                httpServletRequest.setAttribute("isCIHistoryReport", "true");
                httpServletRequest.setAttribute("dateFilterColumn", 0L);
                httpServletRequest.setAttribute("dateFilterType", "2");
                httpServletRequest.setAttribute("date_columns",ReportUtil.getInstance().getCIHistoryFilterColumns(true,null,locale));
                httpServletRequest.setAttribute("IsCIHistory", "true");
                if(httpServletRequest.getParameter("report_id") != null) {
                    // clearUserProperties runs before editReport and before the _reportId and
                    // _editedReport values are set, so it does not remove them.
                    ReportUtil.getInstance().clearUserProperties(userId);
                    ciHis.editReport(httpServletRequest, userId, locale);
                    ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", new Long(httpServletRequest.getParameter("report_id")));
                    ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
                    ReportUtil.getInstance().setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
                }
                ReportConfig.getInstance().showCustomFilterPage(userId,locale,httpServletRequest);
                module = "CIHistoryPage";
            } else if("get_criteria_operator".equals(module) && canView) {
                getCriteriaOperatorForColumn(httpServletResponse, new Long(httpServletRequest.getParameter("column_id")),userId,locale);
				module = null;
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            ReportUtil.getInstance().showErrorMessage(httpServletResponse, exception);	
            return actionMapping.findForward("CI_REPORT_NO_RESPONSE");	 
        }
		// module is null here only after get_criteria_operator, or when the request had no module
		// parameter.
		if(module == null)
			return actionMapping.findForward("CI_REPORT_NO_RESPONSE");
		else
		return actionMapping.findForward(module);
    }

	
	/**
	 * Writes an XML list of criteria operators for a column. The module comes from the user's
	 * stored report properties. When getCriterias returns null, only the XML declaration is sent.
	 * Exceptions are printed and their message is written as the response instead.
	 */
	private void getCriteriaOperatorForColumn(HttpServletResponse res, Long columnId,Long userId,Locale locale) throws Exception {
		try	{
			// The module comes from the user's stored "_moduleID" property, not the request. If
			// nothing was stored, getCriterias receives null.
			Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
			DataObject dObj = ReportConfig.getInstance().getCriterias(moduleId,columnId,locale);
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
			if(dObj != null) {
				SDResourceBundle bnd = new SDResourceBundle(locale);
				Iterator it = dObj.getRows("ReportCriteria");
				// Only the first ReportCriteriaType row supplies the wrapper element's type and
				// type ID.
				Row critype = dObj.getFirstRow("ReportCriteriaType");
				sb.append("<ReportCriteriaType criteria_type='"+critype.get("CRITERIA_TYPE")+"' criteria_typeid='"+critype.get("CRITERIA_TYPEID")+"'>");
				while(it.hasNext()) {
					Row row1 = (Row)it.next();
					// Each operator's display name is the bundle entry "sdp.criteria." plus its
					// CRITERIA_ID. For example, ID 5 looks up "sdp.criteria.5".
					sb.append("<ReportCriteria criteria_id=\""+row1.get("CRITERIA_ID").toString()+"\" criteria_name=\""+bnd.getString("sdp.criteria."+row1.get("CRITERIA_ID"))+"\"/>");
				}
				sb.append("</ReportCriteriaType>");
			}
			// The content type and encoding are set before getWriter is called, since the servlet
			// API fixes the writer's charset when it is obtained.
			res.setContentType("text/xml");
			res.setCharacterEncoding("UTF-8");
			res.getWriter().write(sb.toString());
		} catch(Exception e1) {
			e1.printStackTrace();
			ReportUtil.getInstance().showErrorMessage(res, e1);
		}
	}	
}
