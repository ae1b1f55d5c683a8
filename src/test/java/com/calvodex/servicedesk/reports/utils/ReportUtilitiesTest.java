/*
 * Checks the report utility singleton against a booted report backend, where the export, print
 * preview, graph view and mail calls take only a module id and file type and so act on whatever
 * report ran last. Each check must therefore follow a matching call to runAPIReport or to a
 * designer run, and running again without a chart changes what the graph view returns. The mail
 * test starts an in-memory SMTP server and switches the report file-protection global settings,
 * setting them back in finally blocks so that later tests see protection off. The widget and login
 * checks need no earlier run.
 */
package com.calvodex.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.APIReports;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ReportUtilities: exports, mail, print preview, graph view and widgets of API and designer reports. */
class ReportUtilitiesTest {
	/**
	 * Id of the user returned by boot; it is the acting user in almost every call below.
	 */
	static Long admin;
	static final ReportUtilities UTIL = ReportUtilities.getInstance();

	@BeforeAll
	static void boot() throws Exception {
		// Runs once for the class, so both tests share one backend and whatever report each of
		// them ran last.
		admin = APIReports.boot();
	}

	/** The tasks of 95 % and more (175), with a bar chart by project when chart. */
	private static void runAPIReport(boolean chart) throws Exception {
		// Without the chart branch no chart type is set on the form, which is what makes the later
		// graph view fail with its message.
		CustomReportHandlerForm crf = new CustomReportHandlerForm();
		crf.setModuleID(4L);
		crf.setReportTitle("Nearly done");
		if (chart) {
			crf.setChartType("4");
			crf.setBarXGroup1("project.title");
			crf.setBarXGroup2("-1");
			crf.setBarChartBy("V");
		}
		// Module 4 filtered on percentage_completion with criterion 11 and value 95, showing only
		// the title column; the request and the form are handed over together.
		APITabularReportGenerator.getInstance().runReport(admin, APIReports.req("moduleID", "4", "display_columns", "title", "criteria_column", "percentage_completion", "criteria_id", "11", "criteria_value", "95").request(), crf);
	}

	@Test
	void exportsPreviewAndGraphView() throws Exception {
		// The chart run must come first so that showGraphView below has bar data to build from.
		runAPIReport(true);
		Res csv = new Res();
		UTIL.exportReport(admin, APIReports.req("moduleID", "4", "file_type", "CSV").request(), csv.response(), true);
		// Splitting on "Task " yields one more piece than there are matches, hence the minus one;
		// 175 is the row count of the filtered run.
		assertEquals(175, csv.bytes.toString(StandardCharsets.UTF_8).split("Task ").length - 1);
		assertTrue(csv.headers.get("Content-disposition").contains(".csv")); // sendAttachment
		Res pdf = new Res();
		// ISO-8859-1 maps each byte to one char, so the binary PDF header can be compared as text.
		UTIL.exportReport(admin, APIReports.req("moduleID", "4", "file_type", "PDF").request(), pdf.response(), true);
		assertTrue(pdf.bytes.toString(StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		Req preview = APIReports.req("moduleID", "4");
		// The preview is not written to the response; it is left on the request as the "report"
		// attribute, a ByteArrayOutputStream.
		UTIL.showPrintPreviewPage(admin, preview.request());
		assertTrue(((ByteArrayOutputStream) preview.attributes.get("report")).toString(StandardCharsets.UTF_8).contains("Nearly done"));

		Req graph = APIReports.req("moduleID", "4");
		// On success the view name is returned and the chart data goes to the "graph_data" request
		// attribute, where a project title from the bar grouping must appear.
		assertEquals("graph_view", UTIL.showGraphView(admin, graph.request(), new Res().response(), Locale.ENGLISH));
		assertTrue(graph.attributes.get("graph_data").toString().contains("Alpha"));
		// Running again without a chart replaces the last run, so the same call now returns null
		// and writes the failure text to the response body.
		runAPIReport(false);
		Res none = new Res();
		assertNull(UTIL.showGraphView(admin, APIReports.req("moduleID", "4").request(), none.response(), Locale.ENGLISH));
		assertTrue(none.body.toString().contains("Unable to generate graph view"));

		// a designer report (not API): the summary of the requests by status
		CoreReportDesigner crd = new CoreReportDesigner(admin);
		// A summary report of module 1 with sub report 1001, generated straight through the
		// designer rather than the API generator.
		crd.setModuleID(1L);
		crd.setReportType("Summary Reports");
		crd.setReportTitle("Requests");
		crd.setSubReportIds(new Long[] { 1001L });
		crd.generateSummaryReport(null, new Properties());
		Res summary = new Res();
		// With no moduleID and the last flag false, the export takes the designer report just
		// generated, and "Open" is one of the status rows.
		UTIL.exportReport(admin, APIReports.req("file_type", "CSV").request(), summary.response(), false);
		assertTrue(summary.bytes.toString(StandardCharsets.UTF_8).contains("Open"));
	}

	@Test
	void mailWidgetsAndLogins() throws Exception {
		// Started before any mail call and stopped in the outer finally, so a failed assertion
		// does not leave the SMTP port bound.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		try {
			runAPIReport(false);
			Res res = new Res();
			// Recipient, subject and title come from request parameters; on success the response
			// body is just the word "success".
			UTIL.mailReport(admin, APIReports.req("moduleID", "4", "file_type", "CSV", "to", "boss@localhost", "emailsubject", "Tasks", "reportTitle", "Nearly done").request(), res.response(), true);
			assertEquals("success", res.body.toString());
			assertTrue(mail.waitForIncomingEmail(20000, 1));
			MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
			// Part 0 is the message text; part 1 is the attachment, named from reportTitle plus
			// the export extension.
			assertEquals("Nearly done.csv", parts.getBodyPart(1).getFileName());
			assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).contains("Task 95"));
			Res noAddress = new Res();
			// With no "to" parameter the call stops at address validation and writes "Invalid mail
			// id".
			UTIL.mailReport(admin, APIReports.req("moduleID", "4", "file_type", "CSV").request(), noAddress.response(), true);
			assertEquals("Invalid mail id", noAddress.body.toString());
			Res noPreview = new Res();
			// The system user cannot build the preview, so no mail is sent.
			UTIL.mailReport(ServiceDeskUtil.getInstance().getSystemUser(), APIReports.req("moduleID", "4", "file_type", "CSV", "to", "boss@localhost").request(), noPreview.response(), true);
			assertEquals("Unable to generate preview", noPreview.body.toString());
			// File protection stays on only inside the inner try, whose finally turns it off again
			// and restores the password.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION", "REPORT_SETTINGS", "true");
			try {
				Res typo = new Res();
				// One good and one malformed address: the good one still gets a mail, making two
				// received in all, yet the call must not report success.
				UTIL.mailReport(admin, APIReports.req("moduleID", "4", "file_type", "CSV", "to", "boss@localhost,boss@@localhost", "reportTitle", "Nearly done").request(), typo.response(), true);
				assertTrue(mail.waitForIncomingEmail(20000, 2));
				assertFalse("success".equals(typo.body.toString()), "one recipient got no mail");
				// With protection on and an empty password, nothing is sent and the body is not
				// "success".
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION_PASSWORD", "REPORT_SETTINGS", "");
				Res noPassword = new Res();
				UTIL.mailReport(admin, APIReports.req("moduleID", "4", "file_type", "CSV", "to", "boss@localhost").request(), noPassword.response(), true);
				assertFalse("success".equals(noPassword.body.toString()), "no password, no mail");
			} finally {
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION", "REPORT_SETTINGS", "false");
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION_PASSWORD", "REPORT_SETTINGS", "reports");
			}
		} finally {
			mail.stop();
		}

		// The saved tabular report's id becomes the source of the widget.
		Long report = APIReports.save("Widget source", "Tabular Reports", "{\"display_columns\":[\"title\"]}");
		Res added = new Res();
		UTIL.addWidget(APIReports.req("report_id", report.toString(), "widget_name", "Tasks").request(), added.response());
		// The reply has the form "success:<id>", so dropping the 8 characters of "success:" leaves
		// the new widget id.
		assertTrue(added.body.toString().matches("success:\\d+"), added.body.toString());
		String widgetId = added.body.toString().substring(8);
		Res edited = new Res();
		UTIL.editWidget(APIReports.req("widget_id", widgetId, "widget_name", "Renamed").request(), edited.response());
		assertEquals("success", edited.body.toString());
		Res unknown = new Res();
		// An unknown id is answered with a message that names it, not with an exception.
		UTIL.editWidget(APIReports.req("widget_id", "987654", "widget_name", "x").request(), unknown.response());
		assertEquals("Widget 987654 does not exist", unknown.body.toString());

		// Logins are on for the admin, off for the system user, and a null user gives false rather
		// than an error.
		assertTrue(UTIL.isUserLoginEnabled(admin));
		assertFalse(UTIL.isUserLoginEnabled(ServiceDeskUtil.getInstance().getSystemUser()));
		assertFalse(UTIL.isUserLoginEnabled(null));
	}
}
