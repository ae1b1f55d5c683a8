/*
 * Starts, schedules and reports the portal's data uploads through two singletons. The framework
 * handler owns the scheduled tasks and knows the current portal. DataSyncer keeps the upload
 * status and the sync parameters. The regular upload is one named task per portal, which is
 * resumed or suspended. Instant and initial uploads go to a second task name that is scheduled for
 * the current moment. The daily instant-upload tally is a pair of sync parameters, a date and a
 * count: getInstantSyncCount reads the pair and doInstantSync writes it.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Starts and schedules the uploads of the portal. Every upload runs as a ZRScheduleDataUploader
 * task of the task scheduler: the regular schedule, and once for an initial or instant upload.
 * The upload state is DataSyncer's.
 */
public class SyncOperations {

	/**
	 * Created lazily by getInstance under the class lock; if the constructor throws, the field
	 * stays null and the next call tries again.
	 */
	private static SyncOperations syncOperations = null;
	private ZRMEFrameWorkHandler zrHandler = null;
	private DataSyncer dataSyncer = null;

	/**
	 * Both collaborators are fetched once here and kept for the life of the singleton, so every
	 * method works on the same handler and DataSyncer.
	 */
	private SyncOperations() throws Exception {
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		dataSyncer = DataSyncer.getInstance();
	}

	public static synchronized SyncOperations getInstance() throws Exception {
		if (syncOperations == null) {
			syncOperations = new SyncOperations();
		}
		return syncOperations;
	}

	/**
	 * The name of the portal's regular upload schedule.
	 */
	public static String getTaskName(Long helpdeskId) {
		return "ZRScheduleDataUploader_" + helpdeskId;
	}

	public String getUploadStatus() {
		return dataSyncer.getUploadStatus();
	}

	public String getOnGoingUploadType() {
		return dataSyncer.getUploadType();
	}

	public String getLastSyncStatus() {
		return dataSyncer.getSyncParam("LastSyncStatus");
	}

	public String getLastSyncStatusMessage() {
		return dataSyncer.getSyncParam("LastSyncMessage");
	}

	public HashMap getDynamicValues() throws Exception {
		return dataSyncer.getDynamicValues();
	}

	/**
	 * When the regular upload runs next; null when it is not scheduled.
	 */
	public String getNextUploadTime() throws Exception {
		return zrHandler.getNextScheduleTime(getTaskName(zrHandler.getCurrentHelpdeskID()));
	}

	/**
	 * Schedules the regular upload ("At" a time of day, "Repeat" every time hours); a null time
	 * or another type stops it.
	 */
	public void scheduleTheUpload(String typeOfSchedule, String scheduleTime) throws Exception {
		Long helpdeskId = zrHandler.getCurrentHelpdeskID();
		// A null type equals neither word, so it suspends. The match ignores case, so "at" or
		// "REPEAT" also resumes the task.
		if (scheduleTime == null || !("At".equalsIgnoreCase(typeOfSchedule) || "Repeat".equalsIgnoreCase(typeOfSchedule))) {
			zrHandler.suspendTask(getTaskName(helpdeskId));
		} else {
			zrHandler.resumeTask(getTaskName(helpdeskId), typeOfSchedule, helpdeskId, scheduleTime);
		}
	}

	/**
	 * At boot: schedules again the regular upload of every portal whose stored schedule
	 * (EveryDay) is At@H:mm or Repeat:hours, with the portal on the thread.
	 */
	public static void scheduleSavedUploads() throws Exception {
		// The criteria selects only on the parameter name, so the EveryDay rows of all portals
		// come back in one read.
		Iterator<Row> rows = DataAccess.get("ZReportsConfiguration", new Criteria(Column.getColumn("ZReportsConfiguration", "PARAMETER"), "EveryDay", QueryConstants.EQUAL)).getRows("ZReportsConfiguration");
		while (rows.hasNext()) {
			Row row = rows.next();
			// The limit of 2 splits at the first @ or colon only: "At@9:30" gives At and 9:30, and
			// "Repeat:6" gives Repeat and 6. A value with neither character yields one element and
			// is skipped.
			String[] schedule = row.getString("PARAMVALUE").split("[@:]", 2);
			if (schedule.length == 2) {
				// scheduleTheUpload takes its portal from the handler rather than a parameter, so
				// the row's portal is put on the thread before each call.
				MDHThreadLocal.setHelpdeskId(row.getLong("HELPDESKID"));
				getInstance().scheduleTheUpload(schedule[0], schedule[1]);
			}
		}
		// Cleared after the loop so the booting thread does not keep the last portal it set.
		MDHThreadLocal.setHelpdeskId(null);
	}

	/**
	 * The instant uploads made today.
	 */
	public int getInstantSyncCount() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String count = dataSyncer.getSyncParam("InstantSyncCount");
		// A count stored on another day counts as 0. For example, InstantSyncDate of yesterday
		// with InstantSyncCount 3 gives 0 today, and a missing count also gives 0.
		return count != null && today.equals(dataSyncer.getSyncParam("InstantSyncDate")) ? Integer.parseInt(count) : 0;
	}

	/**
	 * True once no instant upload is allowed today: INSTANT_SYNC_LIMIT of the integration's
	 * properties have run.
	 */
	public boolean isInstantSyncCountLimitReached() throws Exception {
		String limit = ZRConfigurator.getInstance().getPropertyValue("INSTANT_SYNC_LIMIT");
		// Without the property the limit is 3: after three instant uploads today the count is 3, 3
		// >= 3, and the result is true.
		return getInstantSyncCount() >= (limit == null ? 3 : Integer.parseInt(limit));
	}

	/**
	 * Counts an instant upload and starts a regular upload now.
	 */
	public void doInstantSync() throws Exception {
		// The limit is not checked here. Because the count starts from getInstantSyncCount, the
		// first instant upload of a new day stores 1 whatever the old count was.
		int count = getInstantSyncCount() + 1;
		// The date is rewritten together with the count so that the stored pair always describes
		// the same day.
		dataSyncer.setSyncParam("InstantSyncDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		dataSyncer.setSyncParam("InstantSyncCount", String.valueOf(count));
		startUpload("Regular", -1);
	}

	/**
	 * Starts an initial upload now, of the data from fromDate (-1 for all).
	 */
	public void doInitialSync(long fromDate) throws Exception {
		startUpload("Initial", fromDate);
	}

	private void startUpload(String uploadType, long fromDate) throws Exception {
		Long helpdeskId = zrHandler.getCurrentHelpdeskID();
		HashMap userObject = new HashMap();
		userObject.put("Current_Helpdesk", helpdeskId);
		userObject.put("UploadType", uploadType);
		// With -1 the FromDate key is left out of the user object entirely.
		if (fromDate != -1) {
			userObject.put("FromDate", fromDate);
		}
		// This name differs from getTaskName's, so scheduling a one-off upload leaves the regular
		// schedule as it is.
		String taskName = "ZRInstantUpload_" + helpdeskId;
		// Scheduled to start at the current time; ZRScheduleDataUploader gets the portal, the
		// upload type and any start date only through the user object.
		zrHandler.getWorkEngine(taskName).scheduleTask(taskName, ZRScheduleDataUploader.class.getName(), userObject, null, System.currentTimeMillis(), 0);
	}
}
