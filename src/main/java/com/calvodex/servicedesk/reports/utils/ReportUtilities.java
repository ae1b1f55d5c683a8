/*
 * Builds report output and delivers it to users: it exports a report to bytes, then either streams
 * those bytes as a download, mails them, or stores them on the request for a print-preview page.
 * Two export paths exist, a designer-based one (export) and an API-framework one (exportAPIReport)
 * that fills a Jasper report from a per-user preview map and data source kept in ReportUtil's user
 * report properties. Both paths depend on earlier steps that stored these per-user properties, so
 * a preview must already have been generated before exporting or mailing. With file protection
 * switched on, the bytes are zipped with a password before they are sent. Widget and graph-view
 * handlers report their outcome as plain text or HTML written to the response.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportCustomDataSource;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class ReportUtilities {
	/**
	 * Shared instance handed out by getInstance; it is created on the first call and reused by
	 * every later call.
	 */
	private static ReportUtilities reportUtilities = null;
	private ReportUtilities() {

	}
	/**
	 * Lazily creates the single instance; the class has no per-call state apart from the logger,
	 * so all callers share it.
	 */
	public static ReportUtilities getInstance()
    {
        if ( reportUtilities == null )
        {
        	reportUtilities = new ReportUtilities();
        }
        return reportUtilities;
    }
	
	/**
	 * Used for INFO-level progress and failure messages from every method below.
	 */
	private final Logger logger = Logger.getLogger(ReportUtilities.class.getName());

	/**
	 * This method is to deal with the tabular or matrix report
	 * @param userId
	 * @param req
	 * @return
	 * @throws Exception
	 */
    private ByteArrayOutputStream export(Long userId, HttpServletRequest req) throws Exception {
        // Picks a designer method from the requested file_type and the designer's report type. The
        // spreadsheet types XLS, CSV and XLSX are checked first, so a QTabular report with
        // file_type HTML falls through to the designer's plain export, not to the HTML preview
        // branch.
        ByteArrayOutputStream byteArrayOutputStream;
        ReportUtil reportUtil = ReportUtil.getInstance();
        String file_type = req.getParameter("file_type");
        String report_type = reportUtil.getDesignerObject(userId, req).getReportType();
        if ("XLS".equals(file_type) || "CSV".equals(file_type) || "XLSX".equals(file_type)) {
            // These properties are handed to the designer with report_type overwritten by the file
            // type, so the designer renders for the target format rather than for the screen.
            Properties prop = ReportUtil.getInstance().getProperties(req);
            prop.setProperty("report_type", file_type);
            String report_id = prop.getProperty("report_id");
            if ("Tabular Reports".equals(report_type)) {
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop, req);
            } else if("Matrix Reports".equals(report_type)) {
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateMatrixReportPreview(prop);
            } else if ("QTabular Reports".equals(report_type)) {
                String reportTitle = reportUtil.getDesignerObject(userId, req).getReportTitle();
                // A saved report's title from the API report data takes precedence over the
                // designer's current title; an unsaved report (no report_id) keeps the designer
                // title.
                if (report_id != null) {
                    HashMap rpt_dt = APIReportData.getInstance().getReportInformation(new Long(report_id));
                    reportTitle = (String) rpt_dt.get("REPORT_TITLE");
                }
                // Forces every page into the spreadsheet, not only the page currently previewed.
                prop.setProperty("EXPORT_ALL_PAGES", "true");
                prop.setProperty("module", req.getParameter("module"));
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateSQLReport(req, reportTitle, true, prop);
            } else {
            	byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop);
            }
            return byteArrayOutputStream;
        }else if("QTabular Reports".equals(report_type)){
			byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).export(req.getParameter("file_type"));
		}
        else if(reportUtil.getUserReportProperties("generatedGraph_"+userId) != null || "HTML".equals(file_type) || "INLINEHTML".equals(file_type)) {
            Properties prop = reportUtil.getProperties(req);
            prop.setProperty("report_type", file_type);
            byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop, req);
        }
		else {
        	byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).export(req.getParameter("file_type"));
        }
        return byteArrayOutputStream;
    }

    /**
     * This method is to deal with the API report
     * @param userId
     * @param req
     * @return
     * @throws Exception
     */
	private ByteArrayOutputStream exportAPIReport(Long userId, HttpServletRequest req) throws Exception {
		// Renders a report built with the API framework: it clones the stored preview parameters,
		// optionally adds a chart image, fills or restores a JasperPrint, and exports it in the
		// requested format.
		try {
			ReportUtil reportUtil = ReportUtil.getInstance();
			JasperPrint print;
			CustomReportContext reportContext=null;
			final String exportFileType = req.getParameter("file_type");

			// Stored under <userId>_previewmap by an earlier preview; without it nothing can be
			// filled, hence the exception.
			final HashMap previewMap = (HashMap) reportUtil.getUserReportProperties(userId + "_previewmap");

			if (previewMap == null) {
				throw new Exception( "Unable to generate preview");
			}

			// HashMap.clone is shallow, but the graph and pagination keys set below land only in
			// the copy, so the stored preview map keeps its original entries.
			final HashMap reportPropMap = (HashMap) previewMap.clone();

			final String module = req.getParameter("module");
			// CSV has no place for an image, so the chart is only handled for other formats.
			if ( reportPropMap.get("graph") != null && req != null && !"CSV".equals(exportFileType)) {
				final APIReportConfig apiTabularReportConfig = APIReportConfig.getInstance().getAPIReportConfig( req,null,1);
				final JSONObject chartData = apiTabularReportConfig.getChartData();
				// When chart data is missing or empty, the graph parameter is blanked and a report
				// context flags report generation; otherwise reportContext stays null and is
				// passed to the exporter as null.
				if ( chartData == null || chartData.toString().isEmpty() ) {
					reportPropMap.put("graph", "");
					reportContext = new CustomReportContext();
					reportContext.setParameterValue("isReportGeneration",true);
				}
				else {
					reportPropMap.put("graph", reportUtil.exportChart(chartData));
				}
			}

			if (reportPropMap.containsKey("matrixreport")) {
				// Matrix reports are not filled again; the JasperPrint saved for this user is
				// reloaded as it is.
				print = reportUtil.restoreJasperPrintObjectFromFile(userId);
			}
			else {

				if(!"PDF".equals(exportFileType)){
					// Only PDF keeps page breaks; every other format gets the whole report as one
					// continuous page.
					reportPropMap.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
				}
				String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
				Long reportId = req.getParameter("report_id") != null ? Long.parseLong(req.getParameter("report_id")) : null;
				// The compiled report lives at <rootDir>reports/<userId>/<reportId>.jasper, or
				// temp.jasper for an unsaved report, e.g. user 5 with report 12 gives
				// reports/5/12.jasper; the user folder is created if absent.
				if (!new File(jasper_file + File.separator + userId).isDirectory()) {
					new File(jasper_file + File.separator + userId).mkdirs();
				}
				if (reportId != null) {
					jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper";
				} else {
					jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
				}
				final JasperReport jasperReport = reportUtil.getJasperReport(jasper_file);
				// Filling works on a clone of the stored data source, so the stored source stays
				// available for later exports.
				final APIReportCustomDataSource dataSource = (APIReportCustomDataSource) ((APIReportCustomDataSource)reportUtil.getUserReportProperties(userId + "_APIDataSource")).clone();
				print = JasperFillManager.fillReport(jasperReport, reportPropMap, dataSource);
			}
			
			if (print == null) {
				throw new Exception("Unable to generate html file!!!");
			}

			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final Exporter exporter = reportUtil.getReportExporter(exportFileType,byteArrayOutputStream,print);
			// Titles are dropped only for the export module when the removeTitle setting lists the
			// lowercased type followed by a comma, e.g. "pdf," for PDF.
			if ("export".equals(module) && exportFileType != null && ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(exportFileType.toLowerCase() + ",") )
			{
				exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(exportFileType));
			}
			exporter.setReportContext(reportContext);
			exporter.exportReport();
			return byteArrayOutputStream;

		}
		finally{
			// Logged whether or not the export succeeded, because it sits in finally.
			logger.log(Level.INFO, "Report :: Jasper Exporter have been configured");
		}
	}

	/**
	 * This method is to check whether userLogin is enabled or not
	 * @param userId
	 * @return
	 */
	public boolean isUserLoginEnabled(Long userId){
		// A null id, a missing login row or any exception during the lookup all give false.
		if(userId != null){
			try {
				Row isLoginEnabled = ServiceDeskUtil.getInstance().hasLogin(userId);
				return isLoginEnabled != null ? true : false;
			} catch (Exception exception) {
				logger.log(Level.INFO, "Report :: Excpetion while checking if login enabled for user.");
			}
		}
		return false;
	}
	/**
	 * This method contains the functionality of sending an email
	 * @param byteArrayOutputStream
	 * @param req
	 * @param res
	 */
	private void sendMail(ByteArrayOutputStream byteArrayOutputStream , HttpServletRequest req , HttpServletResponse res) throws Exception{
		ReportUtil reportUtil = ReportUtil.getInstance();
		// Read once before sending; the string "true" switches on per-recipient password-protected
		// zips.
		String isFileProtectionReq = reportUtil.isFileProtectionRequired();
		String status = "success";
		try {
			NotificationFactory nf = NotificationFactory.getInstance();
			String to = req.getParameter("to");
			String sub = req.getParameter("emailsubject");
			String message = req.getParameter("Message");
			String file_type = req.getParameter("file_type");
			// A missing or blank recipient list fails before anything is sent; the catch below
			// turns it into the response status.
			if(to == null || to.trim().equals(""))
			{
				throw new Exception("Invalid mail id");
			}
			sub = sub == null ? "":sub;
			message = message == null ? "":message;

			// Inline reports larger than 30 MB (30*1024*1024 = 31457280 bytes) are sent as an HTML
			// attachment instead of in the mail body.
			if("INLINEHTML".equals(file_type) && byteArrayOutputStream.size() > 30*1024*1024) {
				file_type = "HTML";
			}
			if("INLINEHTML".equals(file_type)) {
				// The user's message is stripped of HTML and its line breaks become <br>, and the
				// report bytes are appended to the body as text after the message.
				message = RegExUtils.replaceAll(ServiceDeskUtil.getInstance().getHTMLStrippedValue(message), "\r?\n", "<br>");
				OutgoingMail outgoingMail = new OutgoingMailBuilder()
						.setToAddress(to)
						.setTitle(ServiceDeskUtil.getInstance().getHTMLStrippedValue(sub))
						.setDescription(message+"<br>"+byteArrayOutputStream)
						.setContentType("text/html")
						.setHasBase64InlineImage(true)
						.build();
				nf.sendMail(outgoingMail);
				byteArrayOutputStream.flush();
			}
			else {

				boolean isAPISupported = APIReportUtil.getInstance().isAPISupported(req);
				String reportTitle;
				 // For API reports the reportTitle parameter is tried as a resource key in the
				 // default locale; if the lookup throws, the raw parameter is used as the title.
				 if(isAPISupported){
					 SDResourceBundle sdResourceBundle = new SDResourceBundle(Locale.getDefault());
					 try{
						 reportTitle = sdResourceBundle.getString(req.getParameter("reportTitle"));
					 }catch (Exception e) {
						 reportTitle = req.getParameter("reportTitle");
					 }
				 }
				 else{
					 reportTitle = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId()).getReportTitle();
				 }
					 // With file protection on, each comma-separated recipient gets a separately
					 // zipped copy. Recipients with login use their own password; all others use
					 // the password for null. The privacy note uses the recipient's locale, or the
					 // logged-in user's locale when the address has no user. A null password or a
					 // failed zip skips only that recipient, and the status tells it.
					 if(isFileProtectionReq.equals("true")) {
						// Each comma-separated entry is trimmed and handled on its own, so one
						// recipient's failure does not stop the others.
						String [] mailIdList = to.split(",");
						for (String s : mailIdList) {
							StringBuilder messageForUser = new StringBuilder(message);
							String mailId = s.trim();
							Long emailUserId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
							SDResourceBundle bnd;
							if(emailUserId != null){
								bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(emailUserId));
							}
							else {
								bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getLoggedInUserID(req)));
							}
							String emailPassword;
							if(isUserLoginEnabled(emailUserId)){
								emailPassword = reportUtil.getPasswordForUserId(emailUserId);
							}
							else{
								emailPassword = reportUtil.getPasswordForUserId(null);
							}

							messageForUser.append("\n\n" + bnd.getString("sdp.reports.mail.privacy.message"));
							if(emailPassword != null) {
								try {
									ByteArrayOutputStream zippedReport = reportUtil.zipTheStream(byteArrayOutputStream, emailPassword, req.getParameter("file_type"));
									logger.log(Level.INFO, "Report :: Mail sent for password protected zip file");
									reportUtil.sendMailNotification(mailId, sub, messageForUser.toString(), "text/plain",new ArrayList<String>(Arrays.asList(reportTitle)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(zippedReport)),"zip");
								}
								catch (Exception e) {
									logger.log(Level.INFO, "Report :: Exception while trying to zip report file and send mail for userId {0} \n {1}",new Object[]{emailUserId,e});
									status = e.getMessage();
								}
							}
							else {
								logger.log(Level.INFO, "Report :: Password obtained for userID {0} is null",emailUserId);
								status = "password obtained for " + mailId + " is null";
							}
						}
					}
					else {
						// Without protection a single mail goes to the whole recipient string,
						// with the lowercased file type as the attachment extension, e.g. "html"
						// after the size downgrade.
						logger.log(Level.INFO, "Report :: Mail sent for other types except inline html");
						reportUtil.sendMailNotification(to, sub, message, "text/plain",new ArrayList<String>(Arrays.asList(reportTitle)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(byteArrayOutputStream)),file_type.toLowerCase());

				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			status = e.getMessage();
		}
		// The status is always written: "success", or the exception message when sending failed
		// (for a recipient of the loop, the last one that failed).
		res.setContentType("text/plain");
		PrintWriter pout = res.getWriter();
		pout.print(status);
		pout.close();
	}

	/**
	 * This method is to mail the report based on the requirement
	 * @param userId
	 * @param req
	 * @param res
	 * @param isAPISupported
	 */
	public void mailReport(Long userId, HttpServletRequest req, HttpServletResponse res,boolean isAPISupported){
        // Mails the report to the recipients named in the request; sendMail writes its own status,
        // while failures that escape it are reported through showErrorMessage.
        try {
        	ByteArrayOutputStream byteArrayOutputStream;
			// If exporting throws, sendMail is not reached; the exception is logged and its
			// message written as the response.
			if (isAPISupported) {
				byteArrayOutputStream = exportAPIReport(userId, req);
			} else {
				byteArrayOutputStream = export(userId, req);
			}
			sendMail(byteArrayOutputStream,req,res);
        }catch (Exception e) {
			logger.log(Level.INFO,"Report :: Exception while sending report as mail for userId {0} \n {1}",new Object[]{userId,e});
			ReportUtil.getInstance().showErrorMessage(res, e);
		}
    }

	public void sendAttachment(HttpServletRequest req, HttpServletResponse res, String file_type, ByteArrayOutputStream byteArrayOutputStream) throws Exception{
		// The download name is the current time in milliseconds plus an extension picked from the
		// file type.
		StringBuilder file_name = new StringBuilder(String.valueOf(System.currentTimeMillis()));
		// A null file_type means the requested type is used; exportReport passes "zip" explicitly
		// after zipping.
		if(file_type==null)
		file_type = req.getParameter("file_type");
		if("zip".equals(file_type)) {
			res.setContentType("application/zip");
			file_name.append( ".zip");
		}
		else if("PDF".equals(file_type)) {
			res.setContentType("application/pdf");
			file_name.append( ".pdf");
		}
		else if("XLS".equals(file_type) ) {
			res.setContentType("application/excel");
			file_name.append( ".xls");
		}
		else if("XLSX".equals(file_type)) {
			res.setContentType("application/openxmlformats");
			file_name.append(".xlsx");
		}
		else if("CSV".equals(file_type)) {
			res.setContentType("text/csv");
			file_name.append( ".csv");
		}
		else if("HTML".equals(file_type)) {
			res.setContentType("text/html");
			file_name.append( ".html");
		}
		else if("MPP".equals(file_type))
		{
			res.setContentType("application/mpp");
			file_name.append ( ".mpp");
		}
		else if("DOC".equals(file_type))
		{
			res.setContentType( "application/msword");
			file_name.append ( ".doc");
		}
		else if("DOCX".equals(file_type))
		{
			res.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			file_name.append ( ".docx");
		}
		else if("XML".equals(file_type))
		{
			res.setContentType("application/xml");
			file_name.append(".xml");
		}
		// When none of the listed types matches, no content type is set and the name has no
		// extension, so the whole name is treated as the extension below.
		long length = byteArrayOutputStream.size();
		if( length > Integer.MAX_VALUE)
		{
			logger.log(Level.INFO,"Report :: Send Attachment File is too large to process");
		}
		else
		{
			String agent = req.getHeader("USER-AGENT");
			String extension = file_name.substring(file_name.lastIndexOf(".") + 1);
			// Only a PDF requested with mode=view is marked as preview when AttachmentUtil builds
			// the disposition value, e.g. for viewing in the browser rather than saving.
			boolean isPreview = "pdf".equalsIgnoreCase(extension) ? "view".equals(req.getParameter("mode")) : false;
			String encName = AttachmentUtil.getInstance().getFileName(String.valueOf(file_name), agent, isPreview);
			res.setHeader("Content-disposition", encName +";");
			res.setHeader("Pragma", "public");
			res.setHeader("Cache-Control", "max-age=0");
			res.setContentLength((int) length);
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(res.getOutputStream());
				int offset = 0;
		        // Writes in 1 MB chunks; for 2.5 MB this gives chunks of 1 MB, 1 MB and then the
		        // remaining 0.5 MB, and smaller reports go in one write.
		        int chunkSize = (length > 1024 * 1024) ? 1024*1024 : byteArrayOutputStream.size();
		        
				while (offset < length) {
					os.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
					offset+=chunkSize;
					// The last chunk shrinks to the bytes left, so the final write never reads
					// past the end of the buffer.
					chunkSize = ((length - offset) > chunkSize) ?  chunkSize : byteArrayOutputStream.size()-offset;
				}
			}
			catch (Exception e) {
				// A write failure is only printed; the stream is still closed in finally and
				// nothing is rethrown.
				e.printStackTrace();
			}
			finally {
				if(os != null)
				{
					os.close();
				}
			}
		}
	}

	/**
	 * Exports the report and sends it as a download, zipped with the user's password when file
	 * protection is on.
	 */
	public void exportReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPISupported) throws Exception {
		String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
		ByteArrayOutputStream byteArrayOutputStream;
		// The export runs before the try block, so its failures propagate without the log message
		// below.
		if(isAPISupported){
			byteArrayOutputStream = exportAPIReport(userId, req);
		}
		else{
			byteArrayOutputStream = export(userId, req);
		}
		ReportUtil reportUtil = ReportUtil.getInstance();
		try {
			if(isFileProtectionReq.equals("true")) {

				String password = reportUtil.getPasswordForUserId(userId);
				if(password != null) {
					byteArrayOutputStream = reportUtil.zipTheStream(byteArrayOutputStream, password, req.getParameter("file_type"));
				}
				else {
					// With protection on but no password for the user, nothing is sent and the
					// exception reaches the caller after logging.
					throw new Exception( "password obtained for userID " + userId + " is null");
				}
				sendAttachment(req, res, "zip", byteArrayOutputStream);
			}
			else {
				sendAttachment(req, res, null , byteArrayOutputStream);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Report :: Exception while trying to export report for userId {0}",userId);
			throw e;
		}
	}

	/**
	 * This method is to invoke the print preview functionality
	 * @param userId
	 * @param req
	 * @throws Exception
	 */
	public void showPrintPreviewPage(Long userId,HttpServletRequest req)throws Exception{
        Properties prop = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
	    // Designer reports are rendered by the report type stored under <userId>_reportType; any
	    // other type leaves the stream null.
	    if(!APIReportUtil.getInstance().isAPISupported(req)){
	        prop = ReportUtil.getInstance().getProperties(req);
	        ReportUtil reportUtil = ReportUtil.getInstance();
	        String report_type = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportType");
	        if ("Tabular Reports".equals(report_type) || "Request Metrics Report".equalsIgnoreCase(report_type)) {
	            // The print_preview module tells the designer the output is for printing rather
	            // than for download.
	            prop.setProperty("module", "print_preview");
	            byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop,req);
	        } else if("Matrix Reports".equals(report_type)) {
	            prop.setProperty("module", "print_preview");
	            byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateMatrixReportPreview(prop);
	        } else if ("QTabular Reports".equals(report_type)) {
	            prop.setProperty("EXPORT_ALL_PAGES", "true");
	            byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateSQLReport(req, (String) ReportUtil.getInstance().getUserReportProperties(userId + "_reportTitle"), true, prop);
	        }
        }
		else{
        	byteArrayOutputStream = exportAPIReport(userId, req);
		}
		// The page that renders the preview reads the bytes from the "report" request attribute,
		// which may be null.
		req.setAttribute("report", byteArrayOutputStream);
	}

	/**
	 * This method is to deal with the functionality to add the generated graph as widget
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	public void addWidget(HttpServletRequest req, HttpServletResponse res)throws IOException{
		String status = "success";
		Long widgetId = null;
		try {
			// On failure widgetId stays null, so the response reads e.g. "success:42" or "<error
			// message>:null".
			widgetId = WidgetUtil.getInstance().addReportChartAsWidget(req);

		} catch (Exception ex) {
			ex.printStackTrace();
			status = ex.getMessage();
		}
		res.setContentType("text/plain");
		PrintWriter pout = res.getWriter();
		pout.print(status+":"+widgetId);
		pout.close();
	}

	/**
	 * This method is to edit the generated graph as widget
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	public void editWidget(HttpServletRequest req, HttpServletResponse res)throws IOException{
		String status = "success";
		try {
			// The response carries only the status: "success" or the exception message.
			WidgetUtil.getInstance().updateWidgetSettings(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			status = ex.getMessage();
		}

		res.setContentType("text/plain");
		PrintWriter pout = res.getWriter();
		pout.print(status);
		pout.close();
	}

	/**
	 * This method is to trigger the functionality of showing the generated report
	 * in the particular graphical form.
	 * @param userId
	 * @param req
	 * @param res
	 * @param locale
	 * @return
	 */
	public String showGraphView(Long userId, HttpServletRequest req, HttpServletResponse res, Locale locale) throws Exception {
			// Returns "graph_view" to show the graph page, or null when the response has already
			// been written or no chart could be produced.
			if (!APIReportUtil.getInstance().isAPISupported(req)) {
			CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId, req);
				if(req.getParameter("report_id") != null){
					// For a saved report its narrowing criteria are loaded in the given locale
					// before the chart is drawn.
					crd.fetchNarrowData(new Long(req.getParameter("report_id")),locale);
				}
				// A false result from getChart means no graph page is shown, so null is returned.
				if(!crd.getChart(req,res)) {
					return null;
				}
			}
			else{
				APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, null,-1);
				// The generator is expected to leave graph_data on the request; if it is absent, a
				// fallback page is written instead.
				APITabularReportGenerator.getInstance().generateReport(rc, req, ReportUtil.getInstance().getProperties(req), userId, false,true);
				if(req.getAttribute("graph_data") == null)
				{
					res.setContentType("text/html;charset=UTF-8");
					PrintWriter writer = res.getWriter();
      						writer.println("<HTML>");
      						// The report title is HTML-encoded before it goes into the page title.
      						writer.println("<HEAD><TITLE>"+XSSEncoder.getInstance().encodeHTML(rc.getReportTitle())+"</TITLE></HEAD>");
      						writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">");
      						writer.println("Unable to generate graph view");
      						writer.println("</TD></TR></TABLE></BODY>");
      						writer.println("</HTML>");
      					writer.close();
					return null;
				}
			}
		return "graph_view";
	}
}
