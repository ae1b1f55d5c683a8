/*
 * Builds tabular reports from API data, optionally with a chart, and renders them through
 * JasperReports. runReport picks a fresh or saved run by the report_id parameter, copies chart
 * settings from the form into the config, and calls generateReport. generateReport applies the
 * stability restriction and then calls getReportData, which fetches rows and, when chart
 * properties exist, calls getChartData for grouped counts. It then builds a page design with
 * SetupReportPage, compiles it to a per-user .jasper file and passes it to the inherited renderer.
 * Results travel in integer-keyed maps: 1 holds the row JSONArray, 2 the more-rows flag, 6 the
 * chart data.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.SetupReportPage;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance serves every caller, so the chartProperties, chartData and
 * apiTabularReportConfig fields are written by whichever report ran last; getChartData is
 * synchronized because it rewrites two of them before reading them back.
 */
public class APITabularReportGenerator extends APIReportGenerator{

	
	private final Logger logger = Logger.getLogger(APITabularReportGenerator.class.getName());
	/**
	 * Replaced in getChartData by the config that getAPIReportConfig() returns, so later calls use
	 * that object rather than the one taken at construction.
	 */
	private APITabularReportConfig apiTabularReportConfig = APITabularReportConfig.getInstance();
	/**
	 * Created lazily by the first getInstance call and reused afterwards.
	 */
	private static APITabularReportGenerator apiTabularReportGenerator = null;

	private APITabularReportGenerator() {
		super();
	}

	public static APITabularReportGenerator getInstance() {
		if (apiTabularReportGenerator == null) {
			apiTabularReportGenerator = new APITabularReportGenerator();
		}
		return apiTabularReportGenerator;
	}

	/**
	 * Set by getChartData just before it dispatches; each per-family reader below reads its keys
	 * from this map, so none of them may be called before getChartData has filled it.
	 */
	private HashMap<String, Object> chartProperties;
	
	/**
	 * Holds the chart data from the last report whose getChartData call returned a non-null map;
	 * getReportData assigns it directly and again through the setter.
	 */
	private HashMap chartData = null;
	public void setChartData(HashMap chartData) {
		this.chartData = chartData;
	}
	public HashMap getChartData() {
		return this.chartData;
	}
	
	
	/**
	 * Constructing the chart configurations in form of LinkedHashMap
	 * 
	 * @param CustomReportHandlerForm
	 * @return HashMap
	 */
	private HashMap getChartProperties(CustomReportHandlerForm crf) {
		
		// Returns null when the form has no chart type or the type does not parse as a number,
		// because chart_type then stays -1. Otherwise the families are tested in order: single
		// series, bar, multi-series, time series, area. An id matching none of them yields an
		// empty map with no chartType key. For example, "abc" fails to parse, stays -1 and returns
		// null.
		HashMap<String, Object> hash = null;
		if (crf.getChartType() == null || crf.getChartType().trim().equals("")) {
			return hash;
		}

		String groupColumn = null;
		Long chart_type = -1L;
		try {
			chart_type = Long.parseLong(crf.getChartType());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (chart_type == -1) {
			return null;
		}
		hash = new LinkedHashMap<String, Object>();
		if (ReportUtil.getObject().isSingleSeriesChart(chart_type.longValue())) {
			// A single-series chart counts rows per value of one column, so the same column is
			// stored as both group and data column.
			groupColumn = crf.getPieChartGroupColumn().toString();
			hash.put("chartType", chart_type);
			hash.put("group_column", groupColumn);
			hash.put("data_column", groupColumn);
			// With no summary chosen on the form, the chart counts rows.
			if (crf.getPieChartDataColumnSummary() == null) {
				hash.put("summary_by", "count");
			} else {
				hash.put("summary_by", crf.getPieChartDataColumnSummary());
			}

			hash.put("display_format", crf.getPieChartDisplayFormat());
		} else if (ReportUtil.getInstance().isBarChartFamily(chart_type.longValue())) {
			String barXGroup1 = crf.getBarXGroup1().toString();
			String barXGroup2 = crf.getBarXGroup2().toString();

			hash.put("chartType", chart_type);
			hash.put("barXGroup1", barXGroup1);
			hash.put("barXGroup2", barXGroup2);
			hash.put("barChartBy", crf.getBarChartBy());

			// The count column is the second group when one is present, otherwise the first.
			if (barXGroup2 == null) {
				hash.put("barYCountColumn", barXGroup1);
			} else {
				hash.put("barYCountColumn", barXGroup2);
			}
		} else if (ReportUtil.getObject().isMultiSeriesChart(
				chart_type.longValue())) {
			hash.put("chartType", chart_type);
			hash.put("lineXDate", crf.getLineXDate().toString());
			hash.put("lineXGroup", crf.getLineXGroup().toString());
			hash.put("lineDateFormat", crf.getLineXDateFormat());
		} else if (ReportUtil.getObject().isTimeSeriesChart(
				chart_type.longValue())) {
			hash.put("chartType", chart_type);
			hash.put("timeXDate", crf.getTimeXDate().toString());
			hash.put("timeXGroup", crf.getTimeXGroup().toString());
			hash.put("timeYCountColumn", crf.getTimeYCountColumn().toString());
			hash.put("timeDateFormat", crf.getTimeXDateFormat());
		} else if (ReportUtil.getObject().isAreaChart(chart_type.longValue())) {
			hash.put("chartType", chart_type);
			hash.put("areaXDate", crf.getAreaXDate().toString());
			hash.put("areaXGroup", crf.getAreaXGroup().toString());
			hash.put("areaDateFormat", crf.getAreaXDateFormat());
		}

		return hash;
	}
	
	
	/**
	 * Looks up the column metadata for a field in the config's per-entity column map; the map's
	 * get returns null when the field is not listed, so callers that read the result must pass a
	 * known field id.
	 */
	private ColumnData getColumnDetailsForField(String entityName,String fieldName) throws Exception{
		LinkedHashMap<String, ColumnData> columnDetails = apiTabularReportConfig.getColumnDetailsHash(entityName);
		return columnDetails.get(fieldName);
	}
	
	
	/**
	 * Lookup columns are grouped by the lookup itself rather than by its displayed attribute, so
	 * the attribute suffix is cut off; for example "requester.name" with attribute "name" becomes
	 * "requester". Columns without a lookup entity are returned unchanged.
	 */
	private String removePartialFieldString(String group_column,ColumnData cdata) {
		if(cdata.lookup_entity != null) {
			String removeStr = cdata.lookup_entity_attribute;
			return group_column.replaceAll(("."+removeStr), "");
		}
		return group_column;
	}
	
	
	/**
	 * Date columns must name a grouping unit for the API, so the unit is appended after a colon,
	 * for example "created_time" with "date" becomes "created_time:date"; every other data type is
	 * returned as given.
	 */
	private String getGroupByColumn(String columnName,ColumnData cdata,String format) {
		String dataType = cdata.DATA_TYPE;
		if("java.util.Date".equalsIgnoreCase(dataType)) {
			return columnName+":"+format;
		}
		return columnName;
	}
	
	/**
	 * Maps the chart's Java-style date pattern to an API grouping unit, ignoring case: "YYYY"
	 * gives year, "MMM YYYY" gives month_year, and anything else, null included, gives date.
	 */
	private String convertJavaToAPIDateFormat(String dtFormat) {
		if("YYYY".equalsIgnoreCase(dtFormat)) {
			return "year";
		}
		else if("MMM YYYY".equalsIgnoreCase(dtFormat)) {
			return "month_year";
		}
		return "date";
	}
	
	/**
	 * getting month name corresponding to month number 
	 * 
	 * @param monthNumber
	 * @return String
	 * @throws Exception
	 */
	private String getMonthForChart(int monthNumber) throws Exception {
		// Month names come from the current user's resource bundle; numbers 1 to 12 map to the
		// short month keys and any other number leaves the result null.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String month = null;
	    switch(monthNumber) {
		    case 1 : 
		            month = bnd.getString("sdp.Jan");
		            break;
		    case 2 : 
		    		month = bnd.getString("sdp.Feb");
		            break;
		    case 3 : 
		    		month = bnd.getString("sdp.Mar");
		            break;        
		    case 4 : 
		    		month = bnd.getString("sdp.Apr");
		            break;
		    case 5 : 
		    	 	month = bnd.getString("sdp.May");
		            break;
		    case 6 : 
		    		month = bnd.getString("sdp.Jun");
		            break;         
		    case 7 : 
		    		month = bnd.getString("sdp.Jul");
		            break;	
		    case 8 : 
		    		month = bnd.getString("sdp.Aug");
		            break;
		    case 9 : 
		    		month = bnd.getString("sdp.Sep");
		            break;
		    case 10 : 
		    		month = bnd.getString("sdp.Oct");
		            break;
		    case 11 : 
		    		month = bnd.getString("sdp.Nov");
		            break;
		    case 12 : 
		    		month = bnd.getString("sdp.Dec");
		            break;           
	    }
	    return month;
	}

	
	/**
	 * Requests one aggregate, "id:" plus the summary, for example "id:count", grouped by the group
	 * column. Date group columns are grouped by day. The result map holds 1 for the rows, 3 for
	 * the aggregate column name, 4 for the entity and 5 for the grouping unit, which
	 * DataConstructor reads later.
	 */
	private HashMap getPieChartData(ArrayList<String> displayCols, String entityName,
			ArrayList<CriteriaDetails> criteriaDetails,
			ArrayList<CriteriaDetails> dateCriteriaList) throws Exception {
		
		String group_column = chartProperties.get("group_column").toString();
		String data_column = chartProperties.get("data_column").toString();
		String summary_by = chartProperties.get("summary_by").toString();

		// A data column that is not a valid column id, or is the "-1" placeholder, falls back to
		// the group column.
		if (!apiReportUtil.isValidColumnId(data_column)) {
			data_column = group_column;
		} else if (data_column.equalsIgnoreCase("-1")) {
			data_column = group_column;
		}
		
		String functionCol = "id:"+summary_by;
		ArrayList<String> fieldRequired = new ArrayList<>();
		fieldRequired.add(functionCol);
		ArrayList<String> groupByFields = new ArrayList<>();
		ColumnData cdata = getColumnDetailsForField(entityName,group_column);
		String grpField = removePartialFieldString(group_column,cdata);
		groupByFields.add(getGroupByColumn(grpField,cdata,"date"));
		
		// Fetches from offset 0 with no sort order, capped at the row count that
		// ReportStabilityUtil allows for these display columns and this entity.
		HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired,entityName,criteriaDetails,dateCriteriaList,null, groupByFields,0,ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols,entityName),ServiceDeskUtil.getInstance().getUserId());
				
		JSONArray chartArr = (JSONArray) result.get(1);
		
		// An empty array stands in for a missing result so that later consumers always receive a
		// JSONArray under key 1.
		if(chartArr == null) {
			chartArr = new JSONArray();
		}
		HashMap chartData = new HashMap();
		chartData.put(1, chartArr);
		chartData.put(3, functionCol);
		chartData.put(4, entityName);
		chartData.put(5, "date");
		return chartData;
	}
	
	
	/**
	 * Counts rows grouped by one or two columns. When the second group is not a valid column id,
	 * only the first group is used and the second is set equal to it.
	 */
	private HashMap getBarChartData(ArrayList<String> displayCols, String entityName,
			ArrayList<CriteriaDetails> criteriaDetails,
			ArrayList<CriteriaDetails> dateCriteriaList) throws Exception {
		
		String barXGroup1 = chartProperties.get("barXGroup1").toString();
		String barXGroup2 = chartProperties.get("barXGroup2") != null ? chartProperties.get("barXGroup2").toString() : null;
		String barYCountColumn = chartProperties.get("barYCountColumn").toString();

		boolean ignoreGroup = false;
		if (!apiReportUtil.isValidColumnId(barXGroup2)) {
			ignoreGroup = true;
			barXGroup2 = barXGroup1;
		}
		
		ColumnData cdata = getColumnDetailsForField(entityName,barXGroup1);
		String group1DataType = cdata.DATA_TYPE;
		ArrayList<String> fieldRequired = new ArrayList<>();
		ArrayList<String> groupByFields = new ArrayList<>();
		
		String grpField = removePartialFieldString(barXGroup1,cdata);
		fieldRequired.add("id:count");
		groupByFields.add(getGroupByColumn(grpField,cdata,"date"));
		
		if(!ignoreGroup) {
			ColumnData cdata1 = getColumnDetailsForField(entityName,barXGroup2);
			grpField = removePartialFieldString(barXGroup2,cdata1);
			groupByFields.add(getGroupByColumn(grpField,cdata1,"date"));
		}
		
		ArrayList<OrderDetails> sortCol = new ArrayList<OrderDetails>();
		// Date and boolean first groups are ordered by the group value itself, so bars follow time
		// or true/false order; other groups are ordered by the count column.
		if ("java.util.Date".equalsIgnoreCase(group1DataType)
				|| "java.lang.Boolean".equalsIgnoreCase(group1DataType)) {
			sortCol.add(new OrderDetails(barXGroup1, true));
		} else {
			sortCol.add(new OrderDetails(barYCountColumn, true));
		}
		HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired, entityName, criteriaDetails, dateCriteriaList, sortCol, groupByFields, 0, ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName), ServiceDeskUtil.getInstance().getUserId());
		
		JSONArray chartArr = (JSONArray) result.get(1);
		
		HashMap chartData = new HashMap();
		chartData.put(1, chartArr);
		chartData.put(3, "id:count");
		chartData.put(4, entityName);
		chartData.put(5, "date");
		return chartData;
	}

	
	/**
	 * Counts rows per date unit and series column. With a month_year unit the query groups by the
	 * month and the year parts separately, and the two are merged into one label afterwards.
	 */
	private HashMap getLineChartData(ArrayList<String> displayCols, String entityName,
			ArrayList<CriteriaDetails> criteriaDetails,
			ArrayList<CriteriaDetails> dateCriteriaList) throws Exception {
		
		String lineXDate = chartProperties.get("lineXDate").toString();
		String lineXGroup = chartProperties.get("lineXGroup").toString();
		
		ArrayList<String> fieldRequired = new ArrayList<>();
		fieldRequired.add("id:count");
		ArrayList<String> groupByFields = new ArrayList<>();
		
		String dateFormat = convertJavaToAPIDateFormat(chartProperties.get("lineDateFormat").toString());
		
		ColumnData cdata = getColumnDetailsForField(entityName,lineXDate);
		
		if("month_year".equals(dateFormat)) {
			groupByFields.add(lineXDate+":month");
			groupByFields.add(lineXDate+":year");
		} else {
			groupByFields.add(getGroupByColumn(removePartialFieldString(lineXDate,cdata),cdata,dateFormat));
		}
		
		// The series column is stripped once with the date column's metadata and again with its
		// own before being grouped.
		String grpField = removePartialFieldString(lineXGroup,cdata);
		ColumnData cdata1 = getColumnDetailsForField(entityName,lineXGroup);
		
		groupByFields.add(getGroupByColumn(removePartialFieldString(grpField,cdata1),cdata1,dateFormat));
		
		ArrayList<OrderDetails> sortCol = new ArrayList<OrderDetails>();
		sortCol.add(new OrderDetails(lineXDate, true));
		
		HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired,entityName,criteriaDetails,dateCriteriaList,null, groupByFields,0,ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols,entityName),ServiceDeskUtil.getInstance().getUserId());
					
		JSONArray chartArr = (JSONArray) result.get(1);
		
		// Each row's ":month" and ":year" values become one ":month_year" label of localized month
		// name, a space and the year; for example month "3" gives the bundle's March name followed
		// by the year. Rows lacking either part get JSONObject.NULL, and both source keys are
		// removed from every row.
		if("month_year".equals(dateFormat)) {
			
			for(Object json : chartArr) {
				if( (!((JSONObject)json).isNull(lineXDate+":month")) && (!((JSONObject)json).isNull(lineXDate+":year")) ) {
					((JSONObject)json).put(lineXDate+":month_year", getMonthForChart(Integer.parseInt(((JSONObject)json).getString(lineXDate+":month")))+" "+(((JSONObject)json).getString(lineXDate+":year")));
				} else {
					((JSONObject)json).put(lineXDate+":month_year", JSONObject.NULL);
				}
				((JSONObject)json).remove(lineXDate+":month");
				((JSONObject)json).remove(lineXDate+":year");
			}
		} else if("date".equals(dateFormat)) {
			
			// A date value is expected in dd/MM/yyyy form. The first two characters, the localized
			// name of the second slash-separated part and everything from index 6 on are joined,
			// giving "dd Mon yyyy". Rows with a null date are left unchanged.
			for(Object json : chartArr) {
				if( (!((JSONObject)json).isNull(lineXDate+":"+dateFormat)) ) {
					String date = ((JSONObject)json).getString(lineXDate+":"+dateFormat);
					((JSONObject)json).put(lineXDate+":"+dateFormat, date.substring(0, 2)+" "+getMonthForChart(Integer.parseInt(date.split("/")[1]))+" "+date.substring(6));
				}
			}
		}
		
		HashMap chartData = new HashMap();
		chartData.put(5, dateFormat);
		chartData.put(1, chartArr);
		chartData.put(3, "id:count");
		chartData.put(4, entityName);
		
		return chartData;
	}
	
	/**
	 * Counts rows grouped by the date column at day level and by the series column, and returns
	 * the rows without reformatting the dates.
	 */
	private HashMap getTimeSeriesChartData(ArrayList<String> displayCols, String entityName,
			ArrayList<CriteriaDetails> criteriaDetails,
			ArrayList<CriteriaDetails> dateCriteriaList) throws Exception {
		
		String timeXDate = chartProperties.get("timeXDate").toString();
		String timeXGroup = chartProperties.get("timeXGroup").toString();
		
		ArrayList<String> fieldRequired = new ArrayList<>();
		fieldRequired.add("id:count");
		ArrayList<String> groupByFields = new ArrayList<>();
		
		ColumnData cdata = getColumnDetailsForField(entityName,timeXDate);
		ColumnData cdata1 = getColumnDetailsForField(entityName,timeXGroup);
				
		groupByFields.add(getGroupByColumn(timeXDate,cdata,"date"));
		groupByFields.add(getGroupByColumn(removePartialFieldString(timeXGroup,cdata1),cdata1,"date"));
		
		ArrayList<OrderDetails> sortCol = new ArrayList<OrderDetails>();
		sortCol.add(new OrderDetails(timeXDate, true));
		
		HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired,entityName,criteriaDetails,dateCriteriaList,null, groupByFields,0,ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols,entityName),ServiceDeskUtil.getInstance().getUserId());
					
		JSONArray chartArr = (JSONArray) result.get(1);
		
		HashMap chartData = new HashMap();
		chartData.put(1, chartArr);
		chartData.put(3, "id:count");
		chartData.put(5, "date");
		chartData.put(4, entityName);
		
		return chartData;
	}
	
	/**
	 * Same grouping and label rewriting as the line chart, using the area chart's date and group
	 * columns; the date column's metadata is stripped with its own entry here.
	 */
	private HashMap getAreaChartData(ArrayList<String> displayCols, String entityName,
			ArrayList<CriteriaDetails> criteriaDetails,
			ArrayList<CriteriaDetails> dateCriteriaList) throws Exception {
		
		String areaXDate = chartProperties.get("areaXDate").toString();
		String areaXGroup = chartProperties.get("areaXGroup").toString();
		
		ArrayList<String> fieldRequired = new ArrayList<>();
		fieldRequired.add("id:count");
		ArrayList<String> groupByFields = new ArrayList<>();
		
		String dateFormat = convertJavaToAPIDateFormat(chartProperties.get("areaDateFormat").toString());
		ColumnData cdata = getColumnDetailsForField(entityName,areaXGroup);
		ColumnData cdata1 = getColumnDetailsForField(entityName,areaXDate);
		
		if("month_year".equals(dateFormat)) {
			groupByFields.add(areaXDate+":month");
			groupByFields.add(areaXDate+":year");
		} else {
			groupByFields.add(getGroupByColumn(removePartialFieldString(areaXDate,cdata1),cdata1,dateFormat));
		}
		String grpField = removePartialFieldString(areaXGroup,cdata);
		groupByFields.add(getGroupByColumn(grpField,cdata,dateFormat));
		
		ArrayList<OrderDetails> sortCol = new ArrayList<OrderDetails>();
		sortCol.add(new OrderDetails(areaXDate, true));
		
		HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired,entityName,criteriaDetails,dateCriteriaList,null, groupByFields,0,ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols,entityName),ServiceDeskUtil.getInstance().getUserId());
					
		JSONArray chartArr = (JSONArray) result.get(1);
				
		if("month_year".equals(dateFormat)) {
			
			for(Object json : chartArr) {
				if( (!((JSONObject)json).isNull(areaXDate+":month")) && (!((JSONObject)json).isNull(areaXDate+":year")) ) {
					((JSONObject)json).put(areaXDate+":month_year", getMonthForChart(Integer.parseInt(((JSONObject)json).getString(areaXDate+":month")))+" "+(((JSONObject)json).getString(areaXDate+":year")));
				} else {
					((JSONObject)json).put(areaXDate+":month_year", JSONObject.NULL);
				}
				((JSONObject)json).remove(areaXDate+":month");
				((JSONObject)json).remove(areaXDate+":year");
			}
		} else if("date".equals(dateFormat)) {
			
			for(Object json : chartArr) {
				if( (!((JSONObject)json).isNull(areaXDate+":"+dateFormat)) ) {
					String date = ((JSONObject)json).getString(areaXDate+":"+dateFormat);
					((JSONObject)json).put(areaXDate+":"+dateFormat, date.substring(0, 2)+" "+getMonthForChart(Integer.parseInt(date.split("/")[1]))+" "+date.substring(6));
				}
			}
		}
		
		HashMap chartData = new HashMap();
		chartData.put(5, dateFormat);
		chartData.put(1, chartArr);
		chartData.put(3, "id:count");
		chartData.put(4, entityName);
		
		return chartData;
	}
	
	/**
	 * Parses the criteria and refreshes the config, then reads chart properties from that
	 * refreshed config rather than from the report config passed to getReportData. It expects a
	 * numeric chartType and dispatches by family in the same order as getChartProperties. When no
	 * family matches it returns null.
	 */
	private synchronized HashMap getChartData(ArrayList<String> displayCols, String entityName,
			ArrayList<CriteriaDetails> criteriaDetails,
			ArrayList<CriteriaDetails> dateCriteriaList) throws Exception {
		HashMap chartData = null;
		
		criteriaDetails = apiReportUtil.parseCriteria(criteriaDetails);
		apiTabularReportConfig = (APITabularReportConfig) apiTabularReportConfig.getAPIReportConfig();
		chartProperties = apiTabularReportConfig.getChartProperties();
		
		long chartId = Long.parseLong(chartProperties.get("chartType").toString());
		
		if(ReportUtil.getObject().isSingleSeriesChart(chartId)){
			chartData = getPieChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);
		} else if( ReportUtil.getInstance().isBarChartFamily(chartId)){
			chartData = getBarChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);
		} else if(ReportUtil.getInstance().isMultiSeriesChart(chartId)){
			chartData = getLineChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);
		} else if(ReportUtil.getInstance().isTimeSeriesChart(chartId)){
			chartData = getTimeSeriesChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);
		} else if(ReportUtil.getObject().isAreaChart(chartId)){
			chartData = getAreaChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);
		}
		return chartData;
    } 
	
	
	/**
	 * Prepares display columns, fetches the rows unless running as a widget, and fetches chart
	 * data when chart properties exist. It returns a Hashtable holding the result map's entries
	 * plus key 6 for the chart.
	 */
	protected Hashtable getReportData(APIReportConfig rc,boolean isWidget) throws Exception {
		APITabularReportConfig trc = (APITabularReportConfig) rc;
		getReportData(trc);
		
		String entityName = trc.getEntityName();
		List<OrderDetails> sortCols = null;
		
		String[] display_cols = trc.getDisplayColumns();
		ArrayList displayCols = apiReportUtil.convertToArrayList(display_cols, true);
		
		String reportGroupColumn = trc.getGroupByColumn();
		// The group column must be fetched even if the user did not choose to display it.
		if( apiReportUtil.isValidColumnId(reportGroupColumn) && (!displayCols.contains(reportGroupColumn)))
		{
			displayCols.add(reportGroupColumn);
		}
		
		// Load the user display columns for report, handle the summary
		// columns
		// Summary columns should be moved to last on display columns
		ArrayList cnt = apiReportUtil.convertToArrayList(trc.getCntCols(), true);
		ArrayList sum = apiReportUtil.convertToArrayList(trc.getSumCols(), true);
		ArrayList avg = apiReportUtil.convertToArrayList(trc.getAvgCols(), true);
		ArrayList min = apiReportUtil.convertToArrayList(trc.getMinCols(), true);
		ArrayList max = apiReportUtil.convertToArrayList(trc.getMaxCols(), true);
		
		// The move only happens when some summary column is missing from the list; for example
		// display [a,b,c] with sum [b,d] becomes [a,c,b,d], while sum [b] alone leaves the list
		// unchanged.
		if(cnt != null && (!displayCols.containsAll(cnt))){
            displayCols.removeAll(cnt);
            displayCols.addAll(cnt);
            
        }
		
		if(sum != null && (!displayCols.containsAll(sum))){
            displayCols.removeAll(sum);
            displayCols.addAll(sum);
        }
		
		if(avg != null && (!displayCols.containsAll(avg))){	
            displayCols.removeAll(avg);
            displayCols.addAll(avg);
        }
		
		if(min != null && (!displayCols.containsAll(min))){
            displayCols.removeAll(min);
            displayCols.addAll(min);
        }
		
		if(max != null && (!displayCols.containsAll(max))){
            displayCols.removeAll(max);
            displayCols.addAll(max);
        }

		// The config receives the list at this point, after summary reordering and before chart
		// and sort columns are appended below.
		trc.setDisplayColumns(displayCols);
		
		// Work on a copy of the configured sort information
		List<OrderDetails> sortCol = trc.getSortInformation();
		if (sortCol != null) {
			sortCols = new ArrayList();
			sortCols.addAll(sortCol);
		}

		// Every column the chart groups or counts by is appended, if valid and absent, so the row
		// query returns it as well.
		HashMap<String, Object> chartProperties = trc.getChartProperties();
		if (chartProperties != null && chartProperties.size() > 0) {
			
			long chartType = Long.parseLong(chartProperties.get("chartType").toString());
			if (ReportUtil.getInstance().isSingleSeriesChart(chartType)) {
				String column = chartProperties.get("group_column").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
				column = chartProperties.get("data_column").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
			} else if (ReportUtil.getInstance().isBarChartFamily(chartType)) {
				String column = chartProperties.get("barXGroup1").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
				if (chartProperties.get("barXGroup2") != null) {
					column = chartProperties.get("barXGroup2").toString();
					if (apiReportUtil.isValidColumnId(column)
							&& (!displayCols.contains(column))) {
						displayCols.add(column);
					}
				}
				column = chartProperties.get("barYCountColumn").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
			} else if (ReportUtil.getInstance().isMultiSeriesChart(chartType)) {
				String column = chartProperties.get("lineXDate").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
				column = chartProperties.get("lineXGroup").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
			} else if (ReportUtil.getInstance().isTimeSeriesChart(chartType)) {
				String column = chartProperties.get("timeXDate").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
				column = chartProperties.get("timeXGroup").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
				column = chartProperties.get("timeYCountColumn").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
			} else if (ReportUtil.getInstance().isAreaChart(chartType)) {
				String column = chartProperties.get("areaXDate").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
				column = chartProperties.get("areaXGroup").toString();
				if (apiReportUtil.isValidColumnId(column)
						&& (!displayCols.contains(column))) {
					displayCols.add(column);
				}
			}

		}

		// Sort columns must be part of the fetched data, so any missing one except the "-1"
		// placeholder is appended.
		int size = (sortCols != null) ? sortCols.size() : 0;
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				String sort_col = sortCols.get(i).getColumnId().toString();
				if ((!displayCols.contains(sort_col))
						&& (!"-1".equals(sort_col))) {
					displayCols.add(sort_col);
				}
			}
		}

		// Putting the group column first in the sort order makes rows of the same group arrive
		// together for the group bands; with no sort columns configured a new list is started.
		if (apiReportUtil.isValidColumnId(reportGroupColumn)) {
			sortCols = size == 0 ? new ArrayList() : sortCols;
			sortCols.add(0, new OrderDetails(reportGroupColumn, true));
		}
				
		Hashtable data = new Hashtable(3);
		// Widget runs only need the chart, so the row query is skipped and key 1 stays absent.
		if (!isWidget) {
			logger.log(Level.INFO,"API Tabular Report :: Get Report data From API Begins");
			
			HashMap result = APIReportUtil.getInstance().getResultMap(displayCols,entityName,trc.getCriteriaList(),dateCriteriaList,sortCols, null,0,ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols,entityName),ServiceDeskUtil.getInstance().getUserId());
			data.putAll(result);
		}
		if ((chartProperties != null && chartProperties.size() > 0)) {
			logger.log(Level.INFO,"API Tabular Report :: Get Chart data From API Begins");
			// This assigns the chartData field, not a local variable, so the field holds the
			// latest chart data even before the setter runs.
			chartData = getChartData(displayCols, entityName, trc.getCriteriaList(), dateCriteriaList);
			data.put(6, chartData);
			if (chartData != null) {
				setChartData(chartData);
			}
		}
		logger.log(Level.INFO,"API Tabular Report :: Fetched data from API successfully");
		return data;
	}

	/**
	 * Publishes the rendered report, the page count and chart availability as request attributes
	 * for the page that displays them.
	 */
	@Override
	public void generateReport(APIReportConfig rc,HttpServletRequest req, Properties prop, Long userId) throws Exception {
		APITabularReportConfig trc = (APITabularReportConfig) rc;
		req.setAttribute("report", generateReport(trc,req,prop, userId, false,false));
		req.setAttribute("TOTAL_PAGES", Integer.valueOf(trc.getNumberOfPages()));

		req.setAttribute("graph_view_status", Boolean.valueOf(trc
				.isChartAvailable()));
	}
	
	/**
	 * Renders a report and returns its bytes, or returns null for widget and tooltip chart-only
	 * runs. A null request means an export: the locale then comes from the user, empty data is an
	 * error, and the chart is exported as an image. The stability operation opened inside the try
	 * is always closed in finally, including on early returns.
	 */
	public ByteArrayOutputStream generateReport(APIReportConfig rc,HttpServletRequest req, Properties prop, Long userId, boolean isWidget,boolean tooltip) throws Exception{
		logger.log(Level.INFO,"API Tabular Report :: Generation Begins");
		long startTime = System.currentTimeMillis();
		APITabularReportConfig trc = (APITabularReportConfig) rc;
		StringBuffer logBuffer = new StringBuffer();

		ReportUtil reportUtil = ReportUtil.getInstance();
		Locale locale;
		if (req != null) {
			locale = ResourcesUtil.getInstance().getLocale(req);
		} else {
			locale = ResourcesUtil.getInstance().getLocale(userId);
		}
		
		String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";
		String reportId = prop.getProperty("reportId");
		
		// Each user's compiled designs live in their own folder under the reports root, created on
		// first use.
		if (!new File(jasper_file + File.separator + userId).isDirectory()) {
			new File(jasper_file + File.separator + userId).mkdirs();
		}
		
		if (reportId != null) {
			File userReportDir = new File(jasper_file + File.separator + userId);
			jasper_file = jasper_file + File.separator + userId
					+ File.separator + reportId + ".jasper";
			// Canonical paths resolve ".." segments, so a report id such as "../x" that points
			// outside the user's folder is rejected before anything is written.
			if (!isWithinDirectory(userReportDir, new File(jasper_file))) {
				throw new IllegalArgumentException("Invalid report id : " + reportId);
			}
		} else {
			// Without a report id the design is compiled to a shared temp.jasper in the user's
			// folder and overwritten on each such run.
			jasper_file = jasper_file + File.separator + userId
					+ File.separator + "temp.jasper";
		}
		logBuffer.append("ReportID : ").append(reportId);
		logBuffer.append("\n");
		logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());
		logBuffer.append("\n");
		
		String report_type = prop.getProperty("report_type");
		long start = System.currentTimeMillis();
		ByteArrayOutputStream byteArrayOutputStream;
		try {
			ReportStabilityUtil
					.getInstance()
					.applyReportStabilityRestriction(
							userId,
							ReportStabilityUtil.Operation.GENERATE_TABULAR_REPORT,
							req == null,
							true,
							apiReportUtil.convertToArrayList(
									trc.getDisplayColumns(), true),
							trc.getEntityName());

			Hashtable data = getReportData(trc, isWidget);

			long end = System.currentTimeMillis();
			long seconds = (end - start);
			logger.log(Level.FINE,"API Tabular Report :: Total Time taken... = {0}",seconds);
			JSONArray getList_arr = null;
			// Rows are read for every run except a widget tooltip; an export with zero rows throws
			// ReportException 70006 instead of producing an empty file.
			if ((!isWidget) || (!tooltip)) {
				getList_arr = (JSONArray) data.get(1);

				if ((req == null) && (getList_arr.length() == 0)) {
					throw new ReportException(
							"No data available to generate report", 70006L);
				}
			}
			
			Boolean hasMoreRows = (Boolean) data.get(2);
			HashMap chartData = (HashMap) data.get(6);
			
			HashMap<String, ColumnData> colDetails = trc.getColumnDetailsHash(trc.getEntityName());
			
			colDetails = trc.updateUrlDetails(colDetails,trc.getModuleId());

			JSONObject graph_dt = null;
			HashMap map = new LinkedHashMap();
			map.put("title", trc.getReportTitle());

			// Export output drops the page footer, and every format except PDF is produced as one
			// unpaginated page.
			if (req == null) {
				map.put("REMOVE_PAGE_FOOTER", "true");
				if (!"PDF".equals(report_type)) {
					map.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
				}

			}
			logBuffer.append("Report Title : ").append(trc.getReportTitle());
			logBuffer.append("\n");
			
			// DateFilter
			String dateFilterColumn = trc.getDateFilterColumn();
			String preDateFilterType = trc.getPreDateFilterType();

			if (dateFilterColumn != null) {
				if ("predefined".equals(preDateFilterType)) {
					// The filter type's display name is turned into a lookup key by lowercasing
					// and replacing spaces, for example "Last Week" becomes "last_week";
					// getFromToDate then returns the from and to values at indexes 0 and 1.
					String filter_type = reportUtil.getDateFilterTypeName(trc.getDateFilterType());
					// Get from/to date for custom report report
					filter_type = filter_type.toLowerCase().replaceAll(
							" ", "_");
					ArrayList ht = reportUtil.getFromToDate(filter_type);
					map.put("fromdate", ht.get(0));
					map.put("todate", ht.get(1));
				} else {
					// Custom bounds are added only when conversion gives a non-empty value; the to
					// date is taken at the end of its day.
					if (!reportUtil.getDateLongValue(trc.getPreFromDate())
							.equals("")) {
						map.put(
								"fromdate",
								new Long(reportUtil.getDateLongValue(trc
										.getPreFromDate())));
					}
					if (!reportUtil.getDateLongValue(trc.getPreToDate(),
							"DayEnd").equals("")) {
						map.put(
								"todate",
								new Long(reportUtil.getDateLongValue(
										trc.getPreToDate(), "DayEnd")));
					}
				}
			}

			HashMap chartProperties = trc.getChartProperties();
			// With a chart, an export embeds the exported image while an interactive view gets an
			// empty graph entry and reads the chart data from the request. A widget stores the
			// data as widgetData and returns null, and a widget or tooltip run with no chart data
			// also returns null, so neither builds a page.
			if (chartProperties != null && chartProperties.size() > 0) {
				graph_dt = DataConstructor.getInstance().constructChartData(trc, colDetails,tooltip,locale,chartData,isWidget);
				
				trc.setChartData(graph_dt);
				if (graph_dt != null) {
					map.put("graph_data", graph_dt);
					if (req == null) {
						map.put("graph", reportUtil.exportChart(graph_dt));
					} else {
						map.put("graph", "");
						req.setAttribute("graph_data", graph_dt);
					}
					if (isWidget) {
						req.setAttribute("widgetData", graph_dt);
						return null;
					}
				} else if (isWidget || tooltip) {
					return null;
				}
			}

			SetupReportPage srp = new SetupReportPage(colDetails);
			srp.setServerURL(ServiceDeskUtil.getInstance().getScheme() + "://"+ ServiceDeskUtil.getInstance().getSDWebUrl());
			Hashtable fld = reportUtil.getReportSettingVariables();

			SDResourceBundle bnd = new SDResourceBundle(locale);

			// An exception anywhere in this block is printed and skips the settings after it, so
			// the page keeps the defaults of SetupReportPage for those.
			try {
				int sText = Integer.parseInt(fld.get("stext_field_size").toString());
				int text = Integer.parseInt(fld.get("text_field_size").toString());
				int date = Integer.parseInt(fld.get("date_field_size").toString());
				int time = Integer.parseInt(fld.get("time_field_size").toString());
				int number = Integer.parseInt(fld.get("number_field_size").toString());
				// The date_format setting is read but its value is not kept; a missing setting
				// still throws here and skips the rest of the block.
				fld.get("date_format").toString();
				
				String replace_null_as = fld.get("replace_null_as").toString();
				String created_on_msg = "Created on";
				String count = "Count";
				String sum = "Sum";
				String avg = "Avg";
				String min = "Min";
				String max = "Max";
				String report_summary = "Report Summary";
				// The English labels stay in place if a lookup fails; lookups stop at the first
				// failure, so later labels keep their defaults.
				try {
					created_on_msg = bnd.getString("sdp.reports.surveyDetails.createOn");
					count = bnd.getString("sdp.reports.default.summary_count");
					sum = bnd.getString("sdp.reports.default.summary_sum");
					avg = bnd.getString("sdp.reports.default.summary_avg");
					min = bnd.getString("sdp.reports.default.summary_min");
					max = bnd.getString("sdp.reports.default.summary_max");
					report_summary = bnd.getString("sdp.reports.default.summary_rs");
				} catch (Exception e) {
				}
				
				srp.setCreatedOni18nMessage(created_on_msg);
				srp.setCounti18nMessage(count);
				srp.setAvgi18nMessage(avg);
				srp.setSumi18nMessage(sum);
				srp.setMini18nMessage(min);
				srp.setMaxi18nMessage(max);
				srp.setReportSummaryi18nMessage(report_summary);
				
				// The configured null replacement is tried as a resource key first; if it is not a
				// key the stored text is used as is.
				try {
					replace_null_as = bnd.getString(replace_null_as);
				} catch (Exception e) {
				}
				
				srp.replaceNullValueAs(replace_null_as);
				
				String total_rec = "Total records";
				
				try {
					total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg");
				} catch (Exception e) {
				}
				
				srp.setTotalRecordsi18nMessage(total_rec);
				srp.setFieldSize(sText, text, date, time, number);
				
				srp.setDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId));
				srp.setGroupDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			srp.setLogo(prop.getProperty("logo"));
			
			// The group column is added for addFields and removed again later, so it gets a field
			// in the design but no column in the header, footer or detail bands.
			ArrayList dc2 = apiReportUtil.convertToArrayList(trc.getDisplayColumns(), true);
			ArrayList dcl = (ArrayList) dc2.clone();

			
			String tabular_group_column = trc.getGroupByColumn();
			if (apiReportUtil.isValidColumnId(tabular_group_column) && (!dcl.contains(tabular_group_column))) {
				dcl.add(tabular_group_column);
			}
			
			ArrayList cnt = apiReportUtil.convertToArrayList(trc.getCntCols(), true);
			ArrayList sum = apiReportUtil.convertToArrayList(trc.getSumCols(), true);
			ArrayList avg = apiReportUtil.convertToArrayList(trc.getAvgCols(), true);
			ArrayList min = apiReportUtil.convertToArrayList(trc.getMinCols(), true);
			ArrayList max = apiReportUtil.convertToArrayList(trc.getMaxCols(), true);
			
			// Any count, sum, average, minimum or maximum column turns off removal of empty
			// columns.
			if ((cnt.size() > 0) || (sum.size() > 0) || (avg.size() > 0)
					|| (min.size() > 0) || (max.size() > 0)) {
				srp.removeEmptyColumn(false);
			}
			
			srp.displayHyperLink(fld.get("disableLink").toString().equals("true"));
			srp.addFields(dcl, tabular_group_column,locale.getLanguage());

			srp.setDateFilterColumn(dateFilterColumn);

			dcl.remove(tabular_group_column);

			// Failure to build the "generated by" line or the organization block is ignored and
			// the report is produced without it.
			try {
				String address_org = bnd
						.getString("sdp.reports.customreport.generatedby")
						+ " ";

				address_org = address_org + reportUtil.getUserName(userId);

				srp.addOrganization(reportUtil.getOrganizationAddress(),
						address_org, graph_dt != null, locale);
			} catch (Exception e) {
			}

			// One flag covers both summaries: a group summary or a report summary adds the footer
			// and is passed to the group bands.
			boolean groupSummary = (trc.getGroupBySummary()) || (trc.getReportSummary());

			// A valid group column adds a group band carrying that column's summaries; the header
			// flag passed differs between the grouped and ungrouped cases.
			if (apiReportUtil.isValidColumnId(tabular_group_column)) {
				ColumnData gc = colDetails.get(tabular_group_column);
				srp.addGroupDetails(gc, dcl, cnt, sum, avg, min, max,groupSummary);
				srp.addPageHeader(dcl, false);
			} else {
				srp.addPageHeader(dcl, true);
			}

			// Add the report summary footer
			if (groupSummary == true) {
				srp.addReportFooter(dcl, cnt, sum, avg, min, max);
			}

			// Code to add no data message in jasper report
			srp.addNoDataMessage(bnd.getString("sdp.report.nodatamessage"));

			// Summary-only reports omit the detail band and show only group and report summaries.
			if (!trc.getSummaryOnly()) {
				srp.addDetails(dcl);
			}

			JasperDesign jd = srp.getDesign();

			// The design is compiled to the per-user file chosen above; compile errors are logged
			// at SEVERE and rethrown to the caller.
			try {
				JasperCompileManager.compileReportToFile(jd, jasper_file);

			} catch (Exception ex) {
				logger.log(Level.SEVERE,"API Tabular Report :: Error trace:",ex);
				throw ex;
			}

			// Widget runs never fetch rows, so key 2 can be missing; it defaults to false.
			if (hasMoreRows == null) {
				hasMoreRows = Boolean.FALSE;
			}
			
			// The inherited renderer fills the compiled file with the rows and parameters; the
			// flag tells it whether a request is present.
			byteArrayOutputStream = generateReport(trc, jasper_file,prop.getProperty("report_type"), map, req != null, false,getList_arr,hasMoreRows.booleanValue());
						
		} catch (Exception e) {
			throw e;
		} finally {
			ReportStabilityUtil.getInstance().endReportOperation(userId);
		}
		long endTime = System.currentTimeMillis();
		logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());
		logBuffer.append("\n");
		// Elapsed milliseconds are divided as integers, so 2500 ms is logged as 2 seconds.
		logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime)/1000L);
		logBuffer.append("\n");
		logBuffer.append("No of pages : ").append(trc.getNumberOfPages());
		logBuffer.append("\n");
		logBuffer.append("Report Type: ").append(trc.getReportType());
		logBuffer.append("\n");
		logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));

		logger.log(Level.INFO,"APi Tabular Report :: Report Details are {0}",logBuffer);
		// A failure to write the system log is logged and does not affect the returned report.
		try {
			ServiceDeskUtil
					.getInstance()
					.populateSystemLog(
							"Reports",
							"",
							ReportUtil.getInstance().getTrimmedLogMessage(
									logBuffer), "", 2, 4);
		} catch (Exception ex) {
			logger.log(Level.INFO,"API Tabular Report :: Exception occurred on populating System logs");
		}
		return byteArrayOutputStream;
	}
	
	/**
	 * Both paths are made canonical, and the check requires the base path plus a separator as
	 * prefix, so "/reports/12" does not accept "/reports/123/x"; the base folder itself also fails
	 * the check.
	 */
	private boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * A new report takes chart settings from the form; Long.valueOf throws NumberFormatException
	 * for a blank or non-numeric chart type before getChartProperties runs. When chartEnabled is
	 * sent without a chart type, any chart is cleared.
	 */
	private void runFreshReport(Long userId,HttpServletRequest req,CustomReportHandlerForm crf) throws Exception {
		APITabularReportConfig trc = (APITabularReportConfig) apiReportConfig.getAPIReportConfig(req, crf, 1);

		if (crf.getChartType() != null) {
			trc.setChartId(Long.valueOf(crf.getChartType()));

			trc.setChartProperties(getChartProperties(crf));
		} else if ((req.getParameter("chartEnabled") != null)
				&& (crf.getChartType() == null)) {
			trc.setChartId(null);
			trc.setChartProperties(null);
		}

		Properties prop = ReportUtil.getInstance().getProperties(req);

		req.setAttribute("report", generateReport(trc, req, prop, userId, false, false));
		req.setAttribute("TOTAL_PAGES", Integer.valueOf(trc.getNumberOfPages()));
		req.setAttribute("PAGE_INDEX", "0");
		req.setAttribute("graph_view_status", Boolean.valueOf(trc.isChartAvailable()));
	}

	/**
	 * A saved report keeps its stored chart unless the request carries chartEnabled; then the
	 * form's chart type replaces it, or an absent type clears it.
	 */
	private void runSavedReport(Long userId,HttpServletRequest req,CustomReportHandlerForm crf) throws Exception {
		APITabularReportConfig trc = (APITabularReportConfig) apiReportConfig.getAPIReportConfig(req, crf, 1);

		if (req.getParameter("chartEnabled") != null) {
			if (crf.getChartType() != null) {
				trc.setChartId(Long.valueOf(crf.getChartType()));

				trc.setChartProperties(getChartProperties(crf));
			} else {
				trc.setChartId(null);
				trc.setChartProperties(null);
			}

		}

		Properties prop = ReportUtil.getInstance().getProperties(req);
		req.setAttribute("report", generateReport(trc, req, prop, userId, false,false));
		req.setAttribute("TOTAL_PAGES", Integer.valueOf(trc.getNumberOfPages()));
		req.setAttribute("PAGE_INDEX", "0");
		req.setAttribute("graph_view_status", Boolean.valueOf(trc.isChartAvailable()));
	}


	/**
	 * Runs a new report when the request has no report_id, otherwise the saved one. Every failure
	 * is logged; a logo loading failure, matched by its exact message, is replaced by an exception
	 * carrying troubleshooting steps, and any other failure is rethrown unchanged.
	 */
	@Override
	public void runReport(Long userId, HttpServletRequest req,CustomReportHandlerForm crf) throws Exception {
		try {
			String reportId = req.getParameter("report_id");
			if(reportId == null) {
				runFreshReport(userId, req, crf);
			} else {
				runSavedReport(userId, req, crf);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"API Tabular Report :: Error trace..",e);
			if ((e.getMessage() != null)&& ("Image failed to load.".equals(e.getMessage().trim()))) {
				StringBuilder message = new StringBuilder(" Unable to load company logo");
				message.append("Trouble Shooting Tips :\n");
				message.append("1) Please uncheck the Company Logo from Admin -> Organization Details \n");
				message.append("2) Please provide the valid company logo [JPG/GIF/PNG] \n");

				throw new Exception(message.toString());
			} 
			throw e;
		}
	}
	
	/**
	 * Loads the saved config by id and runs it in widget mode; the chart reaches the caller only
	 * as the widgetData request attribute, since the widget path returns null.
	 */
	public void getChartForWidget(Long reportId,HttpServletRequest request, Properties prop, Long userId) throws Exception {
		
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId); 
		getInstance().generateReport(rc, request, prop, userId, true, false);
	}
}
