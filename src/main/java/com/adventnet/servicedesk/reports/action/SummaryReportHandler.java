/*
 * Handles every step of building, viewing, exporting and saving a summary report, choosing the
 * step from the request's "module" parameter. After an authorisation check and a role check, it
 * computes four report permission flags, and each step runs only if its flag allows it. Steps that
 * prepare a page put data into request attributes and forward to the view named by the module.
 * Steps that answer a lookup or send a file write straight to the response and return the
 * no-response forward. State that spans steps is kept in the per-user CoreReportDesigner from
 * ReportUtil and in user properties keyed by the user id plus a suffix, and the finally block
 * records the user's role flags on every exit from the dispatch.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.generate.ReportGenerator;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request state of its own; the only fields are the shared logger and the
 * forward-name constant, so all carried-over state lives in ReportUtil's designer and user
 * properties.
 */
public class SummaryReportHandler {

    private static Logger logger = Logger.getLogger(SummaryReportHandler.class.getName());

    /**
     * The returned forward is the module name (possibly rewritten to another view), "failure" for
     * the home view, or REPORTS_NO_RESPONSE when the response was already written or an error was
     * shown.
     */
    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String reportIdStr = req.getParameter("report_id");
        // The literal text "null" counts as absent, like a missing parameter. A non-numeric value
        // throws here, outside the try block, so the exception leaves execute without the error
        // page or the finally block.
        Long report_Id = ((reportIdStr != null) && (!"null".equals(reportIdStr))) ? Long.valueOf(reportIdStr) : null;
        String module = req.getParameter("module");
        logger.log(Level.INFO, "Summary Report :: Module = {0}", module);
        String moduleIdStr = req.getParameter("moduleID");
        Long module_Id = ((moduleIdStr != null) && (!"null".equals(moduleIdStr))) ? Long.valueOf(moduleIdStr) : null;
        // A non-null forward means the check refused the request, and it is returned at once.
        ActionForward refusal = ReportUtil.getInstance().checkAuthorisation(map, report_Id, module_Id, module);
        if (refusal != null) {
            return refusal;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // This role is required on top of the report permissions below; without it the request
        // ends on the report exception forward.
        if (!sdUtil.isUserContainsRole("ViewInventoryWS")) {
            return ReportUtil.getInstance().throwReportException(map, "Summary Report is accessed without permission");
        }
        req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.reports"));
        Locale locale = ResourcesUtil.getInstance().getLocale(req);
        SummaryReportHandlerForm crf = (SummaryReportHandlerForm) form;
        SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewReports");
        Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreateReports");
        Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyReports");
        Boolean canDelete = sdAuthUtil.isUserPermitted(req, "DeleteReports");
        // Forcing all four flags true lets these two lookups run whatever the user's report
        // permissions are, and these true values are also what the finally block records.
        if ("get_input_type".equals(module) || "get_criteria".equals(module)) {//These are exceptions
            canView = true;
            canCreate = true;
            canModify = true;
            canDelete = true;
        }
        // This id prefixes every user property key used below, for example userId + "_reportId".
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        try {
            // Each branch runs only when its permission flag holds; a known module whose flag is
            // false falls through to the final else and gets the report home view.
            if ("start_page".equals(module) && canCreate) {
                DataObject moduleNames = ReportUtil.getInstance().getModuleNames();
                // Defaults the form to the first Report_Modules row only when no module was
                // chosen; with no rows, the module id stays null.
                if (crf.getModuleID() == null) {
                    if (moduleNames.size("Report_Modules") > 0)
                    {
                        Row row = moduleNames.getFirstRow("Report_Modules");
                        crf.setModuleID((Long) row.get("MODULE_ID"));
                    }
                }
                req.setAttribute("module_names", moduleNames.getRows("Report_Modules"));
            } else if ("show_available_subreports".equals(module) && canModify) {
                Long moduleId = crf.getModuleID();
                CoreReportDesigner crd = getDesignerObject(userId, req);
                if (moduleId != null) {
                    crd.setModuleID(crf.getModuleID());
                    crd.setReportType(crf.getReportType());
                    crd.setReportTitle(crf.getReportTitle());
                    crd.setReportName(crf.getReportTitle());
                } else {
                    moduleId = crd.getModuleID();
                    Long[] ids = crd.getSubReportIds();

                    if (ids != null && ids.length > 0) {
                        int length = ids.length;
                        // Copies the array into a list, in the same order, for the view.
                        ArrayList sub_reports = new ArrayList(length);
                        for (int i = 0; i < length; i++) {
                            sub_reports.add(ids[i]);
                        }
                        req.setAttribute("selected_sub_reports", sub_reports);
                    }
                }
                req.setAttribute("sub_reports", ReportUtil.getInstance().getSummarySubReports(moduleId));
            } else if ("show_criteria_page".equals(module) && canModify) {
                CoreReportDesigner crd = getDesignerObject(userId, req);
                DataObject dObj = null;
                // Column details are loaded here only when the form carries a sub-report list;
                // otherwise the stored criteria below look up the module's columns.
                if (crf.getDisplaySubReportList() != null) {
                    // The boolean argument is passed through to ReportUtil as it stands.
                    ArrayList mainReportCols = ReportUtil.getInstance().getMainReportColumnIds(crd.getModuleID(), true);
                    Long[] selectedSubReportColIds = crf.getDisplaySubReportList();
                    crd.setSubReportIds(selectedSubReportColIds);
                    ArrayList selectedSubReportCols = ReportUtil.getInstance().getSubReportColumnIds(selectedSubReportColIds);
                    // Appends the main-report columns to the sub-report column list in place, so
                    // later steps see both sets.
                    selectedSubReportCols = mergeColumn(selectedSubReportCols, mainReportCols);
                    dObj = ReportUtil.getInstance().getColumnDetails(selectedSubReportCols.toArray(), locale);
                    // Builds one OR chain of COLUMN_ID matches. For ids 5 and 7 it becomes
                    // COLUMN_ID = 5 OR COLUMN_ID = 7, which then filters the loaded column rows.
                    Criteria cri = null;
                    for (Object colIds : selectedSubReportCols) {
                        if (cri != null) {
                            cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), (Long) colIds, QueryConstants.EQUAL);
                        } else {
                            cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), (Long) colIds, QueryConstants.EQUAL);
                        }

                    }
                    req.setAttribute("display_columns", dObj.getRows("ReportColumnDetails", cri));
                    // On MSP or SCP setups the date columns come from ReportConfig for the whole
                    // module; otherwise only columns of type java.util.Date among the chosen ones
                    // are offered.
                    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                        req.setAttribute("date_columns", ReportConfig.getInstance().getDateColumns(crd.getModuleID(), locale));
                    } else {
                        req.setAttribute("date_columns", ReportUtil.getInstance().getColumnDetails(crd.getModuleID(), selectedSubReportCols, new String[]{"java.util.Date"}, locale));
                    }
                }
                Long dateFilterColumn = crd.getDateFilterColumn();
                String filterType = crd.getPreDateFilterType();
                // A predefined filter, or no filter type (the default below), shows only its type;
                // any other filter type shows the stored from/to dates.
                if (dateFilterColumn != null) {
                    req.setAttribute("dateFilterColumn", crd.getDateFilterColumn());
                    if (filterType == null || "predefined".equals(filterType)) {
                        req.setAttribute("dateFilterType", crd.getDateFilterType());
                    } else {
                        req.setAttribute("preFromDate", (crd.getPreFromDate()));
                        req.setAttribute("preToDate", (crd.getPreToDate()));
                    }
                }
                // A null type is "predefined" for the view too, as the check above took it.
                if (filterType == null) {
                    filterType = "predefined";
                }
                req.setAttribute("preDateFilterType", filterType);
                ArrayList criteriaDetails = crd.getCriteriaDetails();
                if (criteriaDetails != null) {
                    // Stored criteria hold only ids, so the column and criteria names are looked
                    // up here for display.
                    DataObject criteriaTypes = ReportDataUtil.getInstance().getReportCriterias();
                    if (dObj == null) {
                        dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(crd.getModuleID(), locale);
                    }
                    int length = criteriaDetails.size();
                    CriteriaDetails crid = null;
                    Row row = null;
                    for (int i = 0; i < length; i++) {
                        crid = (CriteriaDetails) criteriaDetails.get(i);
                        // Entries whose column id is not positive are left as they are.
                        if (crid.columnID > 0) {
                            row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), crid.columnID, QueryConstants.EQUAL));
                            crid.columnName = (String) row.get("DISPLAY_NAME");
                            row = criteriaTypes.getRow("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), crid.criteriaID, QueryConstants.EQUAL));
                            crid.criteriaName = (String) row.get("CRITERIA_NAME");
                            try {
                                // For criteria ids 20 to 25 inclusive, the value is read as epoch
                                // milliseconds and shown as yyyy-MM-dd. A value already in date
                                // form makes Long.valueOf throw; the catch logs this and keeps the
                                // value unchanged.
                                if (((Long.valueOf(crid.criteriaID)) >= 20) && ((Long.valueOf(crid.criteriaID)) <= 25)) {
                                    crid.value = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(Long.valueOf(crid.value)));
                                }
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Summary Report :: Already date format set.");
                            }
                            // Puts the entry back at the same index after its display fields are
                            // filled.
                            criteriaDetails.set(i, crid);
                        }
                    }
                    req.setAttribute("criteria_details", criteriaDetails);
                }
            } else if ("get_abs_date".equals(module) && canView) {
                PrintWriter pout = res.getWriter();
                // The filter id is parsed as an int, and its name is turned into the key DateTime
                // expects: lower case, with spaces replaced by underscores, so "This Month"
                // becomes "this_month".
                String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(req.getParameter("filter_id")));
                filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
                Hashtable ht = DateTime.determine_From_To_Times(filter_type);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // The body is "from#to", both dates in yyyy-MM-dd, with the "#" for the caller to
                // split on.
                pout.print(df.format(new Date(Long.parseLong(ht.get("date1").toString())))+"");
                    pout.print("#"+df.format(new Date(Long.parseLong(ht.get("date2").toString())))+"");
                      pout.close();
                return map.findForward(REPORTS_NO_RESPONSE);
            } else if ("create_new_folder".equals(module) && canCreate) {
                String folder_name = null, folder_desc = null;
                // The folder name is read from the raw query string and URL-decoded as UTF-8; if
                // several parameters start with "folder_name", the last one wins. The description
                // comes through getParameter.
                String[] params = req.getQueryString().split("&");
                for (int i = 0; i < params.length; i++) {
                    if (params[i].startsWith("folder_name")) {
                        folder_name = java.net.URLDecoder.decode(params[i].split("=")[1], "UTF-8");
                    }
                }
                folder_desc = req.getParameter("folder_desc");
                PrintWriter pout = res.getWriter();
                // Sends back whatever createNewFolder returns as the whole response body.
                pout.print(ReportDataUtil.getInstance().createNewFolder(folder_name, folder_desc, userId));
                pout.close();
                return map.findForward(REPORTS_NO_RESPONSE);
            } else if ("get_criteria".equals(module) && (canCreate || canModify)) {
                DataObject dObj = ReportConfig.getInstance().getCriterias(crf.getModuleID(), new Long(req.getParameter("column_id")), locale);
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                // Writes the criteria DataObject to the response as XML under a "data" root
                // element.
                Do2XmlConverter.transform(dObj, res.getOutputStream(), "data", true);
                return map.findForward(REPORTS_NO_RESPONSE);
            } else if ("get_input_type".equals(module) && (canCreate || canModify)) {
                res.setContentType("text/plain");
                PrintWriter pout = res.getWriter();
                pout.print(ReportConfig.getInstance().getColumnType(new Long(req.getParameter("column_id")), crf.getModuleID(), locale));
                pout.close();
                return map.findForward(REPORTS_NO_RESPONSE);
            } else if ("datapicker".equals(module) && canView) {
                Long column_id = new Long(req.getParameter("column_id"));
                // The column's distinct values are offered only when its pick status is the string
                // "true".
                if ("true".equals(ReportConfig.getInstance().getPickStatus(column_id, crf.getModuleID(), locale))) {
                    req.setAttribute("col_data", ReportUtil.getInstance().getColumnData(crf.getModuleID(), column_id, locale));
                }
                DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(crf.getModuleID(), locale);
                String dataType = ReportConfig.getInstance().getColumnType(column_id, crf.getModuleID(), locale);
                Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));
                req.setAttribute("column_type", dataType);
                req.setAttribute("display_name", row.get("DISPLAY_NAME"));
                req.setAttribute("text_field_index", req.getParameter("text_field_index"));
            } else if ("show_report_page".equals(module) && canView) {
                CoreReportDesigner crd = getDesignerObject(userId, req);
                // The criteria posted with this request replace any the designer held before.
                crd.setCriteriaDetails(ReportGenerator.getCriteriaColumns(req));
                // A date filter is stored only for a positive column id. Otherwise the five
                // date-filter user properties are removed, so a filter from an earlier report is
                // not carried into this one.
                if (crf.getDateFilterColumn() != null && crf.getDateFilterColumn() > 0) {
                    crd.setDateFilterColumn(crf.getDateFilterColumn());
                    crd.setDateFilterType(crf.getDateFilterType());
                    crd.setPreDateFilterType(crf.getPreDateFilterType());
                    crd.setPreFromDate(ReportUtil.getInstance().getDateLongValue(crf.getPreFromDate()));
                    // The end date is converted with "DayEnd", while the start date uses the
                    // default conversion.
                    crd.setPreToDate(ReportUtil.getInstance().getDateLongValue(crf.getPreToDate(), "DayEnd"));
                } else {
                    ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterColumn");
                    ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterType");
                    ReportUtil.getInstance().removeUserProperty(userId + "_preDateFilterType");
                    ReportUtil.getInstance().removeUserProperty(userId + "_preFromDate");
                    ReportUtil.getInstance().removeUserProperty(userId + "_preToDate");
                }
                Properties prop = ReportUtil.getInstance().getProperties(req);
                req.setAttribute("report", crd.generateSummaryReport(req, prop));
                req.setAttribute("module_id", crf.getModuleID());
                req.setAttribute("TOTAL_PAGES", crd.getNumberOfPages());
                // A new report always opens at page index "0", and the freshReport flag marks it
                // as unsaved.
                req.setAttribute("PAGE_INDEX", "0");
                ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
            } else if ("export".equals(module) && canView) {
                String file_type = req.getParameter("file_type");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The setting comes back as a string and is compared with "true" below.
                String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
                // Spreadsheet and CSV types go through the tabular preview with report_type set,
                // and every other file type goes through the designer's export.
                if ("XLS".equals(file_type) || "CSV".equals(file_type) || "XLSX".equals(file_type)) {
                    Properties prop = ReportUtil.getInstance().getProperties(req);
                    prop.setProperty("report_type", file_type);
                    byteArrayOutputStream = getDesignerObject(userId, req).generateTabularReportPreview(prop);
                } else {
                    byteArrayOutputStream = getDesignerObject(userId, req).export(req.getParameter("file_type"));
                }
                // When protection is on, the output is zipped with the user's password and sent as
                // a zip. A missing password throws, and the error is logged and rethrown to the
                // outer catch, which shows it to the user.
                if (isFileProtectionReq.equals("true")) {
                    try {
                        String password = ReportUtil.getInstance().getPasswordForUserId(userId);
                        if (password == null) {
                            throw new Exception("password obtained for userID " + userId + " is null while exporting summary report");
                        }
                        byteArrayOutputStream = ReportUtil.getInstance().zipTheStream(byteArrayOutputStream, password, req.getParameter("file_type"));
                        ReportUtilities.getInstance().sendAttachment(req, res, "zip", byteArrayOutputStream);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Summary Report :: Exception while trying to export summary report for userId {0}", userId);
                        throw e;
                    }
                } else {
                    ReportUtilities.getInstance().sendAttachment(req, res, file_type, byteArrayOutputStream);
                }
                return map.findForward(REPORTS_NO_RESPONSE);
            } else if ("print_preview".equals(module) && canView) {
                Properties prop = ReportUtil.getInstance().getProperties(req);
                // The module name goes into the properties so the preview generator can tell a
                // print preview apart.
                prop.setProperty("module", module);
                req.setAttribute("report", getDesignerObject(userId, req).generateTabularReportPreview(prop));
            } else if ("generate_next_report_page".equals(module) && canView) {
                CoreReportDesigner crd = getDesignerObject(userId, req);
                Properties prop = ReportUtil.getInstance().getProperties(req);
                // The paging values from the request go both to the designer, through the
                // properties, and back to the view.
                prop.setProperty("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
                prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
                req.setAttribute("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
                req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
                req.setAttribute("report", crd.getPage(req, prop));
                req.setAttribute("reportTypeId", ReportUtil.getInstance().getReportTypeId(crd.getReportType(), null));
                // The next page is shown in the same view as the first page.
                module = "show_report_page";
                return map.findForward(module);
            } else if ("save_report".equals(module) && (canCreate || canModify)) {
                req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[]) null));
            } else if ("save_report_as".equals(module)) {
                // nothing to prepare; forwards straight to the save_report_as view
            } else if ("edit_report".equals(module) && canModify) {
                CoreReportDesigner crd = getDesignerObject(userId, req);
                Long moduleId = null;
                if (req.getParameter("report_id") != null) {
                    Long reportId = new Long(req.getParameter("report_id"));
                    // User properties are cleared before the stored report is loaded into the
                    // designer. Then reportId and editedReport are set and freshReport is removed,
                    // the reverse of what show_report_page sets.
                    ReportUtil.getInstance().clearUserProperties(userId);
                    crd.editSummaryReport(reportId, locale);
                    moduleId = crd.getModuleID();
                    Long[] ids = crd.getSubReportIds();
                    if (ids != null && ids.length > 0) {
                        int length = ids.length;
                        ArrayList sub_reports = new ArrayList(length);
                        for (int i = 0; i < length; i++) {
                            sub_reports.add(ids[i]);
                        }
                        req.setAttribute("selected_sub_reports", sub_reports);
                    }
                    ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
                    ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
                    ReportUtil.getInstance().setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
                } else {
                    moduleId = crf.getModuleID();
                }
                req.setAttribute("sub_reports", ReportUtil.getInstance().getSummarySubReports(moduleId));
                // Editing goes on to the sub-report selection view with the loaded selections.
                module = "show_available_subreports";
            } else if ("duplicate_report".equals(module) && canCreate) {
                req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[]) null));
                // Takes the value of the second query parameter, whatever its name, and decodes
                // it. For "module=duplicate_report&n=A%20B" the suggested name is "A B".
                String querystr = req.getQueryString().split("&")[1].split("=")[1];
                req.setAttribute("duplicate_report", "true");
                crf.setReportName(java.net.URLDecoder.decode(querystr, "UTF-8"));
                // Duplicating reuses the save view, with the duplicate_report attribute set.
                module = "save_report";
            } else if ("generate_report".equals(module) && canView) {
                // All user properties are cleared, then the report id is stored before the report
                // is generated.
                ReportUtil.getInstance().clearUserProperties(userId);
                CoreReportDesigner crd = getDesignerObject(userId, req);
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
                Properties prop = ReportUtil.getInstance().getProperties(req);
                req.setAttribute("report", crd.generateCompiledSummaryReport(req, prop));
                req.setAttribute("TOTAL_PAGES", crd.getNumberOfPages());
                req.setAttribute("PAGE_INDEX", "0");
                req.setAttribute("graph_view_status", crd.isChartAvailable());
                req.setAttribute("reportTypeId", ReportUtil.getInstance().getReportTypeId(crd.getReportType(), null));
                module = "show_report_page";
            } else {
                ReportUtil.getInstance().clearUserProperties(userId);
                req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
                Long folderId = null;
                if (req.getParameter("folder_id") != null) {
                    folderId = new Long(req.getParameter("folder_id"));
                }

                req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(null, folderId, userId));
                // Returns here, so the module-named forward at the end is not used for this view;
                // the finally block still runs.
                return map.findForward("failure");
            }
        } catch (Exception e) {
            // Any failure in a branch is shown to the user through the response, and the request
            // ends with the no-response forward.
            e.printStackTrace();
            ReportUtil.getInstance().showErrorMessage(res, e);
            return map.findForward(REPORTS_NO_RESPONSE);
        } finally {
            // Runs on every exit from the try block, including early returns and errors.
            // Restricted access turns off custom settings, and that value is passed for two
            // arguments.
            Boolean showCustomSettings = true;
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                showCustomSettings = false;
            }
            ReportUtil.getInstance().setUserRole(userId, canView, canCreate, canModify, canDelete, showCustomSettings, showCustomSettings, false);
        }
        // Only the view-preparing branches reach this line, and the module may have been rewritten
        // above to choose a different view.
        return map.findForward(module);
    }

    /**
     * Appends every element of the second list to the first list in place and returns that first
     * list. Duplicates are kept, and the second list is not changed.
     */
    private ArrayList mergeColumn(ArrayList to, ArrayList from) {
        int size = from.size();
        for (int i = 0; i < size; i++) {
            to.add(from.get(i));
        }
        return to;
    }

    /**
     * Every branch that works on the report in progress gets its designer through this single
     * call.
     */
    private CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
        return ReportUtil.getInstance().getDesignerObject(userId, req);
    }

    /**
     * Forward used when the response body has already been written or an error was shown.
     */
    private static final String REPORTS_NO_RESPONSE = "SUMMARY_REPORT_NO_RESPONSE";
}
