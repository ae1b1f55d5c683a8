/*
 * Builds matrix reports from data fetched through the API report layer, in a simple (top/left
 * column) or advanced (up to five row and five column groups) layout. runReport and the
 * four-argument generateReport both call the five-argument generateReport, which applies the
 * report stability restriction, then calls getReportData to fetch rows. It then builds a
 * JasperDesign for the chosen layout and compiles it into a per-user .jasper file. That file, the
 * fetched rows and the parameter map go to the inherited generateReport, which produces the output
 * stream. The stability operation is ended in a finally block, so every started run is released
 * even when generation fails.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.SetupAdvancedMatrixReportPage;
import com.adventnet.servicedesk.reports.utils.SetupMatrixReportPage;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.json.JSONArray;

/**
 * Generates API Matrix Reports.
 * 
 * <p>
 * It is a singleton class.
 */
public class APIMatrixReportGenerator extends APIReportGenerator
{
	private final Logger logger =
		Logger.getLogger(APIMatrixReportGenerator.class.getName());

	/** The self. */
	private static APIMatrixReportGenerator apiMatrixReportGenerator = null;

	private APIMatrixReportGenerator() {

	}

	/**
	 * Used to get the singleton instance of the class.
	 * @return the instance.
	 */
	public static APIMatrixReportGenerator getInstance() {
		// The instance is created on the first call and reused afterwards.
		if(apiMatrixReportGenerator == null){
			apiMatrixReportGenerator = new APIMatrixReportGenerator();
		}
		return apiMatrixReportGenerator;
	}

	/**
	 * This overrides the runReport method of the base class
	 * <code>{@link APIReportGenerator#runReport(Long, HttpServletRequest, com.adventnet.servicedesk.reports.form.CustomReportHandlerForm)}</code>.
	 * It also sets the generated report in the request.
	 */
	@Override
	public void runReport(final Long userId, final HttpServletRequest req, final CustomReportHandlerForm crf) throws Exception
	{
		// The configuration kind passed is 4 when the matrix type is "advanced" and 3 otherwise;
		// the owner is set from the caller's user id.
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, crf, "advanced".equals(crf.getMatrixReportType())?4:3);
		rc.setOwnerId(userId);

		Properties prop = ReportUtil.getInstance().getProperties(req);
		// isWidget is false here, so generateReport does not set "report" itself and this line
		// stores the returned stream.
		req.setAttribute("report", generateReport(rc, req, prop, userId, false));
		req.setAttribute("graph_view_status", "false");//No i18n
	}

	@Override
	protected Hashtable getReportData(final APIReportConfig rc) throws Exception{

		APIMatrixReportConfig mrc = (APIMatrixReportConfig) rc;
		// The base call runs first; dateCriteriaList, passed to the fetch below, is not declared
		// in this class.
		super.getReportData(mrc);
		String entityName = mrc.getEntityName();
		Hashtable data = new Hashtable(2);

		String[] display_cols;
		// Advanced reports request 11 columns in fixed order: five row groups, five column groups,
		// then the count column. Simple reports request the top, left and count columns.
		if("advanced".equals(mrc.getReportType())) {
			display_cols = new String[11];
			display_cols[0] = mrc.getGroupBy1();
			display_cols[1] = mrc.getGroupBy2();
			display_cols[2] = mrc.getGroupBy3();
			display_cols[3] = mrc.getGroupBy4();
			display_cols[4] = mrc.getGroupBy5();
			display_cols[5] = mrc.getColumnGroup1();
			display_cols[6] = mrc.getColumnGroup2();
			display_cols[7] = mrc.getColumnGroup3();
			display_cols[8] = mrc.getColumnGroup4();
			display_cols[9] = mrc.getColumnGroup5();
			display_cols[10] = mrc.getCountColumn();
		} else {
			display_cols = new String[3];
			display_cols[0] = mrc.getTopColumn();
			display_cols[1] = mrc.getLeftColumn();
			display_cols[2] = mrc.getCountColumn();
		}

		ArrayList<String> displayCols = apiReportUtil.convertToArrayList(display_cols, true);

		logger.log(Level.INFO,"API Matrix Report :: Get Report data From API Begins");

		// The fetch starts at offset 0 and is capped by the row count ReportStabilityUtil allows
		// for these columns and entity.
		HashMap result = APIReportUtil.getInstance().getResultMap(displayCols,entityName,mrc.getCriteriaList(),dateCriteriaList,null,null,0,ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols,entityName),ServiceDeskUtil.getInstance().getUserId());
		// The rows and the more-rows flag are read back under the Integer keys 1 and 2 in
		// generateReport. Hashtable.putAll throws NullPointerException if the result holds a null
		// key or value.
		data.putAll(result);
		logger.log(Level.INFO,"API Matrix Report :: Fetched Report data successfully");
		return data;
	}

	/**
	 * Used to generate the Matrix report data (in JasperReports)
	 * @param rc - The report configuration object containing the parameters of the report that has to be generated.
	 * @param req - The HttpServletRequest object of the action.
	 * @param prop - The set of properties define the format and storage region of the report.
	 * <li>Available property Values -</li> => "report_type" - the format of the report.
	 * <li>				: reportId - The report id of the report that needs to be created.</li>
	 * <li>				: logo - The logo image that needs to be placed in the report.</li>
	 * @param userId - the userId of the user creating the report
	 * @param isWidget - whether the report is generated for a widget
	 * @return - the report in ByteArrayOutputStream format
	 * @throws Exception - The exception that might have occurred while generating the report.
	 */
	public ByteArrayOutputStream generateReport(final APIReportConfig rc, final HttpServletRequest req, final Properties prop, final Long userId, final boolean isWidget) throws Exception{

		logger.log(Level.INFO,"API Matrix Report :: Generation Begins");

		APIMatrixReportConfig mrc = (APIMatrixReportConfig) rc;

		long startTime = System.currentTimeMillis();
		String reportId = prop.getProperty("reportId");
		ReportUtil reportUtil=ReportUtil.getInstance();
		StringBuffer logBuffer = new StringBuffer();
		// The root directory and "reports" are joined without a separator. Each user gets a
		// subdirectory that is created if absent.
		String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";
		if(!(new File(jasper_file+File.separator+userId).isDirectory()))
			(new File(jasper_file+File.separator+userId)).mkdirs();
		File userReportDir = new File(jasper_file+File.separator+userId);
		// Without a reportId the design compiles to temp.jasper, which that user's id-less runs
		// overwrite in turn.
		if(reportId!=null)
			jasper_file = jasper_file+File.separator+userId+File.separator+reportId+".jasper";
		else
			jasper_file = jasper_file+File.separator+userId+File.separator+"temp.jasper";
		// The canonical-path check rejects report ids that leave the user's directory. For
		// example, "../5/x" for user 7 resolves under reports/5 and throws
		// IllegalArgumentException.
		if(!isInsideDirectory(userReportDir, new File(jasper_file)))
			throw new IllegalArgumentException("Invalid report id : "+reportId);//No i18n
		logBuffer.append("ReportID : ").append(reportId); //No i18n
		logBuffer.append("\n");
		logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());//No i18n
		logBuffer.append("\n");
		// A null request marks a run without a user session, so the user's stored locale is used
		// instead of the request's.
		Locale locale=null;
		if(req!=null)
			locale=ResourcesUtil.getInstance().getLocale(req);
		else
			locale=ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd=new SDResourceBundle(locale);

		long start = System.currentTimeMillis();
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			// The restriction is applied inside the try, so the finally block's endReportOperation
			// runs even when this call itself throws.
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_MATRIX_REPORT, req == null, true, apiReportUtil.convertToArrayList(mrc.getDisplayColumns(), true), mrc.getEntityName());
			Hashtable data = getReportData(mrc);
			long end = System.currentTimeMillis();
			long seconds = end - start;
			logger.log(Level.FINE, "API Matrix Report :: Total Time taken... = {0}", seconds);
			JSONArray getList_arr = (JSONArray) data.get(1);
			Boolean hasMoreRows = (Boolean) data.get(2);
			// Runs without a request and with no rows fail with ReportException code 70006; runs
			// with a request continue and render an empty report.
			if (req == null && getList_arr.length() == 0) {
				throw new ReportException("No data available to generate report", 70006L);
			}
			if (req != null) {
				// isEmptyReport is true only for a widget whose row list is empty.
				req.setAttribute("isEmptyReport", isWidget && getList_arr.isEmpty());
			}
			HashMap map = new LinkedHashMap();
			// JasperReports' IS_IGNORE_PAGINATION parameter renders the report as one continuous
			// page.
			map.put("IS_IGNORE_PAGINATION", Boolean.TRUE);

			map.put("title",mrc.getReportTitle());
			logBuffer.append("Report Title : ").append(rc.getReportTitle());//No i18n
			logBuffer.append("\n");



			String dateFilterColumn = mrc.getDateFilterColumn();
			String preDateFilterType = mrc.getPreDateFilterType();
			// A date filter column of "-1" or null means no date range is added to the parameters.
			if(dateFilterColumn!=null && !"-1".equals(dateFilterColumn))
			{
				if("predefined".equals(preDateFilterType)) {
					// The predefined filter name is lower-cased with spaces replaced, e.g. "Last
					// Week" becomes "last_week", before looking up its range; index 0 is the start
					// and index 1 the end.
					String filter_type = reportUtil.getDateFilterTypeName(rc.getDateFilterType());
					filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
					ArrayList ht=ReportUtil.getInstance().getFromToDate(filter_type);
					map.put("fromdate1", ht.get(0));
					map.put("todate1", ht.get(1));
				} else {
					// An empty-string result means no usable custom date, so that bound is left
					// out. The to-date uses the "DayEnd" conversion.
					if(!reportUtil.getDateLongValue(mrc.getPreFromDate()).equals(""))
						map.put("fromdate1", new Long(reportUtil.getDateLongValue(mrc.getPreFromDate())));
					if(!reportUtil.getDateLongValue(mrc.getPreToDate(),"DayEnd").equals(""))
						map.put("todate1", new Long(reportUtil.getDateLongValue(mrc.getPreToDate(),"DayEnd")));
				}
			}

			HashMap colDetails = apiReportConfig.getColumnDetailsHash(mrc.getEntityName());
			if("simple".equals(mrc.getMatrixType())) {
				SetupMatrixReportPage smrp = new SetupMatrixReportPage();
				Hashtable fld = reportUtil.getReportSettingVariables();
				fld.get("date_format").toString();
				// Cell size, labels and date formats are set inside one try; a failure part-way is
				// logged, the remaining setters are skipped, and the design is still built.
				try {
					int width = Integer.parseInt((fld.get("cell_width")).toString());
					int height = Integer.parseInt((fld.get("cell_height")).toString());
					String created_on_msg = "Created on";//No i18n
					String total_msg = "Total";//No i18n
					// If a bundle lookup throws, the English defaults "Created on" and "Total"
					// stay in use.
					try {
						created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
						total_msg = bnd.getString("sdp.common.total");
					} catch(Exception e) {
					}
					smrp.setCreatedOni18nMessage(created_on_msg);
					smrp.setTotali18nMessage(total_msg);
					String replace_null_as = fld.get("replace_null_as").toString();
					// The replace_null_as setting is tried as a bundle key; if the lookup throws,
					// the raw setting value is used as the null replacement.
					try {
						replace_null_as = bnd.getString(replace_null_as);
					} catch(Exception e) {
					}
					smrp.replaceNullValueAs(replace_null_as);
					smrp.setCellWidth(width);
					smrp.setCellHeight(height);
					smrp.setDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId));
					smrp.setGroupDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
				} catch (Exception e) {
					logger.log(Level.SEVERE, "API Matrix Report :: Error trace..", e);
				}
				smrp.setLogo(prop.getProperty("logo"));
				try {
					String address = bnd.getString("sdp.reports.customreport.generatedby") +" ";
					address += reportUtil.getUserName(userId);
					smrp.addOrganization(reportUtil.getOrganizationAddress(),address);
				}catch(Exception e ) {}
				ColumnData top = null;
				ColumnData left = null;
				ColumnData summary_col = null;
				smrp.setDateFilterColumn((ColumnData)colDetails.get(dateFilterColumn));//dateFilterColumn is the column id
				top = (ColumnData)colDetails.get(mrc.getTopColumn());// getTopColumn is the column id
				left = (ColumnData)colDetails.get(mrc.getLeftColumn());// getLeftColumn is the column id
				summary_col = (ColumnData)colDetails.get(mrc.getCountColumn());// getCountColumn is the column id
				// When the count column id has no column details, the left column is summarised
				// instead.
				if(summary_col == null){
					summary_col = left;
				}
				JasperDesign jd = smrp.getJasperDesign(top,left,summary_col,mrc.getSummaryType(),null,locale,isWidget);
				// The compiled file at jasper_file is the one later passed to the inherited
				// generateReport.
				JasperCompileManager.compileReportToFile(jd, jasper_file);

			} else {
				SetupAdvancedMatrixReportPage smrp = new SetupAdvancedMatrixReportPage();
				Hashtable fld = reportUtil.getReportSettingVariables();
				fld.get("date_format").toString();
				try {
					int width = Integer.parseInt((fld.get("cell_width")).toString());
					int height = Integer.parseInt((fld.get("cell_height")).toString());
					String created_on_msg = "Created on";//No i18n
					String total_msg = "Total";//No i18n
					try {
						created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
						total_msg = bnd.getString("sdp.common.total");
					} catch(Exception e) {
					}
					smrp.setCreatedOni18nMessage(created_on_msg);
					smrp.setTotali18nMessage(total_msg);
					String replace_null_as = fld.get("replace_null_as").toString();
					try {
						replace_null_as = bnd.getString(replace_null_as);
					} catch(Exception e) {
					}
					smrp.replaceNullValueAs(replace_null_as);
					smrp.setCellWidth(width);
					smrp.setCellHeight(height);
					smrp.setDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId));
					smrp.setGroupDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
				} catch (Exception e) {
					logger.log(Level.SEVERE, "API Matrix Report :: Error trace..", e);
				}
				smrp.setLogo(prop.getProperty("logo"));

				smrp.setDateFilterColumn((ColumnData)colDetails.get(dateFilterColumn));//dateFilterColumn is the column id
				try {
					String address_org = bnd.getString("sdp.reports.customreport.generatedby") +" ";
					address_org += reportUtil.getUserName(userId);
					smrp.addOrganization(reportUtil.getOrganizationAddress(),address_org);
				}catch(Exception e ) {}

				Hashtable hash = new Hashtable();
				// Each row group is added only when its id passes isValidColumnId, so the design
				// receives only the groups actually configured.
				if (apiReportUtil.isValidColumnId(mrc.getGroupBy1())) {
				    hash.put("group-1",colDetails.get(mrc.getGroupBy1())); // getGroupBy1() is the column id
                }

                if (apiReportUtil.isValidColumnId(mrc.getGroupBy2())) {
                    hash.put("group-2",colDetails.get(mrc.getGroupBy2())); // getGroupBy2() is the column id
                }

                if (apiReportUtil.isValidColumnId(mrc.getGroupBy3())) {
                    hash.put("group-3",colDetails.get(mrc.getGroupBy3())); // getGroupBy3() is the column id
                }

                if (apiReportUtil.isValidColumnId(mrc.getGroupBy4())) {
                    hash.put("group-4",colDetails.get(mrc.getGroupBy4())); // getGroupBy4() is the column id
                }

                if (apiReportUtil.isValidColumnId(mrc.getGroupBy5())) {
                    hash.put("group-5",colDetails.get(mrc.getGroupBy5())); // getGroupBy5() is the column id
                }

                if (apiReportUtil.isValidColumnId(mrc.getCountColumn())) {
                    hash.put("count_column",colDetails.get(mrc.getCountColumn())); // getCountColumn() is the column id
                }

                // Without a valid count column, the deepest row group with column details is used.
                // For example, with groups 1 to 3 set, lookups for groups 5 and 4 return null, so
                // group-3 becomes the count column; group-1 is the last resort.
                if(hash.get("count_column") == null){
                    if(colDetails.get(mrc.getGroupBy5())!=null){
                        hash.put("count_column",hash.get("group-5"));
                    }
                    else if(colDetails.get(mrc.getGroupBy4())!=null){
                        hash.put("count_column",hash.get("group-4"));
                    }
                    else if(colDetails.get(mrc.getGroupBy3())!=null){
                        hash.put("count_column",hash.get("group-3"));
                    }
                    else  if(colDetails.get(mrc.getGroupBy2())!=null){
                        hash.put("count_column",hash.get("group-2"));
                    }
                    else {
                        hash.put("count_column",hash.get("group-1"));
                    }
                }

                //column groupbys
				hash.put("column-group-1", colDetails.get(mrc.getColumnGroup1())); // getColumnGroup1() is the column id
				// Column group 1 is stored above without a null check, so Hashtable.put throws
				// NullPointerException if its details are missing. This map of the entity's date
				// columns decides which column groups also get a date group-by value.
				HashMap<String, String> advancedMatrixDateColumns = mrc.getDateColumns(mrc.getEntityName());
				if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup1())){
					hash.put("column_groupby-1",mrc.getColumnGroupBy1()); // getColumnGroupBy1() is the date column group by
				}
				// Column groups 2 to 5 are optional and are added only when their details exist.
				if(colDetails.get(mrc.getColumnGroup2())!=null){
					hash.put("column-group-2", colDetails.get(mrc.getColumnGroup2())); // getColumnGroup2() is the column id
					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup2())){
						hash.put("column_groupby-2",mrc.getColumnGroupBy2()); // getColumnGroupBy2() is the date column group by
					}
				}
                if(colDetails.get(mrc.getColumnGroup3())!=null){
					hash.put("column-group-3", colDetails.get(mrc.getColumnGroup3())); // getColumnGroup3() is the column id
					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup3())){
						hash.put("column_groupby-3",mrc.getColumnGroupBy3()); // getColumnGroupBy3() is the date column group by
					}
				}
                if(colDetails.get(mrc.getColumnGroup4())!= null){
					hash.put("column-group-4", colDetails.get(mrc.getColumnGroup4())); // getColumnGroup4() is the column id
					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup4())){
						hash.put("column_groupby-4",mrc.getColumnGroupBy4()); // getColumnGroupBy4() is the date column group by
					}
				}
                if(colDetails.get(mrc.getColumnGroup5())!=null){
					hash.put("column-group-5", colDetails.get(mrc.getColumnGroup5())); // getColumnGroup5() is the column id
					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup5())){
						hash.put("column_groupby-5",mrc.getColumnGroupBy5()); // getColumnGroupBy5() is the date column group by
					}
				}

				hash.put("summary_type",mrc.getSummaryType());

                JasperDesign jd = smrp.getJasperDesign(hash,null,locale,isWidget);
				JasperCompileManager.compileReportToFile(jd, jasper_file);
			}

			map.put("Details",new LinkedHashMap());
			// The inherited generateReport receives the compiled file, the output format, the
			// parameters, whether a request exists, the fetched rows and the more-rows flag
			// unboxed from data key 2.
			byteArrayOutputStream=generateReport(rc,jasper_file,prop.getProperty("report_type"),map,req!=null,true,getList_arr,hasMoreRows.booleanValue());//NO i18n

			// Widget runs store the stream on the request here, which needs a non-null req.
			if (isWidget) {
				req.setAttribute("report", byteArrayOutputStream);
			}

		} catch (Exception e) {
			// The exception is rethrown unchanged; catching it only lets the finally block release
			// the stability operation first.
			throw e;
		} finally {
			ReportStabilityUtil.getInstance().endReportOperation(userId);
		}
		long endTime = System.currentTimeMillis();
		logBuffer.append("Report finished at  ").append(reportUtil.getCurrentTimeStamp());//No i18n
		logBuffer.append("\n");
		// Integer division truncates to whole seconds, e.g. 2999 ms logs as 2.
		logBuffer.append("Time Taken (in secs)  : ").append((endTime-startTime)/1000);//No i18n
		logBuffer.append("\n");
		logBuffer.append("No of pages : ").append(rc.getNumberOfPages());//No i18n
		logBuffer.append("\n");
		logBuffer.append("Report Type: ").append(rc.getReportType());//No i18n
		logBuffer.append("\n");
		logBuffer.append("Matrix Report Type: ").append(rc.getReportType());//No i18n
		logBuffer.append("\n");
		logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));//No i18n
		logger.log(Level.INFO,"API Matrix Report :: Report Details are {0}",logBuffer);//No i18n
		try{
			// Failures to write the system log are logged at INFO and do not affect the returned
			// stream.
			ServiceDeskUtil.getInstance().populateSystemLog("Reports","",reportUtil.getTrimmedLogMessage(logBuffer),"",2,4);//No i18n
		}catch(Exception ex)
		{
			logger.log(Level.INFO,"API Matrix Report :: Exception occurred on populating System logs");
		}
		return byteArrayOutputStream;
	}

	/**
	 * Both paths are canonicalised, so ".." segments and links are resolved before comparing.
	 * Requiring a trailing separator stops sibling prefixes from matching, e.g. reports/123/x is
	 * not inside reports/12.
	 */
	private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Generates without widget handling and exposes the configuration's page count as TOTAL_PAGES,
	 * read after generation finishes.
	 */
	@Override
	public void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId) throws Exception
    {
        APIMatrixReportConfig mrc = (APIMatrixReportConfig) rc;
        req.setAttribute("report", generateReport(mrc, req, prop, userId, false));
        req.setAttribute("TOTAL_PAGES", mrc.getNumberOfPages());
    }
}
