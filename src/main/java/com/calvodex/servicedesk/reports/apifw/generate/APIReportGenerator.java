/*
 * Builds and exports API-driven reports with JasperReports. getReportData turns a report config's
 * date filter into a pair of range criteria kept in dateCriteriaList. The instance generateReport
 * fills a compiled Jasper report from a JSON row array, can rewrite marker-sized elements on the
 * first page to fit the content, and exports the result into a byte stream. The static entry
 * points load a saved config by report_id, pass it to the tabular or matrix generator, and copy
 * paging, type and folder details onto the request. Per-user preview maps, data sources and graph
 * data are stored in ReportUtil under keys made from the user id plus a suffix.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportCustomDataSource;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class APIReportGenerator {

	private final Logger logger = Logger.getLogger(APIReportGenerator.class.getName());
	
	protected final APIReportUtil apiReportUtil = APIReportUtil.getInstance();
	protected static APIReportConfig apiReportConfig = APIReportConfig.getInstance();
	/**
	 * Per-instance state that stays null until a config with a valid date column arrives, is
	 * rebuilt for each such config, and is emptied when a later config has no valid date column.
	 */
	protected ArrayList dateCriteriaList                  = null;
	public APIReportGenerator(){}
	
	/**
	 * Always returns null; its only effect is refreshing dateCriteriaList. Throws when the config
	 * has no module id, before any criteria are touched.
	 */
	protected Hashtable getReportData(APIReportConfig rc) throws Exception
	{
		ReportUtil reportUtil = ReportUtil.getInstance();
		Long module_id = rc.getModuleId();
		if(module_id == null){
			throw new Exception("No module selected !!!");
		}
		String preDateFilterType = rc.getPreDateFilterType();
		String dateFilterColumn = rc.getDateFilterColumn();
		if(apiReportUtil.isValidColumnId(dateFilterColumn)){
			dateCriteriaList = new ArrayList();
			// Predefined filters resolve their range from the filter type's name, while custom
			// ranges parse the config's own from and to dates.
			if("predefined".equals(preDateFilterType)){

				CriteriaDetails cds 	= new CriteriaDetails();
				cds.columnName		 	= dateFilterColumn;
				// Criteria ids 25 (gte) and 24 (lte) are combined with "and", so a row matches
				// only when its date column falls inside the inclusive range.
				cds.criteriaID		 	= 25;
				cds.criteriaName	 	= "gte";
				// Get the from and to dates for the selected filter type
				String filter_type = reportUtil.getDateFilterTypeName(rc.getDateFilterType());
				// A type name such as "Last Week" becomes "last_week" before the range lookup.
				filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
				ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
				// The lookup list holds the start as a Long at index 0 and the end at index 1.
				cds.value			 	= ((Long)ht.get(0)).toString();
				cds.matchType			= "and";
				dateCriteriaList.add(cds);

				CriteriaDetails cds1 	= new CriteriaDetails();
				cds1.columnName		 	= dateFilterColumn;
				cds1.criteriaID		 	= 24;
				cds1.criteriaName	 	= "lte";
				cds1.value			 	= ((Long)ht.get(1)).toString();
				cds1.matchType			= "and";
				dateCriteriaList.add(cds1);
			}else
			{
				CriteriaDetails cds 	= new CriteriaDetails();
				cds.columnName		 	= dateFilterColumn;
				cds.criteriaID		 	= 25;
				cds.criteriaName	 	= "gte";
				cds.value			 	= reportUtil.getDateLongValue(rc.getPreFromDate());
				cds.matchType			= "and";
				dateCriteriaList.add(cds);

				CriteriaDetails cds1 	= new CriteriaDetails();
				cds1.columnName			= dateFilterColumn;
				cds1.criteriaID		 	= 24;
				cds1.criteriaName	 	= "lte";
				// The "DayEnd" variant widens the upper bound so that rows from the whole last day
				// still match.
				cds1.value			 	= reportUtil.getDateLongValue(rc.getPreToDate(),"DayEnd");
				cds1.matchType			= "and";
				dateCriteriaList.add(cds1);
			}
		}
		else if(dateCriteriaList!=null)
		{
			// Clearing stops a date filter from an earlier config on this instance from applying
			// to a config that has none.
			dateCriteriaList.clear();
		}
		return null;    
	}

	protected ByteArrayOutputStream generateReport(APIReportConfig rc, String jasper_file_path, String report_type, HashMap repConfig, boolean clientThread, boolean adjustPageWidth, JSONArray getList_Arr, boolean hasMoreRows) throws Exception{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ReportUtil reportUtil = ReportUtil.getInstance();
		JRVirtualizer virtualizer                       = null;
		JasperPrint print = null; 
		long startTime = System.currentTimeMillis();
		repConfig.put("title", rc.getReportTitle()); 
		Map<String, Long> times = new LinkedHashMap<String, Long>();
		JSONObject graph_data = null;
		// graph_data is taken out before the map is cloned, so it is never passed to the fill as a
		// parameter; it is attached to the print later only for client threads.
		if(repConfig.containsKey("graph_data")){
			graph_data = (JSONObject) repConfig.get("graph_data");
			repConfig.remove("graph_data");
		}
		times.put("start", startTime);
		try{
			virtualizer = CoreReportDesigner.getVirtualizer();
			// Working on a shallow clone keeps the virtualizer and matrix flag out of the caller's
			// map.
			HashMap tempMap	= (HashMap)repConfig.clone();
			tempMap.put("REPORT_VIRTUALIZER",virtualizer);
			times.put("before jPrint", System.currentTimeMillis()-startTime);
			Long user_id = ServiceDeskUtil.getInstance().getUserId();
			APIReportCustomDataSource dataSource = new APIReportCustomDataSource(getList_Arr, hasMoreRows, rc, user_id);
			if(rc.isMatrixReport()){
				tempMap.put("matrixreport", true);
			}
			ReportUtil.getInstance().setUserReportProperties(user_id+"_previewmap",tempMap.clone());
			// A separate data source instance over the same rows is stored for later use by this
			// user, apart from the one used for this fill.
			ReportUtil.getInstance().setUserReportProperties(user_id+"_APIDataSource",new APIReportCustomDataSource(getList_Arr, hasMoreRows, rc, user_id));
			logger.log(Level.INFO, "API Report :: Jasper Fill Report Begins");
			JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file_path);
			// Tabular reports read rows straight from the data source. Other reports get the data
			// source as the CUSTOM_DATA_SOURCE parameter and are filled against a single empty
			// record.
			if(rc.isTabularReport()){
				print = JasperFillManager.fillReport(jasperReport, tempMap, dataSource);
			}else{
				tempMap.put("CUSTOM_DATA_SOURCE", new APIReportCustomDataSource(getList_Arr, hasMoreRows, rc, user_id));
				print = JasperFillManager.fillReport(jasperReport, tempMap, new JREmptyDataSource());
			}
			times.put("after jPrint", System.currentTimeMillis()-startTime);
			// With no pages nothing is exported, and the returned stream stays empty.
			if(print!=null && print.getPages().size() > 0){
				if(adjustPageWidth){
					List pages = print.getPages();
					JRPrintPage jpp = (JRPrintPage) pages.get(0);
					List elements = jpp.getElements();
					// max becomes the largest x of the first page's top-level elements and of
					// elements nested one level inside their frames.
					int max = 0;
					for(Object object : elements){
						JRPrintElement jpe = (JRPrintElement) object;
						if(jpe instanceof JRTemplatePrintFrame){
							JRTemplatePrintFrame jpf = (JRTemplatePrintFrame)jpe;
							List frameElements = jpf.getElements();
							for(Object value : frameElements){
								JRPrintElement jpe1 = (JRPrintElement) value;
								if(jpe1.getX() > max){
									max = jpe1.getX();
								}
							}
						}
						if(jpe.getX() > max){
							max = jpe.getX();
						}
					}  
					// Elements with marker widths (100000-100004) are resized relative to the rightmost element
					int elementCount = elements.size();
					// Example with max = 800: widths 100000 and 100001 become 900; 100002 becomes
					// width 265 at x 635; 100003 becomes width 400 at x 5; 100004 becomes width
					// 490 at x 410; the page width set below is 920. Only the first page's
					// top-level elements are resized.
					for(int j=0;j<elementCount; j++){
						JRPrintElement jpe = (JRPrintElement) elements.get(j);
						if(jpe.getWidth() == 100000){
							jpe.setWidth(max + 100);
							elements.set(j,jpe);
						}else if(jpe.getWidth() == 100001){
							jpe.setWidth(max + 100);
							elements.set(j,jpe);
						}
						else if(jpe.getWidth() == 100002){
							jpe.setWidth(265);
							jpe.setX(max- 165);
							elements.set(j,jpe);
						}
						else if(jpe.getWidth() == 100003){
							jpe.setWidth(max/2); 
							jpe.setX(5);
							elements.set(j,jpe);
						}
						else if(jpe.getWidth() == 100004){
							jpe.setWidth((max/2)+90); 
							jpe.setX((max/2)+10);
							elements.set(j,jpe);
						}
					}
					print.setPageWidth(max + 120);
				}

				int noOfPages = print.getPages().size();
				rc.setNumberOfPages(noOfPages);
				Exporter exporter = reportUtil.getReportExporter(report_type, byteArrayOutputStream, print);
				// Client threads export only page index 0 as HTML, with a report context flagged
				// as report generation.
				if(clientThread && noOfPages > 0){
					exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
					ReportContext reportContext = new CustomReportContext();
					reportContext.setParameterValue("isReportGeneration", true);
					exporter.setReportContext(reportContext);
				}
				logger.log(Level.INFO, "API Report :: Export Report Begins");
				exporter.exportReport();
				times.put("after export", System.currentTimeMillis()-startTime);
			}
			// For client threads the post-fill map replaces the preview map stored earlier. Graph
			// data is saved per user and set on the print, or any old graph_data property is
			// removed, before the print is written out for this user.
			if(clientThread){
				reportUtil.setUserReportProperties(user_id+"_previewmap",tempMap);
				if(graph_data != null){
					ReportUtil.getInstance().setUserReportProperties(user_id+"_graph_data",graph_data);
					print.setProperty("graph_data", graph_data.toString());
				}else{
					print.removeProperty("graph_data");
				}
				reportUtil.writeJasperPrintIntoFile(print, user_id);
				}
		}finally{
			// Cleaning up the virtualizer releases the paged-out fill data. Closing a
			// ByteArrayOutputStream does not discard its buffer, so the returned stream still
			// holds the exported bytes.
			if(virtualizer != null){
				virtualizer.cleanup();
			}
			IOUtils.closeQuietly(byteArrayOutputStream);
			logger.log(Level.INFO, "API Report :: Time taken for generating jPrint and report file for '{0}' is {1} ms. {2}", new Object[]{rc.getReportTitle(), String.valueOf(System.currentTimeMillis()-startTime), times});
		}
		return byteArrayOutputStream;
	}
	
	/**
	 * Renders another page of a report that was already generated. TOTAL_PAGES and PAGE_INDEX from
	 * the request are copied into both the request attributes and the properties before the
	 * designer builds the page.
	 */
	public static void generateNextPage(Long user_id, HttpServletRequest req) throws Exception{
		CoreReportDesigner crd = ReportUtil.getObject().getDesignerObject(user_id,req);
		Properties prop = ReportUtil.getInstance().getProperties(req);
		req.setAttribute("TOTAL_PAGES",req.getParameter("TOTAL_PAGES"));
		req.setAttribute("PAGE_INDEX",req.getParameter("PAGE_INDEX"));
		prop.setProperty("TOTAL_PAGES",req.getParameter("TOTAL_PAGES"));
		prop.setProperty("PAGE_INDEX",req.getParameter("PAGE_INDEX"));
		req.setAttribute("report",crd.getPage(req,prop));
		APIReportConfig rc = apiReportConfig.getAPIReportConfig(req, null, -1);
		req.setAttribute("reportTypeId", ReportUtil.getInstance().getReportTypeId(rc.getReportType(), null));
		// The && short-circuits, so the cast to the tabular config happens only when the report is
		// tabular.
		req.setAttribute("graph_view_status", (rc.isTabularReport() && ((APITabularReportConfig) rc).isChartAvailable()));
		String report_id = req.getParameter("report_id");
		// The report_id values "-1", "" and "null" are treated like a missing id, and folder names
		// are looked up only for a real id.
		if(report_id != null && !("-1").equals(report_id) && !"".equals(report_id) && !("null").equals(report_id))
		{
			String[] folderIds = {String.valueOf(rc.getFolderId())};
			req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderIds));
		}
	}
	
	/**
	 * Runs a saved report from scratch. Long.valueOf throws when report_id is missing or not
	 * numeric. A config that is neither tabular nor matrix runs no generator, but the request
	 * attributes are still set.
	 */
	public static void generateReport(Long user_id, HttpServletRequest req) throws Exception{
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(Long.valueOf(req.getParameter("report_id")));
		Properties prop = ReportUtil.getInstance().getProperties(req);
		if(rc.isTabularReport()){
			APITabularReportGenerator.getInstance().generateReport(rc, req, prop, user_id);
		}else if(rc.isMatrixReport()){
			APIMatrixReportGenerator.getInstance().generateReport(rc, req, prop, user_id);
		}
		// Paging always restarts at the first page after a fresh run.
		req.setAttribute("PAGE_INDEX", "0");
		req.setAttribute("reportTypeId", rc.getReportTypeId());
		req.setAttribute("entity_name", rc.getEntityName());
		String folderid = rc.getFolderId()+"";
		String[] folderids = {folderid};
		req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
	}
	
	/**
	 * Subclasses supply the report-kind-specific run and generate steps that the static
	 * dispatchers call.
	 */
	public abstract void runReport(Long user_id, HttpServletRequest req, CustomReportHandlerForm form) throws Exception;
	public abstract void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long user_id) throws Exception;
}
