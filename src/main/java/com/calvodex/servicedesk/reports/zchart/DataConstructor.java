/*
 * Builds the JSON configuration for a report chart, either from a JDBC ResultSet or from the JSON
 * rows of an API tabular report. Each public constructChartData picks a branch by numeric chart
 * type. The branches are single-series charts (1, 4, 14–18), the stacked bar (6), and multi-series
 * time, line, area, sunburst and packed-bubble charts (10–13, 19, 20). Rows become either [label,
 * count] pairs or entries in a MultiSeriesData. getChartData then parses the fixed skeleton, and
 * updateMetaData patches axes, legend and tooltips for the type. Single-series results over a
 * limit are folded into an Others entry by parseData, and tooltip or widget output gets scrolling
 * and a vertical legend.
 */
package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.DoubleFormat;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataConstructor {
	/**
	 * Shared instance, created lazily by getInstance on the first call that finds it null; the
	 * private constructor forces callers through getInstance.
	 */
	private static DataConstructor dataConstructor = null;
	public static DataConstructor getInstance() {
		if(DataConstructor.dataConstructor == null){
			DataConstructor.dataConstructor = new DataConstructor();
		}
		return dataConstructor;
	}
	private DataConstructor(){
		
	}
	/**
	 * Palette of 32 hex colours that updateMetaData copies into legend.colors on every chart,
	 * whatever the chart type.
	 */
	private final JSONArray colors = new JSONArray("[\"#04C36B\",\"#3A92E9\",\"#FDC33A\",\"#D65587\",\"#FF465B\",\"#FC7C63\",\"#51A5A9\",\"#990000\",\"#91CD6A\",\"#BE9B89\",\"#7D8DB0\",\"#B68E2E\",\"#C6D5B0\",\"#D1ACCE\",\"#E0AE60\",\"#5CD29F\",\"#716398\",\"#AD8686\",\"#FF99A8\",\"#A0C0C0\",\"#2D7094\",\"#553D4E\",\"#B2449D\",\"#FED577\",\"#D3D159\",\"#AAAAAA\",\"#7ED9D9\",\"#F7A26D\",\"#8ABFA2\",\"#767676\",\"#E36068\",\"#A3AFC7\"]");
	/**
	 * Lenient JSON with unquoted keys and values. getChartData parses it anew on each call, so
	 * every chart gets its own mutable copy. Metadata column 0 is the ordinal x value, column 1
	 * the numeric count and column 2 the ordinal colour or series key; the tooltip, label and
	 * legend templates refer to them as val(0), val(1) and val(2). updateMetaData depends on the
	 * legend, metadata.columns[0..2], xaxis label/ticklabel, yaxis[0] and plotoptions pie/bar/line
	 * paths existing here.
	 */
	private final String skeleton = "{noDataHandler:{htmlEl:\"\"},metadata:{axes:{x: [ 0 ],y: [ [ 1 ] ],clr: [ 2 ],tooltip: [\"{{val(0)}} : {{val(1)}}\"],label: [\"{{val(1)}}\"]},columns: [{dataindex: 0, datatype: ordinal},{ dataindex: 1, datatype: numeric },{datatype: ordinal}]},chart: {axes: {xaxis: {label: {fontColor: black},ticklabel: { alignMode: rotate, fontColor: black}},yaxis: [{label: {fontColor: black}, ticklabel: {fontColor: black}}]},plot: {renderer: {mode: svg},datalabels: {show: true,handleOverlapping: true, fontColor: black},plotoptions: {bar: {maxBandWidth: 50,multiColoring: true},pie: {gradients:{type:radial}},line: {legendHighlightEffect:{selectedSeries:shadow}},pyramid: {threeDimension: false,strokeColor: white, strokeOpacity: 1, strokeWidth: 3},funnel: {datalabels: {animation: {type: verticalAll,duration: 700,easingType: quad}}},area:{legendHighlightEffect:{unselectedSeries:saturate,selectedSeries:illuminate},marker:{enabled: true,size : 1.5}},sunburst: {innerRadius: 60},web:{gradients : {type : radial}}}}},canvas: {title: { show: false },shadow: { show: false },subtitle: { show: false },border: { show: false },background: { alpha: 1, color : \"#FFFFFF\" }, fontFamily: sans-serif},legend: {enabled : true,layout : horizontal, fontColor: black, marginTop: 0,marginBottom: 0,tooltip: true,maxHeight: 95%, itemHeight: 20px,itemHoverStyle:{fontColor: white,backgroundColor: green,showOnDataHover: true},showAs: \"{{val(0)}}\"},tooltip: {backgroundColor: white,fontColor: black,opacity: 1,shadow: \"2px 2px 2px rgba(0,0,0,0.3)\"}}";
	/**
	 * Chart types 6, 10–13, 19 and 20 already arrive as a series array from MultiSeriesData.parse
	 * and are stored as-is. Every other type is wrapped as a single series, for example a pie
	 * becomes chartdata = [{type: "pie", data: [["Open", 5], ...]}].
	 */
	private JSONObject getChartData(JSONArray data , HashMap chartProp, long chartId) {
		JSONObject chartData = new JSONObject(skeleton);
		JSONObject seriesData = new JSONObject();
		if(chartId == 6 || (chartId >= 10 && chartId <= 13) || chartId == 19 || chartId == 20) {
			seriesData.put("chartdata", data).put("type", getChartName(chartId));
		}
		else {
			seriesData.put("chartdata", new JSONArray().put(new JSONObject().put("type", getChartName(chartId)).put("data", data)));
		}
		chartData.put("seriesdata", seriesData);
		chartData = updateMetaData(chartData, chartProp, chartId);
		return chartData;
	}
	/**
	 * Maps a chart id to the renderer type name. Ids 1 and 14 both render as pie, and
	 * updateMetaData turns 14 into a ring through innerRadius. Any id outside the listed cases
	 * throws IllegalStateException.
	 */
	private String getChartName(long chartId) {
		String name;
		switch ((int) chartId) {
			case 1:
			case 14: 
			name= "pie"; break;
			case 4:
			case 6: 
			name= "bar";break;
			case 10:
			case 11:
			case 13: name= "line";break;
			case 12: name= "area";break;
			case 15: name= "funnel"; break;
			case 16: name= "pyramid"; break;
			case 17: name= "web"; break;
			case 18: name= "scatter"; break;
			case 19: name= "sunburst"; break;
			case 20: name= "packedbubble"; break;
			default: throw new IllegalStateException("Unexpected value: " + chartId);			
		}
		return name;
	}
	/**
	 * Fills in column names and axis titles from xcol and ycol, then applies per-type settings in
	 * three groups: pie-like single series, single-series bars, and multi-series charts. It
	 * returns the same object it was given, possibly after setLabelWidthAndAlignment.
	 */
	private JSONObject updateMetaData(JSONObject data, HashMap chartProp, long chartType) {
		data.getJSONObject("legend").put("colors", colors);
		data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(0).put("columnname", chartProp.get("xcol"));
		data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(1).put("columnname", chartProp.get("ycol"));
		data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").getJSONObject("label").put("text", chartProp.get("xcol"));
		data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).getJSONObject("label").put("text", chartProp.get("ycol"));
		// Types 1 and 14–17 need isPercentage as a Boolean in chartProp, otherwise the unboxing
		// cast fails. Only the pie branches of constructChartData set it.
		if(chartType == 1 || (chartType >= 14 && chartType <= 17)) {
			boolean isPercentage = (boolean) chartProp.get("isPercentage");
			if(isPercentage) {
				// per(1) replaces the raw count with that slice's percentage share, in both the
				// tooltip and the data label.
				data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put("{{val(0)}} : {{per(1)}}"));
				data.getJSONObject("metadata").getJSONObject("axes").put("label", new JSONArray().put("{{per(1)}}"));
			}
			if(chartType == 14) {
				data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("pie").put("innerRadius", "65%");
			}
			else if(chartType == 17) {
				data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("grid", new JSONObject().put("color", "black").put("strokeWidth", 0.7));
				data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).put("grid", new JSONObject().put("color", "black").put("strokeWidth", 0.7));
			}
		}
		else if(chartType == 4 || chartType == 18) {
			data.getJSONObject("metadata").getJSONObject("axes").put("clr", new JSONArray("[0]"));
			JSONArray categories = new JSONArray();
			for(String value : ((Set<String>) chartProp.get("categories"))) {
				categories.put(value);
			}
			data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("categories", categories);
			data = setLabelWidthAndAlignment(data, chartProp);
		}
		else {
			data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(2).put("columnname", chartProp.get("zcol"));
			data.getJSONObject("legend").put("showAs", "{{val(2)}}");
			// Sunburst and packed bubble drop the legend text and make column 2 the first
			// hierarchy level (levelindex 0). The tooltip joins the x value and the series value.
			if(chartType == 19 || chartType == 20) {
				data.getJSONObject("legend").remove("showAs");
				data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(2).put("levelindex", 0);
				data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put("{{val(0)}}{{val(2)}} : {{val(1)}}"));
				String label = "{{val(0)}} : {{val(1)}}";
				if(chartType == 20) {
					label = "{{val(1)}}";
				}
				data.getJSONObject("metadata").getJSONObject("axes").put("label", new JSONArray().put(label));
			}
			else {
				data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put("{{val(0)}} : {{val(2)}} : {{val(1)}}"));
				JSONArray categories = new JSONArray();
				for(String value : ((Set<String>) chartProp.get("categories"))) {
					categories.put(value);
				}
				data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("categories", categories);	
				// The stacked bar needs isVertical in chartProp for setLabelWidthAndAlignment. It
				// enables stacking and shows a total label above each stack.
				if(chartType == 6) {
					data = setLabelWidthAndAlignment(data, chartProp);
					JSONObject bar=data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("bar");
					bar.put("stacked",new JSONObject().put("enabled", true));
					bar.put("datalabels", new JSONObject().put("stackLabels",new JSONObject().put("show",true)));
					data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").put("bar", bar);
				}
				// Type 13 is drawn as a step line that holds each value until the next point.
				if(chartType == 13) {
					data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("line").put("mode", "stepAfter");
				}
				}
		}
		return data;
	}
	/**
	 * Needs a Boolean isVertical in chartProp. For horizontal bars it sets axes.rotated and moves
	 * the x-axis tick-label style (rotate alignment, black font) onto the first y axis. For
	 * vertical bars it sets the x tick-label minWidth to labelLengthSBC × 20; for example a
	 * setting of 50 gives 1000.
	 */
	private JSONObject setLabelWidthAndAlignment(JSONObject data,HashMap chartProp) {
			boolean isVertical = (boolean) chartProp.get("isVertical");
			if(!isVertical) {
				data.getJSONObject("chart").getJSONObject("axes").put("rotated", true);
				JSONObject tickLabel = data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").getJSONObject("ticklabel");
				data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").remove("ticklabel");		
				data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).put("ticklabel", tickLabel);		
			}
			else {
				int length;
				try {
					 // The cast throws when the setting is absent or not an Integer. The catch
					 // turns any such failure into 50, and a stored 0 is also replaced by 50.
					 length = (int)ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC");
				}
				catch(Exception e) {
					length=50;
				}
				if(length==0) {
					length=50;
				}
				data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").getJSONObject("ticklabel").put("minWidth", length*20);
		}
			return data;	
	}
	
	/**
	 * Convenience overload that passes report id 0 and disables list-view events.
	 */
	public JSONObject constructChartData(ResultSet rs, HashMap colDetails, HashMap chartProperties, boolean tooltip, boolean isWidget, Locale locale) throws Exception{
		return constructChartData(rs, colDetails, chartProperties, tooltip, isWidget, locale,Long.valueOf(0l),false);

	}
	@SuppressWarnings("unchecked")
	public JSONObject constructChartData(ResultSet rs, HashMap colDetails, HashMap chartProperties, boolean tooltip, boolean isWidget, Locale locale, Long reportId, boolean isListViewEnabled) throws Exception{
		JSONObject graphData = null;
		// The localized Others label, falling back to "Others", is kept final so the lambdas below
		// can compare categories against it.
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String others;
		List<String> otherNegate = new LinkedList<String>();
		try {
			others = bnd.getString("sdp.inventory.assethome.others");
		}
		catch(Exception e) {
			others = "Others";
		}
		final String finalOthers = others;
		if(chartProperties == null || chartProperties.get("chartType") == null) {
			return null;
		}
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());	
		// replace_null_as is treated as a resource key; if the lookup fails, the raw setting value
		// is used. The result labels non-positive date values and zero timestamps.
		String defaultValue=ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		try {
			defaultValue=bnd.getString(defaultValue);
		}
		catch(Exception ex) {
			
		}
		// Single-series charts: pie (1), bar (4), donut (14), funnel (15), pyramid (16), web (17)
		// and scatter (18).
		if(chartType == 1 || chartType == 4 || (chartType >= 14 && chartType <= 18)){
			ColumnData col = null;
			int limit = 0;
			HashMap chartProp = new HashMap();
			boolean isBarChart = chartType == 4 || chartType == 18;
			boolean isPieChart = !isBarChart;
			Set<String> categories = new LinkedHashSet<>();
			if(isPieChart) {
				col = (ColumnData) colDetails.get(chartProperties.get("group_column"));
				// Pie-like charts are capped at 22 points. Through parseData with limit - 1, 30
				// slices become the first 21 plus one Others slice.
				limit = 22;
				chartProp.put("isPercentage", 2 == (long)chartProperties.get("display_format"));
			}
			else if(isBarChart) {
				col = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
				limit = ReportUtil.getInstance().maxColumnsBarChart();
				chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));
			}
			JSONArray data = new JSONArray();
			// Dates are reduced to day strings, so several timestamps that format to the same day
			// add their counts into one point. Bar categories keep first-seen order through the
			// LinkedHashSet, while the data points follow the HashMap's key iteration order.
			if("java.util.Date".equals(col.DATA_TYPE)) {
				String date = null;
				Long l = null;
				HashMap<String, Long> values = new HashMap<>();
				while(rs.next()) {
					// rs.getLong returns 0 for SQL NULL, so empty dates take the default text
					// through getDateFormatForGraph.
					date = getDateFormatForGraph(rs.getLong(2), defaultValue);
					l = rs.getLong(1);
					if(values.containsKey(date)) {
						values.put(date, values.get(date) + l);
					}
					else {
						values.put(date, l);
						if(isBarChart) {
							categories.add(date);
						}
					}
				}
				for(String key : values.keySet()) {
					data.put(new JSONArray().put(key).put(values.get(key)));
				}
			}
			else if("java.lang.Long".equals(col.DATA_TYPE) || "java.lang.Integer".equals(col.DATA_TYPE) || "java.lang.String".equals(col.DATA_TYPE)) {
				while(rs.next()) {
					String label = rs.getString(2);
					data.put(new JSONArray().put(label).put(rs.getLong(1)));
					if(isBarChart) {
						categories.add(label);
					}
				}
			}
			else if("java.lang.Double".equals(col.DATA_TYPE)) {
				while(rs.next()) {
					String label = DoubleFormat.format(rs.getString(2));
					data.put(new JSONArray().put(label).put(rs.getDouble(1)));
					if(isBarChart) {
						categories.add(label);
					}
				}
			}
			else if("java.lang.Boolean".equals(col.DATA_TYPE)) {
				String bool = null;
				while(rs.next()) {
					bool = rs.getString(2);
					// Only "0" or "false" in any case counts as false. Every other string,
					// including null, is labelled true.
					if("0".equals(bool) || "false".equalsIgnoreCase(bool)) {
						// Pie and donut prefix the column display name; for example a column named
						// Approved gives "Approved (false)". The other types use the bare word.
						bool = (chartType == 1 || chartType == 14)?col.DISPLAY_NAME+" (false)":"false";
					}
					else {
						bool = (chartType == 1 || chartType == 14)?col.DISPLAY_NAME+" (true)":"true";
					}
					data.put(new JSONArray().put(bool).put(rs.getLong(1)));
					if(isBarChart) {
						categories.add(bool);
					}
				}
			}
			// Tooltip output keeps every point. Otherwise a single-series chart with more points
			// than the limit keeps limit - 1 of them and sums the rest into Others. Pie passes a
			// throwaway set because it has no axis categories.
			if(!tooltip) {
				data = data.length() > limit ? parseData(data, limit - 1, isBarChart ? categories : new HashSet<>(),otherNegate) : data;
			}
			chartProp.put("xcol", col.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			if(isBarChart) {
				chartProp.put("categories", categories);
			}
			graphData = getChartData(data, chartProp, chartType);
		}
		else if(chartType == 6){
			ColumnData xbar = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
			ColumnData ybar = (ColumnData) colDetails.get(chartProperties.get("barYCountColumn"));
			// -1 marks the tooltip case as uncapped. It also stops the Others check below from
			// filling otherNegate.
			int limit= tooltip?-1:ReportUtil.getInstance().maxColumnsBarChart();
			MultiSeriesData rawData = new MultiSeriesData();
			// Branches on the series column type (ybar), then on the x column type. In each case
			// column 2 becomes the trimmed x label, column 3 the series name and column 1 the
			// count added to that cell.
			if("java.lang.Long".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					while(rs.next()) {
						grp = rs.getString(3);
						// trimChartLabel is called with id 6 here, so labels longer than
						// labelLengthSBC are cut and end in "..".
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2), defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				}
				else {
					while(rs.next()) {
						String doubleValue = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(rs.getString(2)) : rs.getString(2);
						rawData.add(rs.getString(3), trimChartLabel(chartType, doubleValue), rs.getLong(1));
					}
				}
			}
			else if("java.lang.Double".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					while(rs.next()) {
						// A Double series column is formatted with DoubleFormat so that equal
						// numbers produce the same series name.
						grp = DoubleFormat.format(rs.getString(3));
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2), defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				}
				else
				{
					while(rs.next()) {
						String value = DoubleFormat.format(rs.getString(3));
						String key = rs.getString(2);
						key = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(key) : key;
						rawData.add(value, trimChartLabel(chartType, key), rs.getLong(1));
					}
				}
			}
			else if("java.lang.Integer".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					while(rs.next()) {
						grp = rs.getString(3);
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2), defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				}
				else {
					while(rs.next()) {
						rawData.add(rs.getString(3), trimChartLabel(chartType, rs.getString(2)), rs.getLong(1));
					}
				}
			}
			else if("java.lang.String".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					while(rs.next()) {
						grp = rs.getString(3);
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2), defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				}
				else {
					while(rs.next()) {
						String value = rs.getString(2);
						value = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(value) : value; 
						rawData.add(rs.getString(3), trimChartLabel(chartType, value), rs.getLong(1));
					}
				}
			}
			else if("java.lang.Boolean".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					while(rs.next()) {
						// getBoolean turns the series column into "true" or "false" strings.
						grp = Boolean.valueOf(rs.getBoolean(3)).toString();
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2), defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				}
				else {
					while(rs.next()) {
						String legend = Boolean.valueOf(rs.getBoolean(3)).toString();
						// For the IS_VIOLATED column, the true/false legend is replaced by the
						// localized violated and not-violated texts.
						if(ybar.COLUMN_NAME.equalsIgnoreCase("IS_VIOLATED")) {
							Boolean value = rs.getBoolean(3);
							if(value) {
								legend = bnd.getString("common.violated");
							}
							else {
								legend = bnd.getString("common.not.violated");
							}
						}	
						String value = rs.getString(2);
						value = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(value) : value; 
						rawData.add(legend, trimChartLabel(chartType, value), rs.getLong(1));
					}
				}
			}
			else if("java.util.Date".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					while(rs.next()) {
						// A date series column is formatted the same way as date x values, so NULL
						// (0) dates take the default text.
						grp = getDateFormatForGraph(rs.getLong(3), defaultValue);
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2), defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				}
				else {
					while(rs.next()) {
						String doubleValue = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(rs.getString(2)) : rs.getString(2);
						rawData.add(getDateFormatForGraph(rs.getLong(3), defaultValue), trimChartLabel(chartType, doubleValue), rs.getLong(1));
					}
				}
			}
			HashMap chartProp = new HashMap();
			chartProp.put("xcol", xbar.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", ybar.DISPLAY_NAME);
			chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));
			// MultiSeriesData.parse receives limit - 1, so the tooltip case passes -2.
			JSONArray data = rawData.parse(limit - 1, bnd);
			Set<String> categories = rawData.getCategories();
			// When Others appears among the categories, otherNegate receives every other category
			// label, for use by the list-view events.
			if(limit > -1 && categories.contains(finalOthers)) {
				otherNegate = categories.stream().filter(item -> !finalOthers.equals(item)).collect(Collectors.toList());
			}
			chartProp.put("categories", rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);
		}
		else if((chartType >= 10 && chartType <= 13) || chartType == 19 || chartType == 20) {
			// Line, area, sunburst and packed bubble charts are capped at 18 unless building a
			// tooltip. The time chart (11) is set to -1 below and is always uncapped.
			int limit = tooltip ? -1 : 18;
			String dateCol;
			String groupCol;
			String dFormat;
			boolean quarter = false;
			// Converts the time-grouping names into SimpleDateFormat patterns. A name not listed
			// stays as the pattern text itself. For types 10, 12, 13, 19 and 20 the stored format
			// string is used directly as the pattern.
			if(chartType == 11) {					
				dateCol = "timeXDate";
				groupCol = "timeXGroup";
				limit = -1;
				dFormat=chartProperties.get("timeDateFormat").toString().trim();
				switch (dFormat){
				case "Year":
					dFormat="yyyy";	
					break;
				case "Month":
					dFormat="MMM-yyyy";
					break;
				case "Day":
					dFormat="dd-MMM-yyyy";	
					break;
				case "Week":
					// Week uses the week-year (YYYY), the week of year (ww) and the day number of
					// the week (u).
					dFormat="YYYY-'W'ww-u";						
					break;
				case "Quarter":
					// For Quarter, only the year part is formatted. The quarter is computed and
					// prefixed below from the zero-based month: month index 7 gives 7 / 3 + 1 = 3,
					// so the label is "Q3-" followed by the year.
					dFormat="-yyyy";
					quarter=true;
					break;
				}
			}
			else if(chartType == 12){
				dateCol = "areaXDate";
				groupCol = "areaXGroup";
				dFormat = chartProperties.get("areaDateFormat").toString().trim();
			}
			else {
				dateCol = "lineXDate";
				groupCol = "lineXGroup";
				dFormat = chartProperties.get("lineDateFormat").toString().trim();
			}
			ColumnData dateColumn = (ColumnData) colDetails.get(chartProperties.get(dateCol));
			ColumnData groupColumn = (ColumnData) colDetails.get(chartProperties.get(groupCol));
			// An invalid pattern from the settings throws IllegalArgumentException here, before
			// any row is read.
			SimpleDateFormat sdf = new SimpleDateFormat(dFormat,locale);
			MultiSeriesData rawData = new MultiSeriesData();
			// When either column is missing from colDetails, no rows are read and rawData stays
			// empty.
			if(dateColumn != null && groupColumn != null) {
				Calendar cal = Calendar.getInstance(locale);
				String row = null;
				String col = null;
				long timeInMillis = 0l;
				if("java.util.Date".equals(groupColumn.DATA_TYPE)) {
					while(rs.next()) {
						timeInMillis = rs.getLong(2);
						row = getDateFormatForGraph(rs.getLong(3), defaultValue);
						// A zero timestamp, which is what getLong returns for NULL, is labelled
						// with the default text instead of a formatted period.
						if(timeInMillis != 0l) {							
							cal.setTimeInMillis(timeInMillis);							
							if(quarter) {
								col = "Q"+((cal.get(Calendar.MONTH) / 3) + 1)+sdf.format(cal.getTime());		
							}
							else {
								col = sdf.format(cal.getTime());
							}
						}
						else {
							col = defaultValue ;
						}
						// Each row adds 1 rather than column 1's value, so the chart tallies rows
						// per series and period.
						rawData.add(row, col, 1L);
					}
				}
				else if("java.lang.Boolean".equals(groupColumn.DATA_TYPE)) {
					while(rs.next()) {
						timeInMillis = rs.getLong(2);
						row = rs.getString(3);
						// Only "1" or "true" in any case maps to "yes"; anything else, including
						// null, maps to "no".
						if("1".equals(row) || "true".equalsIgnoreCase(row)) {
							row = "yes";
						}
						else {
							row = "no";
						}
						if(timeInMillis != 0l) {
							cal.setTimeInMillis(timeInMillis);
							if(quarter) {
								col = "Q"+((cal.get(Calendar.MONTH) / 3) + 1)+sdf.format(cal.getTime());
							}
							else {
								col = sdf.format(cal.getTime());
							}
						}
						else {
							col = defaultValue ;
						}
						rawData.add(row, col, 1L);
					}
				}
				else {
					while(rs.next()) {
						timeInMillis = rs.getLong(2);
						row = rs.getString(3);
						row = "java.lang.Double".equals(groupColumn.DATA_TYPE) ? DoubleFormat.format(row) : row;
						if(timeInMillis != 0l) {
							cal.setTimeInMillis(timeInMillis);
							if(quarter) {
								col = "Q"+((cal.get(Calendar.MONTH) / 3) + 1)+sdf.format(cal.getTime());
							}	
							else {
								col = sdf.format(cal.getTime());
							}
						}
						else {
							col = defaultValue ;
						}
						rawData.add(row, col, 1L);
					}
				}
			}
			HashMap chartProp = new HashMap();
			chartProp.put("xcol", dateColumn.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", groupColumn.DISPLAY_NAME);
			JSONArray data = rawData.parse(limit - 1, bnd);
			Set<String> categories = rawData.getCategories();
			// The list view receives the labels other than Others only when the categories past
			// the limit were folded into Others.
			if(limit > -1 && categories.contains(finalOthers)) {
				otherNegate = categories.stream().filter(item -> !finalOthers.equals(item)).collect(Collectors.toList());
			}
			chartProp.put("categories", rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);
		}
		// List view turns on plot events and passes the report id and the otherNegate labels.
		// Those labels are empty unless an Others bucket was created. graphData must be non-null
		// at this point.
		if(isListViewEnabled) {
			graphData.getJSONObject("chart").getJSONObject("plot").put("events", new JSONObject());
			graphData.getJSONObject("chart").getJSONObject("plot").getJSONObject("events").put("enabled", JSONObject.stringToValue("true"));
			graphData.getJSONObject("chart").getJSONObject("plot").getJSONObject("events").put("reportId", reportId);
			graphData.getJSONObject("chart").getJSONObject("plot").getJSONObject("events").put("otherNegate", new JSONArray(otherNegate));
		}
		// Tooltip and widget callers get the scrollable, vertical-legend variant; the same object
		// is modified and returned.
		return (tooltip || isWidget) ? enableScrollAndVerticalLegend(graphData) : graphData;
	}
	/**
	 * API overload. chartData key 1 holds the JSONArray of rows, key 3 the name of the field
	 * holding each row's count, and key 5 an optional date format passed to getFieldValue. It
	 * returns null when no chart type is set.
	 */
	public JSONObject constructChartData(APITabularReportConfig trc, HashMap<String, ColumnData> colDetails, boolean tooltip, Locale locale, HashMap<Object, Object> chartData, boolean isWidget)  throws Exception
	{
		HashMap<String, Object> chartProperties = trc.getChartProperties();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		List<String> othersNegate = new ArrayList<String>();
		if(chartProperties == null || chartProperties.get("chartType") == null) {
			return null;
		}
		JSONObject graphData = null;
		String dateFormat=null;
		APIReportUtil apiReportUtil = APIReportUtil.getInstance();
		if(chartData !=null && chartData.containsKey(5))
		{
			dateFormat=(String)chartData.get(5);
		}
		if(isWidget)
		{
			// A widget sets isFusionChart to "true" in the properties map returned by the
			// configuration.
			chartProperties.put("isFusionChart", "true");
		}
		HashMap chartProp = new HashMap();
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		if(chartType == 1 || chartType == 4 || (chartType >= 14 && chartType <= 18))
		{
			int limit = 0;
			boolean isBarChart = chartType == 4 || chartType == 18;
			boolean isPieChart = !isBarChart;
			Set<String> categories = new LinkedHashSet<>();
			ColumnData cdata = null;
			if(isPieChart) 
			{
				cdata = colDetails.get(chartProperties.get("group_column"));
				limit = 22;
				chartProp.put("isPercentage", 2 == (long)chartProperties.get("display_format"));
			}
			else if(isBarChart) 
			{
				cdata = colDetails.get(chartProperties.get("barXGroup1"));
				limit = ReportUtil.getInstance().maxColumnsBarChart();
				chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));
			}
			JSONArray chartArr = (JSONArray)chartData.get(1);
			String fnCol = (String)chartData.get(3);
			String dataType = cdata.DATA_TYPE;
			Boolean boolValue = null;
			Object val = null;
			// A missing rows array is treated as empty, so the chart gets no points.
			int len = chartArr != null ? chartArr.length() : 0;
			JSONArray dataArr = new JSONArray();
			for (int i=0;i<len; i++)
			{
				JSONObject data = chartArr.getJSONObject(i);
				val = apiReportUtil.getFieldValue(cdata,data,true,dateFormat);
				String name;
				// A null or empty field value is shown as the default-locale "not assigned" text,
				// not the user's locale.
				if(val == null || val.equals("")){ name = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");}
				else
				{
					if("java.lang.Boolean".equalsIgnoreCase(dataType))
					{
						boolValue = (Boolean)val;
						if(boolValue)
						{
							// Only type 1 prefixes the display name here, and without a space, for
							// example "Approved(true)". Other types use the bare word.
							name = (chartType == 1) ? cdata.DISPLAY_NAME + "(true)" : "true";
						}
						else
						{
							name = (chartType == 1) ? cdata.DISPLAY_NAME + "(false)" : "false";
						}
					}
					else
					{
						name = val.toString();
					}
				}
				// getLong throws JSONException when the count field is missing or not numeric.
				Long value = data.getLong(fnCol);
				dataArr.put(new JSONArray().put(name).put(value));
				if(isBarChart) 
				{
					categories.add(name);
				}
			}
			if(!tooltip) 
			{
				dataArr = dataArr.length() > limit ? parseData(dataArr, limit - 1, isBarChart ? categories : new HashSet<>(),othersNegate) : dataArr;
			}
			chartProp.put("xcol", cdata.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			if(isBarChart) 
			{
				chartProp.put("categories", categories);
			}
			graphData = getChartData(dataArr, chartProp, chartType);
		}
		else if(chartType == 6)
		{
			ColumnData xbar = colDetails.get(chartProperties.get("barXGroup1"));
			ColumnData ybar = colDetails.get(chartProperties.get("barYCountColumn"));
			int limit= tooltip ?-1:ReportUtil.getInstance().maxColumnsBarChart();
			MultiSeriesData rawData = new MultiSeriesData();
			Object fnCol = chartData.get(3);

			JSONArray chartArr = (JSONArray)chartData.get(1);
			int len = chartArr != null ? chartArr.length() : 0;
			for (int i=0;i<len; i++)
			{
				JSONObject data = chartArr.getJSONObject(i);

				Object barCol = apiReportUtil.getFieldValue(xbar, data, true,dateFormat);
				String barColName;
				// Only null becomes "not assigned" in the stacked bar; an empty string is kept as
				// its own category.
				if(barCol != null){barColName = barCol.toString();}
				else{barColName = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");}

				Object stackCol = apiReportUtil.getFieldValue(ybar, data, true,dateFormat);
				String stackColName;
				if(stackCol != null){stackColName = stackCol.toString();}
				else{stackColName = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");}

				Long value = data.getLong((String)fnCol);

				// The stack column's value names the series and the bar column's value names the x
				// category. The row's count is added to that cell.
				rawData.add(stackColName, barColName, value);
			}
			chartProp.put("xcol", xbar.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", ybar.DISPLAY_NAME);
			chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));
			JSONArray data = rawData.parse(limit - 1, bnd);
			chartProp.put("categories", rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);
		}
		else if((chartType >= 10 && chartType <= 13) || chartType == 19 || chartType == 20)
		{
			int limit = tooltip ? -1 : 18;
			String dateCol ;
			String groupCol;
			String dFormat;
			boolean quarter = false;
			if(chartType == 11)
			{
				dateCol = "timeXDate";
				groupCol = "timeXGroup";
				limit = -1;
				dFormat=chartProperties.get("timeDateFormat").toString().trim();
				switch (dFormat){
				case "Year":
					dFormat="yyyy";
					break;
				case "Month":
					dFormat="MMM-yyyy";
					break;
				case "Day":
					dFormat="dd-MMM-yyyy";
					break;
				case "Week":
					dFormat="YYYY-'W'ww-u";
					break;
				case "Quarter":
					dFormat="-yyyy";
					quarter=true;
					break;
				}
			}
			else if(chartType == 12)
			{
				dateCol = "areaXDate";
				groupCol = "areaXGroup";
				dFormat = chartProperties.get("areaDateFormat").toString().trim();
			}
			else 
			{
				dateCol = "lineXDate";
				groupCol = "lineXGroup";
				dFormat = chartProperties.get("lineDateFormat").toString().trim();
			}
			ColumnData dateColumn = colDetails.get(chartProperties.get(dateCol));
			ColumnData groupColumn = colDetails.get(chartProperties.get(groupCol));
			MultiSeriesData rawData = new MultiSeriesData();
			if(dateColumn != null && groupColumn != null) 
			{
				Calendar cal = Calendar.getInstance(locale);
				String row = null;
				String col = null;
				Date date =null;
				JSONArray chartArr = (JSONArray)chartData.get(1);
				Object fnCol = chartData.get(3);
            	int len = chartArr != null ? chartArr.length() : 0;
            	for (int i=0;i<len; i++)
            	{
            		JSONObject data = chartArr.getJSONObject(i);
	            	Object result = apiReportUtil.getFieldValue(dateColumn,data,true,dateFormat); 
	        		if(result != null)
	        		{
	        			if(chartType == 11)
	        			{
	        				// For the time chart, getFieldValue must return a dd/MM/yyyy string,
	        				// which is reparsed and reformatted with the chosen pattern. A
	        				// differently shaped string throws ParseException, and a non-String
	        				// throws ClassCastException. Other chart types use the field value's
	        				// text directly.
	        				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
		        			SimpleDateFormat sdf = new SimpleDateFormat(dFormat,locale);
		        			date = dateFormatter.parse((String) result);
		        			cal.setTime(date);
		        			if(quarter)
		        			{
		        				col = "Q"+((cal.get(Calendar.MONTH) / 3) + 1)+sdf.format(cal.getTime());
		        			}
		        			else
		        			{
		        				col = sdf.format(cal.getTime());
		        			}
	        			}
	        			else
	                    {
	        				col = result.toString();
	                    }
	        		}
	        		else
	        		{
	        			 col = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");
	        		}
	        		
	        		result = apiReportUtil.getFieldValue(groupColumn,data,true,dateFormat); 
					if(result != null)
					{
						String fieldType = groupColumn.DATA_TYPE;
						if("java.lang.Boolean".equalsIgnoreCase(fieldType))
						{
							// Boolean groups map to "yes" and "no", as in the ResultSet path.
							boolean boolValue = (boolean)result;
							if(boolValue)
							{
								row = "yes";
							}
							else
							{
								row = "no"; 
							}
						}
						else
						{
							row = result.toString();
						}
					}
					else
					{
						 row = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");
					}
					// Unlike the ResultSet path, each row adds the count from the aggregate field
					// rather than 1.
					Long value = data.getLong((String) fnCol);		    			
	    			rawData.add(row, col, value);
            	}
	        }
			chartProp.put("xcol", dateColumn.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", groupColumn.DISPLAY_NAME);
			JSONArray data = rawData.parse(limit - 1, bnd);
			chartProp.put("categories", rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);
		}
		return (tooltip || isWidget) ? enableScrollAndVerticalLegend(graphData) : graphData;
	}
	/**
	 * Adds a scroll block with category thickness 50 and a slider, and switches the legend to a
	 * vertical layout. It modifies and returns the given object.
	 */
	private JSONObject enableScrollAndVerticalLegend(JSONObject chartData) {
		chartData.getJSONObject("chart").put("scroll", new JSONObject("{enabled: true,categoryThickness: 50,slider: {cursor: moveF}}"));
		chartData.getJSONObject("legend").put("layout", "vertical");
		return chartData;
	}
	
	/**
	 * Formats a positive epoch value with the current user's date format, after
	 * TimeFormat.getYearMonthDay. A zero or negative value returns defaultText instead. Every
	 * caller passes rs.getLong, so NULL dates arrive as 0.
	 */
	private String getDateFormatForGraph(Long dateValue,String defaultText) throws Exception{
		String format=defaultText;
		if(dateValue==null || dateValue > 0)
		{
			format=new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId())).format(TimeFormat.getYearMonthDay(dateValue));
		}
		return format;
	}
	/**
	 * Removes each entry from index limit onwards, adds its column-1 value to a running sum and
	 * drops its label from categories. It then adds the Others label to categories, adds the label
	 * of each remaining entry to othersNegate and appends [Others, sum]. For example, limit 3 and
	 * [[A,5],[B,4],[C,3],[D,2],[E,1]] give [[A,5],[B,4],[C,3],[Others,3]], with A, B and C in
	 * othersNegate.
	 */
	private JSONArray parseData(JSONArray data, int limit, Set<String> categories, List<String> othersNegate) {
		long value = 0;
		// entries from the limit onwards are removed in place and summed into a single "Others" entry
		int i = limit;
		// i never advances, because remove(i) shifts the next entry down into slot i. The loop
		// ends once the array has shrunk to length limit.
		while(i < data.length()) {
			value = value + data.getJSONArray(i).getLong(1);
			categories.remove(data.getJSONArray(i).getString(0));
			data.remove(i);
		}
		String others;
		try
		{
			 // The Others text comes from a bundle built for the current user id, not for the
			 // locale passed to constructChartData.
			 others = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.inventory.assethome.others");
		}
		catch(Exception e)
		{
			others = "Others";
		}
		// In a LinkedHashSet, which is what the bar branches pass, Others ends up as the last axis
		// category.
		categories.add(others);
		for (int index = 0; index < data.length(); index++) {
			JSONArray innerArray = data.getJSONArray(index);
			if (innerArray.length() > 0) {
				String key = innerArray.getString(0);
				othersNegate.add(key);
			}
		}
		
		data.put(new JSONArray().put(others).put(value));
		return data;
	}
	/**
	 * A null label or id is returned unchanged. For id 6, a label longer than labelLengthSBC keeps
	 * its first labelLength characters plus "..", so a length of 5 turns "Hardware" into
	 * "Hardw..". A setting of 0 disables trimming. Every call in this class passes id 6.
	 */
	private String trimChartLabel(Long chartId,String labelName) throws Exception{
		String trimmedLabel="";
		if(labelName==null || chartId==null){
			return labelName;
		}
		else if(chartId==6){
			// There is no fallback here: a missing or non-Integer setting throws, and the
			// exception propagates out of constructChartData.
			int labelLength = (int)ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC");
			if(labelLength==0 || labelName.length()<=labelLength)
				return labelName;
			else
				trimmedLabel= labelName.substring(0, labelLength);	
		}
		return trimmedLabel+"..";
	}
}
