/*
 * Uploads the rows of the configured SQL queries from the service desk database to the analytics
 * workspace, and keeps the upload's state in the Sync parameters of the configuration.
 * startUploadData reads the query list, turns each query's result into JSON through readRows, and
 * imports it table by table through the ReportClient. The state goes to Running first and to
 * Completed only after every query is imported, so an exception midway leaves it at Running until
 * stopUploadActivities sets Failed. reInitiateSync forces an Initial upload, and getDynamicValues
 * reads the state back for display.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The upload of the service desk's data to the analytics workspace, and its state (the Sync
 * parameters of the configuration): UploadStatus (Running, Completed, Failed), UploadType
 * (Initial, Regular), LastSyncStatus and its message, LastUploadTime, RecordsUploaded. What is
 * uploaded are the queries of zreports/uploadtool/conf/database_sql_queries.xml, each into the
 * table it names.
 */
public class DataSyncer {

	/**
	 * The single instance, made lazily by getInstance.
	 */
	private static DataSyncer dataSyncer = null;
	private ZRMEFrameWorkHandler zrHandler = null;

	private DataSyncer() throws Exception {
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
	}

	/**
	 * The class lock makes simultaneous first calls build only one instance; if the constructor
	 * throws, the field stays null and the next call tries again.
	 */
	public static synchronized DataSyncer getInstance() throws Exception {
		if (dataSyncer == null) {
			dataSyncer = new DataSyncer();
		}
		return dataSyncer;
	}

	/**
	 * Both a missing parameter and a failed read give null, so callers treat both as unset.
	 */
	String getSyncParam(String param) {
		try {
			return ZRConfigurator.getZReportsConfigDetails(param);
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in reading the sync state " + param, e);
			return null;
		}
	}

	void setSyncParam(String param, String value) throws Exception {
		ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Sync", param, value);
	}

	/**
	 * Running, Completed or Failed; NotStarted before the first upload.
	 */
	public String getUploadStatus() {
		String status = getSyncParam("UploadStatus");
		return status == null ? "NotStarted" : status;
	}

	/**
	 * Initial or Regular: the type of the current or last upload.
	 */
	public String getUploadType() {
		return getSyncParam("UploadType");
	}

	public void updateSyncStatus(String status, String message) throws Exception {
		setSyncParam("LastSyncStatus", status);
		setSyncParam("LastSyncMessage", message);
	}

	/**
	 * Uploads the data: an Initial upload (user object UploadType) replaces each table's rows with
	 * those from the date FromDate (the configured one without it), a Regular upload adds new rows
	 * and updates the others by their key. With a retention of n months (EveryMonth) only the last
	 * n months are kept, replacing the rows at every upload.
	 */
	public void startUploadData(HashMap userObject) throws Exception {
		ZRConfigurator configurator = ZRConfigurator.getInstance();
		if (!configurator.getZRIntegrationStatus()) {
			throw new IntegrationException(IntegrationException.NOT_CONFIGURED);
		}
		// Regular applies when there is no user object or no UploadType in it; a non-String value
		// fails the cast.
		String uploadType = userObject != null && userObject.get("UploadType") != null ? (String) userObject.get("UploadType") : "Regular";
		setSyncParam("UploadType", uploadType);
		setSyncParam("UploadStatus", "Running");
		// FromDate from the map must be a Long; without it the configured value is used, and an
		// unset one becomes -1 through parseLong.
		long fromDate = userObject != null && userObject.get("FromDate") != null ? (Long) userObject.get("FromDate") : parseLong(ZRConfigurator.getZReportsConfigDetails("FromDate"));
		String retention = ZRConfigurator.getZReportsConfigDetails("EveryMonth");
		boolean replace = "Initial".equalsIgnoreCase(uploadType);
		// With EveryMonth 6 and no FromDate (-1), fromDate becomes now minus six months. Replace
		// is forced so every upload truncates the table, dropping rows older than the window. A
		// non-numeric EveryMonth throws here, after UploadStatus is already Running.
		if (retention != null && Integer.parseInt(retention) > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -Integer.parseInt(retention));
			fromDate = Math.max(fromDate, calendar.getTimeInMillis());
			replace = true;
		}
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		String emailID = ZRConfigurator.getZReportsConfigDetails("EmailID");
		String dbName = configurator.getZRDatabaseName();
		String timeZone = configurator.getToolProperty("TIMEZONE");
		Set ignoredTables = zrHandler.getIgnoreTableList();
		// The query file is found under the root directory's zreports folder.
		String path = zrHandler.getESMDir(zrHandler.getRootDir() + "zreports", File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_sql_queries.xml");
		NodeList queries = IntegCommonUtil.getInstance().getAsXMLDoc(path).getElementsByTagName("query");
		int uploaded = 0;
		for (int i = 0; i < queries.getLength(); i++) {
			Element query = (Element) queries.item(i);
			// Queries whose source is in the ignore set are skipped, so their tables are left as
			// they were.
			if (ignoredTables.contains(query.getAttribute("source"))) {
				continue;
			}
			// The time attribute is split on commas without trimming, so its names must match the
			// column labels exactly.
			JSONArray rows = readRows(query.getTextContent().trim(), fromDate, new HashSet<String>(Arrays.asList(query.getAttribute("time").split(","))), timeZone);
			// importData's result is added to the total. TRUNCATEADD replaces the table's rows,
			// while UPDATEADD matches rows on the query's key columns.
			uploaded += reportClient.importData(reportClient.getURI(emailID, dbName, query.getAttribute("table")), replace ? "TRUNCATEADD" : "UPDATEADD", rows,
					Map.of("ZOHO_MATCHING_COLUMNS", query.getAttribute("key")));
		}
		// Reached only when every query was imported without an exception.
		setSyncParam("LastUploadTime", String.valueOf(System.currentTimeMillis()));
		setSyncParam("RecordsUploaded", String.valueOf(uploaded));
		setSyncParam("UploadStatus", "Completed");
		updateSyncStatus("Success", null);
		ZRLogger.log(Level.INFO, "{0} rows uploaded to the analytics workspace", uploaded);
	}

	private static long parseLong(String value) {
		// -1 stands for an unset date, so every row whose date is compared against it as a lower
		// bound passes.
		return value == null ? -1 : Long.parseLong(value);
	}

	/**
	 * The rows of the query, each ? taking fromDate. The time columns (milliseconds) are written
	 * as yyyy-MM-dd HH:mm:ss in the upload's time zone.
	 */
	private JSONArray readRows(String sql, long fromDate, Set<String> timeColumns, String timeZone) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Without a configured TIMEZONE the JVM's default zone is used.
		format.setTimeZone(timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault());
		JSONArray rows = new JSONArray();
		try (Connection connection = zrHandler.getDBConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			// Every placeholder gets the same fromDate, so a query's ? marks may only stand for
			// that lower bound.
			for (int i = 1; i <= statement.getParameterMetaData().getParameterCount(); i++) {
				statement.setLong(i, fromDate);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				while (resultSet.next()) {
					JSONObject row = new JSONObject();
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						Object value = resultSet.getObject(i);
						// A time column's value must be a Number holding milliseconds, or the cast
						// throws. In UTC, 0 becomes 1970-01-01 00:00:00.
						if (value != null && timeColumns.contains(metaData.getColumnLabel(i))) {
							value = format.format(new Date(((Number) value).longValue()));
						}
						// JSONObject.NULL keeps the column in the row, since putting a Java null
						// into a JSONObject removes the key.
						row.put(metaData.getColumnLabel(i), value == null ? JSONObject.NULL : value);
					}
					rows.put(row);
				}
			}
		}
		return rows;
	}

	/**
	 * After the workspace was found gone: makes it again and uploads all the data into it.
	 */
	public void reInitiateSync(HashMap userObject) throws Exception {
		// The new workspace's ID is fetched before the upload, so that the import calls use it.
		ZRConfigurator.getInstance().refreshWorkspaceID();
		// A copy is changed, so the caller's map keeps its own UploadType.
		HashMap initial = userObject == null ? new HashMap() : new HashMap(userObject);
		initial.put("UploadType", "Initial");
		startUploadData(initial);
	}

	/**
	 * Marks the upload failed with userMessage, stops the upload schedule after a failed initial
	 * upload, mails the account's owner and sends errorMessage to the error log.
	 */
	public void stopUploadActivities(boolean isInitialDataUpload, String userMessage, String errorMessage) throws Exception {
		setSyncParam("UploadStatus", "Failed");
		updateSyncStatus("Failed", userMessage);
		// Only a failed initial upload suspends the task for the current help desk; after a failed
		// regular upload the schedule keeps running.
		if (isInitialDataUpload) {
			zrHandler.suspendTask(SyncOperations.getTaskName(zrHandler.getCurrentHelpdeskID()));
		}
		IntegCommonUtil commonUtil = IntegCommonUtil.getInstance();
		commonUtil.sendZRMailNotification(zrHandler.getResourceBuldleString("sdp.admin.zreports.upload.failed.subject"), userMessage);
		// The label tells the error log which kind of upload failed.
		commonUtil.sendErrorLogToZohoReports(isInitialDataUpload ? "InitialUpload" : "RegularUpload", errorMessage);
	}

	/**
	 * What the configuration page shows of the sync: upload status and type, the last upload's
	 * time, rows and result.
	 */
	public HashMap getDynamicValues() throws Exception {
		HashMap values = new HashMap();
		values.put("UploadStatus", getUploadStatus());
		values.put("UploadType", getUploadType());
		values.put("RecordsUploaded", getSyncParam("RecordsUploaded"));
		values.put("LastSyncStatus", getSyncParam("LastSyncStatus"));
		String lastUpload = getSyncParam("LastUploadTime");
		// LastUploadTime is stored as milliseconds and formatted only here for display.
		values.put("LastUploadTime", lastUpload == null ? null : IntegCommonUtil.getInstance().getLongDateToString(Long.parseLong(lastUpload), "yyyy-MM-dd HH:mm:ss"));
		return values;
	}
}
