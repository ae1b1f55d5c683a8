/*
 * Backs the custom report designer pages through one shared instance. Most methods read the user's
 * report state, either the module id kept in ReportUtil user properties under userId + "_moduleID"
 * or the user's CoreReportDesigner, and then set request attributes for a page or write text or
 * XML to the response. Operator lookup goes through getColumnType, which resolves a column's Java
 * type name, and then getCriterias, which reduces that name to a criteria category and picks the
 * matching ReportCriteria rows. The pick-list page uses getPickStatus and, for the Change module's
 * status column, a stage-and-status map built from getStageStatusModel. editReport resets the
 * user's stored properties and hands the page set-up to TabularReportConfig or MatrixReportConfig
 * according to the report type.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportConfig {
    /**
     * Shared instance, created on the first getInstance call and returned on every later one.
     */
    private static ReportConfig reportConfig = null;
    private final Logger logger = Logger.getLogger(ReportConfig.class.getName());

    /**
     * Protected so subclasses can extend it; other callers go through getInstance.
     */
    protected ReportConfig() {
    }

    public static ReportConfig getInstance(){
        if(reportConfig == null){
            reportConfig = new ReportConfig();
        }
        return reportConfig;
    }

    /**
     * Set when the instance is built and used by every method below.
     */
    protected final ReportUtil reportUtil = ReportUtil.getInstance();



    /**
     * Method to set up the report designer and show the display columns of the module
     * @throws Exception
     */
    public void showDisplayColumns( Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf ) throws Exception{
        // Copies module, type and title from the form onto the user's designer, with the title
        // also used as the report name, then lists the module's columns for the "display_columns"
        // context.
        Long moduleId = crf.getModuleID();
        CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);
        crd.setModuleID(moduleId);
        crd.setReportType( crf.getReportType());
        crd.setReportTitle(crf.getReportTitle());
        crd.setReportName(crf.getReportTitle());
        req.setAttribute("display_columns", reportUtil.getAvailableModuleDisplayColumns(moduleId, locale, "display_columns").getRows("ReportColumnDetails"));
    }
    /**
     * Method to set the attributes needed by the custom filter page
     * @throws Exception
     */
    public void showCustomFilterPage( Long userId, Locale locale, HttpServletRequest req ) throws Exception{
        // The key joins the user id and a suffix; for example user 5 reads "5_moduleID".
        Long moduleId = ( Long) reportUtil.getUserReportProperties( userId + "_moduleID" );
        Object ciHistoryReport = req.getAttribute("isCIHistoryReport");
        // Any non-null isCIHistoryReport attribute suppresses the date column list.
        if(ciHistoryReport == null ){
            req.setAttribute("date_columns", getDateColumns( moduleId, locale ));
        }

        CoreReportDesigner crd = reportUtil.getDesignerObject( userId, req );
        req.setAttribute("criteria_details", crd.getCriteriaDetails());
        // Columns come from the designer's module id with the "filter" context, not from the
        // moduleId read above.
        req.setAttribute("display_columns", reportUtil.getAvailableModuleDisplayColumns( crd.getModuleID(), locale, "filter").getRows("ReportColumnDetails"));
        req.setAttribute("moduleId", crd.getModuleID());

        Long dateFilterColumn = crd.getDateFilterColumn();
        String filterType = crd.getPreDateFilterType();

        if(dateFilterColumn != null){
            req.setAttribute("dateFilterColumn", dateFilterColumn);
            // Only the attributes for the active filter kind are set: either a predefined filter
            // id (also when no kind is stored, the default below) or an explicit from/to pair.
            if(filterType == null || "predefined".equals(filterType)){
                req.setAttribute("dateFilterType", crd.getDateFilterType());
            }
            else{
                req.setAttribute("preFromDate",  crd.getPreFromDate());
                req.setAttribute("preToDate", crd.getPreToDate());
            }
        }

        // With no kind stored the page is told "predefined", as the branch above took it.
        if(filterType == null){
            filterType = "predefined";
        }

        req.setAttribute("preDateFilterType", filterType);

    }
    /**
     * Writes the range of a predefined filter as "from#to", each part formatted yyyy-MM-dd for the
     * current user, then closes the writer, so nothing more can follow in that response.
     */
    public void setAbsoluteDate( int filterId, PrintWriter pout ) throws Exception{
        String filter_type = reportUtil.getDateFilterTypeName(filterId);
        ArrayList ht = reportUtil.getFromToDate(filter_type.toLowerCase().replaceAll(" ", "_"));
        pout.print(TimeZoneUtil.getDatePersonalized(Long.valueOf(Long.parseLong(ht.get(0).toString())), "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()));
        pout.print("#" + TimeZoneUtil.getDatePersonalized(Long.valueOf(Long.parseLong(ht.get(1).toString())), "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()));
        pout.close();
    }

    /**
     * Method use to write the Criteria's operators for specified column as XML
     * @param res
     * @param columnId
     * @param userId
     * @param locale
     */
    public void getCriteriaOperatorForColumn( HttpServletResponse res, Long columnId, Long userId, Locale locale ){
        // Errors are logged at INFO and not rethrown; their message is written as the response.
        try{
            // Any failure here is logged at INFO and reported through showErrorMessage instead of
            // being thrown to the caller.
            Long moduleId = ( Long ) reportUtil.getUserReportProperties( userId + "_moduleID");
            DataObject dObj = getCriterias( moduleId, columnId, locale );
            StringBuilder sb = new StringBuilder();
            if( dObj != null){
                SDResourceBundle bnd = new SDResourceBundle(locale);
                Iterator it = dObj.getRows("ReportCriteria");
                Row criType = dObj.getFirstRow("ReportCriteriaType");
                // The output is one ReportCriteriaType element wrapping a ReportCriteria element
                // per operator; each operator label comes from the bundle key "sdp.criteria." plus
                // its id, not from CRITERIA_NAME.
                sb.append("<ReportCriteriaType criteria_type='").append(criType.get("CRITERIA_TYPE")).append("' criteria_typeid='").append(criType.get("CRITERIA_TYPEID")).append("'>");
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    sb.append("<ReportCriteria criteria_id=\"").append(row.get("CRITERIA_ID").toString()).append("\" criteria_name=\"").append(bnd.getString("sdp.criteria."+row.get("CRITERIA_ID"))).append("\"/>");
                }
                sb.append("</ReportCriteriaType>");
            }
            // Sent as a UTF-8 XML attachment named CriteriaOperatorForColumn.xml.
            res.setHeader("Content-disposition", "attachment; filename=CriteriaOperatorForColumn.xml");
            res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            res.getWriter().write( sb.toString());
        }
        catch(Exception e1){
            logger.log(Level.INFO, "Report :: Exception on getting Criteria operator for Column: ", e1);
            reportUtil.showErrorMessage(res, e1);
        }
    }
    /**
     * Get Critierion for corresponding column
     *
     * @param columnId
     * @return
     * @throws Exception
     */
    public DataObject getCriterias( Long moduleId, Long columnId, Locale locale ) throws Exception{
        // Reduces the column's type name to one of four categories: java.lang.String gives String,
        // javax.lang.Text gives String with the text flag set, java.lang.Boolean gives Boolean,
        // java.util.Date gives Date, and any other name gives Number, e.g. java.lang.Long maps to
        // Number.
        String dt = null;
        boolean text = false;
        if ( columnId != null) {
            dt = getColumnType( columnId, moduleId, locale );
            if ("java.lang.String".equals(dt)) {
                dt = "String";
            }
            else if ("javax.lang.Text".equals(dt)) {
                dt = "String";
                text = true;
            }
            else if ("java.lang.Boolean".equals(dt)) {
                dt = "Boolean";
            }
            else if ("java.util.Date".equals(dt)) {
                dt = "Date";
            }
            else {
                dt = "Number";
            }
        }
        ReportDataUtil reportDataUtil = ReportDataUtil.getInstance();
        DataObject dObj = reportDataUtil.getReportCriterias();
        Criteria cri = null;
        DataObject tmpdObj = DataAccessUtil.getInstance().constructDataObject();
        // With a null columnId, dt and cri stay null, so every ReportCriteria row is returned and
        // no ReportCriteriaType row is added.
        if (dt != null) {
            DataObject rct = reportDataUtil.getReportCriteriaTypes();
            // The matching type row goes into the result first so callers can read the type name
            // and id from it.
            Row row = rct.getRow("ReportCriteriaType", new Criteria(Column.getColumn("ReportCriteriaType", "CRITERIA_TYPE"), dt, QueryConstants.EQUAL));
            tmpdObj.addRow(row);
            Column column1 = Column.getColumn("ReportCriteria", "CRITERIA_TYPEID");
            cri = new Criteria(column1, row.get("CRITERIA_TYPEID"), QueryConstants.EQUAL);
            if (text) {
                Column column2 = Column.getColumn("ReportCriteria", "CRITERIA_NAME");
                // Text columns drop the "is" and "is not" operators.
                cri = cri.and(new Criteria(column2, new String[] { "is", "is not" }, QueryConstants.NOT_IN));
            }

            Column column3 = Column.getColumn("ReportCriteria", "CRITERIA_ID");
            // Only operators whose id is below 26 are kept.
            cri = cri.and(new Criteria(column3, 26, QueryConstants.LESS_THAN));
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Iterator it = dObj.getRows("ReportCriteria", cri);
        while(it.hasNext()){
            Row row = (Row) it.next();
            // The stored name is taken as a bundle key and replaced by its localized text; if the
            // lookup fails, the raw name is kept.
            try{
                row.set("CRITERIA_NAME", bnd.getString(row.get("CRITERIA_NAME").toString()));
            }
            catch(Exception e2){
            }
            tmpdObj.addRow(row);
        }
        return tmpdObj;
    }

    /**
     * Use to get the data type for the specified column
     *
     * @param columnId Column Id
     * @return string type
     * @throws Exception
     */
    public String getColumnType( Long columnId, Long moduleId, Locale locale ) throws Exception {
        // Looks the column up first among the module's available columns and then in the
        // ReportColumnDetails table, and maps its DATA_TYPE id to a type name through
        // RDTDefinition.
        DataObject dObj =  reportUtil.getAvailableModuleDisplayColumns(moduleId, locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
        Long dataTypeId = null;
        if ( row != null ) {
            dataTypeId = (Long) row.get("DATA_TYPE");
        }
        else {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
            row = tmp.getFirstRow("ReportColumnDetails");
            if (row != null) {
                dataTypeId = (Long) row.get("DATA_TYPE");
            }
        }
        dObj = ReportDataUtil.getInstance().getReportDataTypes();
        row = dObj.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), dataTypeId, QueryConstants.EQUAL));
        return (String) row.get("TYPE_NAME");
    }

    /**
     * Use to show the picklist page while setting filter criteria
     * @param req
     * @param userId
     * @param locale
     * @throws Exception
     */
    public void showPickListPage( HttpServletRequest req, Long userId, Locale locale ) throws Exception{
        Long moduleId = ( Long ) reportUtil.getUserReportProperties( userId + "_moduleID");
        Long column_id = new Long(req.getParameter("column_id"));
        Long statusColId = null;
        DataObject moduleNames = reportUtil.getModuleNames();
        // The status column id is resolved only when the user's module is the one registered under
        // "sdp.header.changes".
        Criteria chCri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "sdp.header.changes", QueryConstants.EQUAL);
        Row chRow = moduleNames.getRow("Report_Modules", chCri);
        if (chRow != null) {
            Long chModId = (Long) chRow.get("MODULE_ID");
            if (moduleId.equals(chModId)) {
                statusColId = getStatusId_Report();
            }
        }

        // Pick values are loaded only when PICKSTATUS is the string "true"; the Change status
        // column gets the combined stage and status map and the "changestatus" marker.
        if ("true".equals(getPickStatus(column_id, moduleId, locale))) {
            if (column_id.equals(statusColId)) {
                req.setAttribute("col_data", getStageStatusDetailsForChange());
                req.setAttribute("selCol", "changestatus");
            }
            else {
                req.setAttribute("col_data", reportUtil.getColumnData(moduleId, column_id, locale ));
            }
        }
        DataObject dObj = reportUtil.getAvailableModuleDisplayColumns(moduleId, locale);
        // In MSP or SCP mode the column's module must be the report module or a parent of it, or
        // the request fails with error 4002.
        if ((ServiceDeskUtil.isMSPOrSCP()) && (!MSPFactory.getMSPDeskUtil().checkcolumnModIdIsParent(moduleId, MSPFactory.getMSPDeskUtil().getColumnModuleID(column_id)))) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        Criteria cri = ReportUtil.getInstance().getReportColumnScopingCriteria(moduleId, new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));
        String dataType = getColumnType(column_id, moduleId, locale);
        // The scoped lookup falls back to the table itself when the module's cached columns lack
        // the row.
        Row row = dObj.getRow("ReportColumnDetails", cri);
        if (row == null) {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", cri);
            row = tmp.getFirstRow("ReportColumnDetails");
        }
        // Text columns are presented to the page as java.lang.String.
        if ("javax.lang.Text".equals(dataType)) {
            req.setAttribute("column_type", "java.lang.String");
        }
        else {
            req.setAttribute("column_type", dataType);
        }
        req.setAttribute("display_name", row.get("DISPLAY_NAME"));
        req.setAttribute("row_index", req.getParameter("row_index"));
    }


    private Long getStatusId_Report( ) throws Exception {
        // Finds the column by both its display name key and its column name; the first matching
        // row's COLUMN_ID is returned.
        Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.admin.change.status", QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "STATUSDISPLAYNAME", QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get("ReportColumnDetails", crit);
        Row row = dataObject.getRow("ReportColumnDetails");
        return (Long) row.get("COLUMN_ID");

    }
    /**
     * Builds an insertion-ordered map in which each stage entry is followed by its statuses, e.g.
     * stage 3 with statuses 7 and 8 gives "stage_3", "3,7", "3,8".
     */
    private HashMap<String, String> getStageStatusDetailsForChange() throws Exception{
        try {

            DataObject dobj = getStageStatusModel();
            LinkedHashMap<String,String> map = new LinkedHashMap<>(); //map used to store status and stages information
            Iterator stageItr = dobj.getRows("Change_StageDefinition");

            while(stageItr.hasNext()){
                Row stageRow = (Row) stageItr.next();
                String stageid = stageRow.get("WFSTAGEID").toString();
                String stagename = stageRow.get("DISPLAYNAME").toString();

                Criteria crit =new Criteria(Column.getColumn("Change_StageDefinition","WFSTAGEID"),stageid,QueryConstants.EQUAL);
                String stageId = "stage_"+stageid;
                // putIfAbsent keeps the first name if a stage id repeats, so the stage keeps its
                // original position in the order.
                map.putIfAbsent(stageId,stagename);

                // Only status rows for the current stage are read, found by matching their
                // WFSTAGEID.
                Iterator statusItr = dobj.getRows("Change_StatusDefinition",crit);

                while(statusItr.hasNext()){
                    Row statusRow =(Row) statusItr.next();
                    String statusid = statusRow.get("WFSTATUSID").toString();
                    String statusname = statusRow.get("STATUSDISPLAYNAME").toString();
                    String id = stageid+","+statusid;


                    map.put(id,statusname);
                }

            }
            logger.log(Level.FINE, "Report :: Map in stagestatus details buffer: "+map); 
            return map;

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Uses the cached model when present; otherwise it queries stages inner-joined to their
     * statuses with both not deleted, so a stage that has no live status is left out.
     */
    public DataObject getStageStatusModel() throws Exception  {
        try {
            DataObject stageStatDO = (DataObject) CacheUtil.getFromCache("STAGE_STATUS_MODEL", null, true);
            if (stageStatDO == null) {
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
                Join join1 = new Join("Change_StageDefinition", "Change_StatusDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, Join.INNER_JOIN);
                stageSQL.addJoin(join1);
                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
                stageSQL.setCriteria(cri);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
            }
            return stageStatDO;
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }
    /**
     * Use to get the pick status of the specified column
     *
     * @param columnId
     * @return true|false
     * @throws Exception
     */
    public String getPickStatus( Long columnId, Long moduleId, Locale locale ) throws Exception {
        // Uses the same two-step row lookup as getColumnType and returns PICKSTATUS as a string,
        // which callers compare with "true".
        DataObject dObj =  reportUtil.getAvailableModuleDisplayColumns(moduleId, locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
        if ( row == null ){
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
            row = tmp.getFirstRow("ReportColumnDetails");
        }
        return row.get("PICKSTATUS").toString();
    }
    /**
     * Method to get list of date type for specified module
     * @param moduleId
     * @param locale
     * @return
     * @throws Exception
     */
    public HashMap<Object,Object> getDateColumns( Long moduleId, Locale locale ) throws Exception{
        // Maps column id to display name, in the module's row order, for columns whose DATA_TYPE
        // id is 6; showCustomFilterPage uses the result as date_columns.
        DataObject dObj = reportUtil.getAvailableModuleDisplayColumns(moduleId, locale);
        HashMap<Object,Object> cols = new LinkedHashMap<Object,Object>();
        Criteria cri = new Criteria( Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 6L, QueryConstants.EQUAL );
        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        while( it.hasNext() ){
            Row row = (Row) it.next();
            cols.put( row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
        }
        return cols;
    }

    /**
     * Method used to edit the report
     * @param operation
     * @param req
     * @param userId
     * @param locale
     * @throws Exception
     * @return
     */
    public String editReport( String operation, HttpServletRequest req, Long userId, Locale locale ) throws Exception{
        // The report type is read before clearUserProperties wipes the user's properties and is
        // put back straight after, so it is the only value that survives the reset.
        String reportType = ( String ) reportUtil.getUserReportProperties(userId + "_reportType");
        // clear user properties
        reportUtil.clearUserProperties( userId );
        reportUtil.setUserReportProperties( userId + "_reportType", reportType );
        CoreReportDesigner crd = reportUtil.getDesignerObject( userId, req );
        // With a report_id parameter the designer loads that report, and its id and an edited flag
        // are stored for the user.
        if(req.getParameter("report_id") != null){
            crd.editReport( new Long(req.getParameter("report_id")), locale );
            ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
            ReportUtil.getInstance().setUserReportProperties(userId + "_editedReport", Boolean.TRUE );
        }
        String report_type = crd.getReportType();
        // Tabular and Request Metrics reports share the tabular set-up and Matrix reports use the
        // matrix one; any other type returns the operation passed in.
        if ("Tabular Reports".equals(report_type) || "Request Metrics Report".equals(report_type)) {
            operation = TabularReportConfig.getInstance().editReport(req, locale, crd );
        }
        else if("Matrix Reports".equals(report_type)) {
            operation = MatrixReportConfig.getInstance().editReport(req, locale, crd);
        }
        if(req.getParameter("report_id") != null){
            reportUtil.setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
        }
        req.setAttribute("moduleID", crd.getModuleID());
        return operation;
    }

}
