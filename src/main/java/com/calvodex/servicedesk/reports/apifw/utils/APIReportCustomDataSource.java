/*
 * Feeds JasperReports one JSON row at a time from an API result, starting with the page given to
 * the constructor and fetching further pages from APIReportUtil.getResultMap when the held page
 * runs out. next() moves the cursor over the held JSONArray, and getFieldValue() reads the named
 * field from the row that next() last selected, so fields are only meaningful after a successful
 * next(). Paging stops when a fetched page is empty, when the result says there are no more rows,
 * or when the total handed out reaches a cap taken from ReportStabilityUtil for the report's
 * display columns and entity.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIReportCustomDataSource implements JRDataSource, Cloneable {
    private static final Logger LOGGER = Logger.getLogger(APIReportCustomDataSource.class.getName());
    /**
     * True while another page may exist after the held array; after each fetch it is replaced by
     * the Boolean stored under key 2 of the result map.
     */
    private boolean hasMoreRows;
    /**
     * Starts at 1 because the constructor's array is already the first page; it counts pages
     * loaded and drives the next start index.
     */
    private int pageIndex = 1;
    private final APIReportConfig rc;
    private final String entityName;
    private int arrIndex = 0;
    private final int maxRow_count = 3000;
    private final Long userId;
    /**
     * Rows returned by next() across all pages, checked against maxRecordCount before any row or
     * page is read.
     */
    private int noOfRecords = 0;
    /**
     * Current row for getFieldValue; stays null until next() first returns true.
     */
    private JSONObject json = null;
    private int arrLen;
    /**
     * Cache from field name to its ColumnData, created on first use; a null ColumnData is cached
     * like any other.
     */
    private HashMap<String,ColumnData> fieldVsCdata = null;
    private JSONArray getList_arr;
    int maxRecordCount =0;

    public APIReportCustomDataSource(JSONArray arr, Boolean hasMoreRows,APIReportConfig rc,Long userId){
        getList_arr =arr;
        this.hasMoreRows = hasMoreRows;
        arrLen = getList_arr.length();
        this.rc = rc;
        this.userId = userId;
        this.entityName = rc.getEntityName();
        // If this cap is 0, next() returns false at once even when the first page holds rows.
        this.maxRecordCount = ReportStabilityUtil.getInstance().getRowCountForAPIReport(APIReportUtil.getInstance().convertToArrayList(rc.getDisplayColumns(), true), this.entityName);
    }
    /**
     * Rebuilds the page query from the config on every call: display columns and sort order only
     * for tabular reports (null otherwise), a date range if one is set, the config's criteria, and
     * no grouping.
     */
    private HashMap handleAPI(int startIndex)throws Exception{


        ArrayList<String> displayCol  = null;
        List<OrderDetails> sortCols = null;
        if(rc.isTabularReport()){
            String[] display_cols = rc.getDisplayColumns();
            displayCol = new ArrayList<String>(Arrays.asList(display_cols));
            sortCols = ((APITabularReportConfig) rc).getSortInformation();
        }

        ReportUtil reportUtil = ReportUtil.getInstance();
        String preDateFilterType = rc.getPreDateFilterType();
        String dateFilterColumn = rc.getDateFilterColumn();
        ArrayList dateCriteriaList = null;
        // Without a valid date column the date criteria list stays null rather than empty.
        if(APIReportUtil.getInstance().isValidColumnId(dateFilterColumn)){

            dateCriteriaList = new ArrayList();
            if("predefined".equals(preDateFilterType)){
                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnName = dateFilterColumn;
                cds1.criteriaID = 25;
                cds1.criteriaName = "gte";
                // The filter type name is normalised before the range lookup, e.g. a name "This
                // Month" becomes "this_month"; element 0 of the range is the lower bound (gte) and
                // element 1 the upper bound (lte).
                String filter_type = reportUtil.getDateFilterTypeName(rc.getDateFilterType());
                filter_type = filter_type.toLowerCase().replaceAll(" ", "_");

                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                cds1.value =((Long) ht.get(0)).toString();
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);

                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnName = dateFilterColumn;
                cds2.criteriaID = 24;
                cds2.criteriaName = "lte";
                cds2.value =((Long) ht.get(1)).toString();
                cds2.matchType = "and";
                dateCriteriaList.add(cds2);
            }
            else{
                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnName = dateFilterColumn;
                cds1.criteriaID = 25;
                cds1.criteriaName = "gte";
                cds1.value =reportUtil.getDateLongValue(rc.getPreFromDate());
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);

                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnName = dateFilterColumn;
                cds2.criteriaID = 24;
                cds2.criteriaName = "lte";
                cds2.value =reportUtil.getDateLongValue(rc.getPreToDate(),"DayEnd");
                cds2.matchType = "and";
                dateCriteriaList.add(cds2);
            }
        }
        ArrayList<CriteriaDetails> criteriaDetails = rc.getCriteriaList();
        ArrayList<String> groupByFields = null;

        // The caller reads the returned map by Integer key: 1 holds the row JSONArray and 2 the
        // more-rows flag.
        return APIReportUtil.getInstance().getResultMap(displayCol, entityName, criteriaDetails,dateCriteriaList, sortCols, groupByFields, startIndex, maxRow_count-1, userId);
    }
    @Override
    public boolean next() throws JRException {
        try {
            // The cap is checked before paging so that no further page is fetched once
            // maxRecordCount rows have been returned.
            if(noOfRecords >= maxRecordCount){
                return false;
            }
            if(arrIndex== arrLen){ //checking whether the array reached the limit or not
                if (hasMoreRows){
                    // Start offsets are 1-based: with 3000 per page, pageIndex 1 gives 3001 and
                    // pageIndex 2 gives 6001.
                    int startIndex = ((pageIndex * maxRow_count)+1);
                    pageIndex++;
                    HashMap result = handleAPI(startIndex);
                    JSONArray arr = (JSONArray) result.get(1);
                    // An empty page ends the data set and leaves the old array, index and flag as
                    // they were.
                    if(arr.length()>0){

                        arrIndex =0;
                        getList_arr = arr;
                        hasMoreRows = (Boolean) result.get(2);
                        arrLen = getList_arr.length();

                    }
                    else{
                        return false;
                    }
                }
                else{
                    return false;
                }


            }

            // The row is selected before the counters advance, so json stays valid for
            // getFieldValue until the next call.
            json = getList_arr.getJSONObject(arrIndex);
            arrIndex++;
            noOfRecords++;
            return true;

        }
        catch(Exception e){
            // Any failure, including a failed page fetch, fails the fill instead of ending the
            // data set as if it were exhausted.
            LOGGER.log(Level.SEVERE,"API Report :: Error trace..",e);
            throw new JRException(e);
        }
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Object val = null;
        try{

            String displayName = field.getName();
            if(fieldVsCdata==null || !fieldVsCdata.containsKey(displayName) ){
                ColumnData cData = rc.getColumnDataFromDisplayName(entityName, displayName);
                if(fieldVsCdata==null)
                    fieldVsCdata = new HashMap<>();
                fieldVsCdata.put(displayName, cData);

            }
            ColumnData cData = fieldVsCdata.get(displayName);
            val = APIReportUtil.getInstance().getFieldValue(cData, json, false,null);

        }
        catch (Exception e){
            LOGGER.log(Level.INFO, "API Report :: Exception occurred on fetching field value");
            LOGGER.log(Level.FINE, "Error trace..", e);
        }
        return val;
    }
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies the fields shallowly: the clone has its own counters but shares the
        // config, the current JSONArray and the column cache map.
        return super.clone();
    }

}
