/*
 * Manages Report_Schedule rows and runs them. handleSchedule routes the page modes. A save checks
 * the form, writes the row and registers a scheduler task named after SCHEDULE_ID; a delete
 * removes both the row and the task. registerSchedules re-registers every row at boot. When a task
 * fires, executeTask reloads the row by the schedule_id placed in the task's user object, builds
 * the report and mails it, then stamps LAST_RUN. That stamp decides whether a run-once schedule is
 * registered again at boot.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report schedules (Report_Schedule): the user's schedules, their page, saving one (which
 * registers it with the task scheduler) and removing one. As a Task it is the scheduled run: it
 * fills the saved report without a request, in the schedule's file type, and mails it.
 */
public class ReportRequestScheduler implements Task {
	private static final Logger logger = Logger.getLogger(ReportRequestScheduler.class.getName());
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The allowed SCHEDULE_TYPE values mapped to their repeat period in milliseconds; 0 marks a
	 * schedule that runs once.
	 */
	private static final HashMap<String, Long> PERIODS = new HashMap<String, Long>();
	static {
		PERIODS.put("once", 0L);
		PERIODS.put("daily", DAY);
		PERIODS.put("weekly", 7 * DAY);
	}
	/**
	 * Kept in upper case; the form's value is upper-cased before it is compared.
	 */
	private static final java.util.List<String> FILE_TYPES = Arrays.asList("PDF", "XLS", "XLSX", "CSV", "HTML");

	/**
	 * Modes: none (the schedule home: the user's schedules), "new" and "edit" (the schedule page
	 * with the reports to choose from and, for edit, the schedule instanceId), "save" (saves and
	 * registers the schedule, then the home; a wrong field shows the page again with error) and
	 * "delete" (removes the schedule and writes "success"; null is returned as the response is
	 * written).
	 */
	public String handleSchedule(String mode, String forward, Long userId, Long instanceId, HttpServletRequest req, HttpServletResponse res, ReportSchedulerForm form) throws Exception {
		// Both modes show the same page; edit adds the stored row only when instanceId is given.
		if ("new".equals(mode) || "edit".equals(mode)) {
			showSchedulePage(userId, instanceId, req);
			return "schedule_report";
		} else if ("save".equals(mode)) {
			try {
				Long scheduleId = saveSchedule(userId, instanceId, form);
				// After a save the code falls through to the home listing below, with the new or
				// changed id set as schedule_id.
				req.setAttribute("schedule_id", scheduleId);
			} catch (IllegalArgumentException e) {
				req.setAttribute("error", e.getMessage());
				showSchedulePage(userId, instanceId, req);
				return "schedule_report";
			}
		} else if ("delete".equals(mode) && instanceId != null) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Report_Schedule", "SCHEDULE_ID"), instanceId, QueryConstants.EQUAL));
			// The task name is built the same way as in register, so the run of the deleted
			// schedule is removed too.
			Scheduler.getInstance().removeTask(taskName(instanceId));
			PrintWriter pout = res.getWriter();
			pout.print("success");
			pout.close();
			// null tells the caller the response is already written and there is no page to
			// forward to.
			return null;
		}
		req.setAttribute("schedules", getSchedules(userId));
		return forward;
	}

	private void showSchedulePage(Long userId, Long instanceId, HttpServletRequest req) throws Exception {
		req.setAttribute("reports", ReportDataUtil.getInstance().getReportFolderDetails(null, null, userId));
		if (instanceId != null) {
			req.setAttribute("schedule", getScheduleRow(instanceId));
		}
	}

	private static Row getScheduleRow(Long scheduleId) throws Exception {
		return DataAccessUtil.getInstance().get("Report_Schedule", new Criteria(Column.getColumn("Report_Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("Report_Schedule");
	}

	/** The user's schedules, oldest first, each a map of its columns and the report's name. */
	private ArrayList getSchedules(Long userId) throws Exception {
		ArrayList schedules = new ArrayList();
		DataObject dObj = DataAccessUtil.getInstance().get("Report_Schedule", new Criteria(Column.getColumn("Report_Schedule", "USERID"), userId, QueryConstants.EQUAL));
		Iterator it = dObj.getRows("Report_Schedule");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// LinkedHashMap keeps the row's column order for the page.
			HashMap<String, Object> schedule = new LinkedHashMap<String, Object>();
			for (String column : row.getColumns()) {
				schedule.put(column, row.get(column));
			}
			// One lookup per schedule; a report that no longer exists gives a null REPORTNAME
			// instead of dropping the schedule.
			Row report = DataAccessUtil.getInstance().get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), row.get("REPORTID"), QueryConstants.EQUAL)).getFirstRow("CustomReport_Details");
			schedule.put("REPORTNAME", report == null ? null : report.get("REPORTNAME"));
			// The next run time comes from the scheduler by task name, not from the row.
			schedule.put("NEXT_RUN", Scheduler.getInstance().getNextRunTime(taskName((Long) row.get("SCHEDULE_ID"))));
			schedules.add(schedule);
		}
		// Rows come back in storage order, so they are sorted by SCHEDULE_ID ascending.
		schedules.sort((a, b) -> ((Long) ((HashMap) a).get("SCHEDULE_ID")).compareTo((Long) ((HashMap) b).get("SCHEDULE_ID")));
		return schedules;
	}

	/**
	 * Adds (or, for the instance, changes) the schedule of the form and registers it. A report the
	 * user does not see, an unknown schedule or file type, a start time not in yyyy-MM-dd HH:mm
	 * or no recipient is refused with IllegalArgumentException.
	 */
	private Long saveSchedule(Long userId, Long instanceId, ReportSchedulerForm form) throws Exception {
		Long reportId = form.getReportId();
		boolean visible = false;
		for (Object report : ReportDataUtil.getInstance().getReportFolderDetails(null, null, userId)) {
			// A report counts as visible only if its id is among the reports listed for this user;
			// |= keeps a match once found.
			visible |= ((HashMap) report).get("REPORTID").equals(reportId);
		}
		if (!visible) {
			throw new IllegalArgumentException("Choose a report to schedule");
		}
		if (!PERIODS.containsKey(form.getScheduleType())) {
			throw new IllegalArgumentException("Unknown schedule " + form.getScheduleType());
		}
		// A missing file type means PDF, and case is ignored: "xlsx" is stored as XLSX.
		String fileType = form.getFileType() == null ? "PDF" : form.getFileType().toUpperCase();
		if (!FILE_TYPES.contains(fileType)) {
			throw new IllegalArgumentException("Unknown file type " + form.getFileType());
		}
		if (form.getToAddress() == null || form.getToAddress().trim().isEmpty()) {
			throw new IllegalArgumentException("Give the mail addresses to send the report to");
		}
		long startTime;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Row user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUser");
			String zone = user == null ? null : (String) user.get("TIMEZONE");
			// The start time is read in the user's TIMEZONE, or in the server's zone when the user
			// has none.
			format.setTimeZone(zone == null || zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
			// Non-lenient parsing refuses out-of-range fields such as minute 60 instead of rolling
			// them over; a null start time becomes "null" and is refused too.
			format.setLenient(false);
			startTime = format.parse(String.valueOf(form.getStartTime()).trim()).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("The start time is not in the form yyyy-MM-dd HH:mm");
		}
		DataObject dObj;
		Row row;
		// Editing loads the stored row, so USERID keeps its first owner; only a new row gets the
		// current user.
		if (instanceId != null) {
			dObj = DataAccessUtil.getInstance().get("Report_Schedule", new Criteria(Column.getColumn("Report_Schedule", "SCHEDULE_ID"), instanceId, QueryConstants.EQUAL));
			row = dObj.getFirstRow("Report_Schedule");
		} else {
			dObj = DataAccessUtil.getInstance().constructDataObject();
			row = new Row("Report_Schedule");
			row.set("USERID", userId);
		}
		row.set("REPORTID", reportId);
		row.set("SCHEDULE_TYPE", form.getScheduleType());
		row.set("START_TIME", startTime);
		row.set("FILE_TYPE", fileType);
		row.set("TO_ADDRESS", form.getToAddress().trim());
		row.set("SUBJECT", form.getSubject());
		row.set("MESSAGE", form.getMessage());
		if (instanceId != null) {
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		} else {
			dObj.addRow(row);
			DataAccessUtil.getInstance().add(dObj);
		}
		// Registration and the returned id both read the row after it is saved, under the task
		// name of its SCHEDULE_ID.
		register(row, (Long) row.get("START_TIME"));
		return (Long) row.get("SCHEDULE_ID");
	}

	/**
	 * For schedule 42 the name is "ReportSchedule_42"; delete, the listing and register all find
	 * the task by this name.
	 */
	private static String taskName(Long scheduleId) {
		return "ReportSchedule_" + scheduleId;
	}

	/**
	 * At boot: registers every saved schedule again, a repeating one first at its next due time
	 * after now; a run-once schedule that has run since its start time is not registered again.
	 */
	public static void registerSchedules() throws Exception {
		long now = System.currentTimeMillis();
		Iterator it = DataAccessUtil.getInstance().get("Report_Schedule", null).getRows("Report_Schedule");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			long start = (Long) row.get("START_TIME");
			// Daily: start T, now T + 2.5 days gives 2.5 / 1 = 2 whole periods, plus 1 is 3, so
			// the first run is T + 3 days, always after now.
			long period = PERIODS.get(row.get("SCHEDULE_TYPE"));
			Long lastRun = (Long) row.get("LAST_RUN");
			if (period > 0) {
				register(row, start > now ? start : start + ((now - start) / period + 1) * period);
			} else if (lastRun == null || lastRun < start) {
				register(row, start);
			}
		}
	}

	private static void register(Row schedule, long firstRun) {
		// The user object carries only the id; executeTask reads everything else from the row when
		// it fires, so edits made later are used.
		HashMap<String, Object> userObject = new HashMap<String, Object>();
		userObject.put("schedule_id", schedule.get("SCHEDULE_ID"));
		Scheduler.getInstance().scheduleTask(taskName((Long) schedule.get("SCHEDULE_ID")), ReportRequestScheduler.class.getName(), userObject, null,
				firstRun, PERIODS.get(schedule.get("SCHEDULE_TYPE")));
	}

	/**
	 * The scheduled run of the schedule (schedule_id of the user object): the report is filled
	 * for the schedule's owner and mailed to its addresses as an attachment of its file type;
	 * with file protection, each address gets a zip with its user's password (the common one for
	 * an address without a login).
	 */
	public void executeTask(TaskContext taskContext) {
		// The id set by register, under the same key.
		Long scheduleId = (Long) ((HashMap) taskContext.getUserObject()).get("schedule_id");
		ReportUtil reportUtil = ReportUtil.getInstance();
		try {
			Row schedule = getScheduleRow(scheduleId);
			// A schedule deleted after registration only logs; nothing is mailed and nothing is
			// written.
			if (schedule == null) {
				logger.log(Level.INFO, "Report :: Schedule {0} no longer exists", scheduleId);
				return;
			}
			Long userId = (Long) schedule.get("USERID");
			String fileType = (String) schedule.get("FILE_TYPE");
			// the run keeps its designer state under the negative schedule id, apart from the user's own
			CoreReportDesigner crd = new CoreReportDesigner(userId, (-scheduleId) + "_");
			try {
				// Loads the saved report definition in the owner's locale, so titles follow the
				// owner and not the recipients.
				crd.editReport((Long) schedule.get("REPORTID"), ResourcesUtil.getInstance().getLocale(userId));
				Properties prop = new Properties();
				// report_type picks the output format of the generated file, which is the
				// schedule's FILE_TYPE.
				prop.setProperty("report_type", fileType);
				ByteArrayOutputStream report = crd.generateTabularReportPreview(prop);
				String title = crd.getReportTitle();
				// A schedule without a subject uses the report title, and one without a message
				// sends an empty text.
				String subject = schedule.get("SUBJECT") == null ? title : (String) schedule.get("SUBJECT");
				String message = schedule.get("MESSAGE") == null ? "" : (String) schedule.get("MESSAGE");
				String to = (String) schedule.get("TO_ADDRESS");
				if ("true".equals(reportUtil.isFileProtectionRequired())) {
					// With protection each address is mailed on its own, since each may get a
					// different password.
					for (String address : to.split(",")) {
						Long recipient = ServiceDeskUtil.getInstance().getUserIdForMail(address.trim());
						// Only an address that maps to a user with a login gets that user's
						// password; otherwise null is passed, which asks for the common one.
						String password = reportUtil.getPasswordForUserId(recipient != null && ServiceDeskUtil.getInstance().hasLogin(recipient) != null ? recipient : null);
						if (password == null) {
							logger.log(Level.INFO, "Report :: No password to protect the report for {0}", address);
							// An address with no password is skipped, and the other addresses are
							// still mailed.
							continue;
						}
						reportUtil.sendMailNotification(address.trim(), subject, message, "text/plain", new ArrayList<String>(Arrays.asList(title)),
								new ArrayList<ByteArrayOutputStream>(Arrays.asList(reportUtil.zipTheStream(report, password, fileType))), "zip");
					}
				} else {
					// Without protection one mail goes to the whole address list, with an
					// extension taken from the lowercased file type.
					reportUtil.sendMailNotification(to, subject, message, "text/plain", new ArrayList<String>(Arrays.asList(title)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(report)), fileType.toLowerCase());
				}
			} finally {
				// Runs even when building or mailing fails, so the designer state kept under the
				// negative id never outlives the run.
				reportUtil.clearUserProperties(-scheduleId);
			}
			// The row is read again and LAST_RUN is set only after mailing succeeded; a failed run
			// leaves it unchanged, so a run-once schedule stays due at the next boot.
			DataObject dObj = DataAccessUtil.getInstance().get("Report_Schedule", new Criteria(Column.getColumn("Report_Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			Row row = dObj.getFirstRow("Report_Schedule");
			row.set("LAST_RUN", System.currentTimeMillis());
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
			logger.log(Level.INFO, "Report :: Scheduled report {0} mailed to {1}", new Object[] { schedule.get("REPORTID"), schedule.get("TO_ADDRESS") });
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Report :: Scheduled report " + scheduleId + " failed", e);
		}
	}

	public void stopTask() {
		// Only logs; a run already under way goes on to its mail.
		logger.log(Level.INFO, "Report :: A scheduled report run was asked to stop; it ends with its mail");
	}
}
