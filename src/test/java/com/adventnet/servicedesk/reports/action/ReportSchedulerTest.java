/*
 * Saves a CI history report, schedules it through /ReportSchedule.do and waits for the scheduled
 * run to mail it to GreenMail. A daily schedule has its stored start moved and the scheduler
 * restarted to check that the next run is worked out from the stored time. A schedule owned by the
 * administrator is refused to the technician. The tests share the booted application and one mail
 * server, so the schedules and mails of one test are still there in the next.
 */
package com.adventnet.servicedesk.reports.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.test.TestData;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Report schedules over /ReportSchedule.do; the scheduled run mails to a local SMTP server (GreenMail, port 3025 of the settings). */
class ReportSchedulerTest {
	/**
	 * One server for the whole class, started once and stopped after all tests; the messages it
	 * receives accumulate across tests.
	 */
	private static final GreenMail mail = new GreenMail(ServerSetupTest.SMTP);

	@BeforeAll
	static void smtp() {
		mail.start();
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	@Test
	void savedScheduleRunsAndMailsTheReport() throws Exception {
		// Runs the report first so that save_report_as saves that run.
		CIHistoryReportHandlerTest.runReport();
		String saved = ReportRun.get("technician", "/CIHistoryReport.do", "module", "save_report_as", "reportName", "Scheduled CI changes", "folderId", "1", "ispublic", "false").res.body.toString();
		String reportId = saved.substring(8);
		// One minute in the past, so a "once" schedule is due at once and its mail can arrive
		// within the wait below.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(System.currentTimeMillis() - 60000);

		// An unknown schedule type is rejected, and its name appears in the error attribute.
		ReportRun bad = ReportRun.get("technician", "/ReportSchedule.do", "mode", "save", "reportId", reportId, "scheduleType", "hourly", "startTime", start, "fileType", "CSV", "toAddress", "boss@localhost");
		assertEquals("Unknown schedule hourly", bad.attr("error"));

		ReportRun run = ReportRun.get("technician", "/ReportSchedule.do", "mode", "save", "reportId", reportId, "scheduleType", "once", "startTime", start,
				"fileType", "CSV", "toAddress", "boss@localhost", "subject", "CI changes");
		assertEquals("/jsp/reports/ReportPage.jsp", run.req.forwardedTo);
		List schedules = (List) run.attr("schedules");
		// Earlier tests' schedules stay in the shared database, so the newest one is the last of
		// the list.
		assertEquals("Scheduled CI changes", ((Map) schedules.get(schedules.size() - 1)).get("REPORTNAME"));

		assertTrue(mail.waitForIncomingEmail(20000, 1));
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("CI changes", message.getSubject());
		MimeMultipart parts = (MimeMultipart) message.getContent();
		// The report arrives as the second body part, a CSV attachment named after the report
		// type.
		assertEquals("CI History Report.csv", parts.getBodyPart(1).getFileName());
		String csv = GreenMailUtil.getBody(parts.getBodyPart(1));
		assertTrue(csv.contains("mail-server-01") && csv.contains("32 GB") && !csv.contains("core-switch"), csv);

		// the home lists the schedule; GettingStarted shows the folders instead
		Long scheduleId = (Long) run.attr("schedule_id");
		ReportRun home = ReportRun.get("technician", "/ReportSchedule.do", "GettingStarted", "true");
		assertTrue(((Map) home.attr("folder_names")).containsValue("General Reports"));
		// without the report permissions the schedule is not reached; its owner deletes it
		assertTrue(ReportRun.get("requester", "/ReportSchedule.do", "instance_id", scheduleId.toString()).req.forwardedTo.startsWith("/jsp/AuthError.jsp"));
		assertEquals("success", ReportRun.get("technician", "/ReportSchedule.do", "mode", "delete", "instance_id", scheduleId.toString()).res.body.toString());
	}

	@Test
	void dailyScheduleRunsAgainAfterARestart() throws Exception {
		CIHistoryReportHandlerTest.runReport();
		String reportId = ReportRun.get("technician", "/CIHistoryReport.do", "module", "save_report_as", "reportName", "Daily CI", "folderId", "1", "ispublic", "false").res.body.toString().substring(8);
		// The far-future start keeps this schedule from running before its row is changed below.
		Long scheduleId = (Long) ReportRun.get("technician", "/ReportSchedule.do", "mode", "save", "reportId", reportId, "scheduleType", "daily", "startTime", "2099-01-01 08:00",
				"fileType", "CSV", "toAddress", "boss@localhost", "subject", "Daily CI").attr("schedule_id");
		// while the server was down the first run passed a day ago; the next is due in five seconds
		DataObject dObj = DataAccess.get("Report_Schedule", new Criteria(Column.getColumn("Report_Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Row row = dObj.getFirstRow("Report_Schedule");
		// Start = now minus one day plus 5 s; one day later, at now + 5 s, is the next run, the
		// value checked after the restart.
		row.set("START_TIME", System.currentTimeMillis() - 24 * 3600000L + 5000);
		dObj.updateRow(row);
		DataAccess.update(dObj);
		// Counted before the restart because mails from the other test remain on the server; the
		// new mail is the one at this index.
		int mailed = mail.getReceivedMessages().length;
		TestData.restart("ReportSchedule_" + scheduleId);

		List schedules = (List) ReportRun.get("technician", "/ReportSchedule.do").attr("schedules");
		// NEXT_RUN is an absolute time in milliseconds; subtracting now gives the wait, which must
		// lie within the five seconds set above.
		long next = (Long) ((Map) schedules.get(schedules.size() - 1)).get("NEXT_RUN") - System.currentTimeMillis();
		assertTrue(next > 0 && next <= 5000, "next run in " + next);
		assertTrue(mail.waitForIncomingEmail(20000, mailed + 1));
		assertEquals("Daily CI", mail.getReceivedMessages()[mailed].getSubject());
	}

	@Test
	void scheduleOfAnotherUserIsRefused() throws Exception {
		ReportRun.get("administrator", "/CIHistoryReport.do", "module", "CIHistoryPage");
		// No criteria are given, so the administrator's report is run unfiltered before it is
		// saved.
		ReportRun.get("administrator", "/CIHistoryReport.do", "module", "show_report_page");
		String reportId = ReportRun.get("administrator", "/CIHistoryReport.do", "module", "save_report_as", "reportName", "Admin CI", "folderId", "1", "ispublic", "false").res.body.toString().substring(8);
		ReportRun saved = ReportRun.get("administrator", "/ReportSchedule.do", "mode", "save", "reportId", reportId, "scheduleType", "weekly", "startTime", "2099-01-01 08:00",
				"fileType", "PDF", "toAddress", "admin@localhost");
		String scheduleId = saved.attr("schedule_id").toString();
		// The technician asks to edit a schedule that belongs to the administrator.
		ReportRun refused = ReportRun.get("technician", "/ReportSchedule.do", "mode", "edit", "instance_id", scheduleId);
		assertTrue(refused.req.forwardedTo.startsWith("/jsp/AuthError.jsp"));
		assertEquals(null, refused.attr("schedule"));
		ReportRun edit = ReportRun.get("administrator", "/ReportSchedule.do", "mode", "edit", "instance_id", scheduleId);
		// The edit step exposes the schedule as a Row, whose FILE_TYPE is the PDF chosen when it
		// was saved.
		assertEquals("PDF", ((com.adventnet.persistence.Row) edit.attr("schedule")).get("FILE_TYPE"));
	}
}
