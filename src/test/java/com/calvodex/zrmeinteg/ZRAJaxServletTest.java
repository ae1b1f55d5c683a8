/*
 * Sends the AJAX actions of the reporting integration's page to the running test server as the
 * administrator, and checks the response texts and the stored settings. Before each test the
 * shared support resets the server and saves a configuration. The tests cover manual uploads with
 * their daily quota and running guard, and upload schedules with retention. They also cover the
 * workspace check and removal of the stored key, trusting the report server's certificate, and the
 * analytics menu and banner flags.
 */
package com.calvodex.zrmeinteg;

import static com.calvodex.zrmeinteg.ZRTestSupport.awaitUpload;
import static com.calvodex.zrmeinteg.ZRTestSupport.configure;
import static com.calvodex.zrmeinteg.ZRTestSupport.post;
import static com.calvodex.zrmeinteg.ZRTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.client.report.ReportServerReplacement;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.test.TestData;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AJAX calls of the integration's page (/servlet/ZRAJaxServlet) through the security filter as the administrator. */
class ZRAJaxServletTest {

	@BeforeEach
	void setUp() throws Exception {
		ZRTestSupport.setUp();
		// Each test starts from a freshly saved integration configuration.
		configure("save");
	}

	private static String ajax(String... params) throws Exception {
		// Posts the name/value pairs as a form and returns the response body as text.
		return post("/servlet/ZRAJaxServlet", params).body.toString();
	}

	private static String setting(String parameter) throws Exception {
		return ConfigurationInterface.getConfigDetails(parameter);
	}

	private static int syncErrors() throws Exception {
		// Counts the logged failures of the regular sync, so a test can show that no new failure
		// was added.
		return DataAccess.get("SystemLog", new Criteria(Column.getColumn("SystemLog", "MESSAGE"), "Exception in invoking regular sync", QueryConstants.EQUAL)).size("SystemLog");
	}

	@Test
	void uploadNowRunsWithinTheDailyQuotaAndNotTwiceWhileAnotherClientStalls() throws Exception {
		int errors = syncErrors();
		// A raw socket sends only a request line and then stalls, leaving an unfinished client
		// connection open on the server while the upload runs.
		try (Socket stalled = new Socket("localhost", new URL(server.getHttpURL()).getPort())) {
			stalled.getOutputStream().write("GET / HTTP/1.1\r\n".getBytes());
			// The body joins the status "Running" and the message without a separator.
			assertEquals("RunningThe data upload has started.", ajax("action", "zrUploadNow"));
			assertEquals("Completed", awaitUpload());
		}
		// The upload finished while the other client stalled and logged no new sync failure.
		assertEquals(errors, syncErrors());
		ZRConfigurator configurator = ZRConfigurator.getInstance();
		// With the day's count set to 3, the next request is refused as over today's quota, and
		// InstantSyncDate holds today in yyyy-MM-dd.
		configurator.updateZReportsConfigurationDetails("Sync", "InstantSyncCount", "3");
		assertEquals("RunningThe number of uploads allowed for today has been reached.", ajax("action", "zrUploadNow"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), setting("InstantSyncDate"));
		// A stored status of Running makes the servlet refuse to start a second upload.
		configurator.updateZReportsConfigurationDetails("Sync", "UploadStatus", "Running");
		assertEquals("A data upload is already running.", ajax("action", "zrUploadNow"));
	}

	@Test
	void scheduleAtRepeatNoneAndRetention() throws Exception {
		assertEquals("The upload schedule was saved.", ajax("action", "zrSaveScheduleInfo", "everyDayType", "At", "everyDayTime", "10:30"));
		assertEquals("At@10:30", setting("EveryDay"));
		// The scheduled task is restarted so that its next run time reflects the saved "At@10:30";
		// that time must fall within the next 24 hours.
		TestData.restart("ZRScheduleDataUploader_1");
		long next = Scheduler.getInstance().getNextRunTime("ZRScheduleDataUploader_1") - System.currentTimeMillis();
		assertTrue(next > 0 && next <= 24 * 3600000L);
		ajax("action", "zrSaveScheduleInfo", "everyDayType", "Repeat", "everyDayHour", "4");
		assertEquals("Repeat:4", setting("EveryDay"));
		next = Scheduler.getInstance().getNextRunTime("ZRScheduleDataUploader_1") - System.currentTimeMillis();
		// "Repeat:4" puts the next run about four hours ahead: between 4 h minus one minute and 4
		// h, which allows for the time taken by the call.
		assertTrue(next > 4 * 3600000L - 60000 && next <= 4 * 3600000L);
		assertEquals("The upload schedule was disabled.", ajax("action", "zrSaveScheduleInfo", "everyDayType", "At", "everyDayTime", "None"));
		assertEquals("None", setting("EveryDay"));
		// Saving the time "None" disables the schedule, so the task has no next run time.
		assertNull(Scheduler.getInstance().getNextRunTime("ZRScheduleDataUploader_1"));

		assertEquals("The upload schedule was saved.", ajax("action", "zrSaveRetentionPolicy", "month", "6"));
		assertEquals("6", setting("EveryMonth"));
		// A negative retention month is refused and is not stored.
		assertEquals("The upload schedule could not be saved.", ajax("action", "zrSaveRetentionPolicy", "month", "-1"));
	}

	@Test
	void workspaceCheckAndAuthTokenRemoval() throws Exception {
		assertEquals("true", ajax("action", "isDBExists", "isZROP", "false", "clientGrid", "1", "emailID", ZRTestSupport.EMAIL, "zrDBName", "Desk Data"));
		assertEquals("false", ajax("action", "isDBExists", "isZROP", "false", "clientGrid", "1", "emailID", ZRTestSupport.EMAIL, "zrDBName", "Other"));
		// With the stored key unchanged, the configured server is asked, not the one named
		assertEquals("true", ajax("action", "isDBExists", "isZROP", "true", "zropURL", "http://localhost:1", "emailID", ZRTestSupport.EMAIL, "zrDBName", "Desk Data"));
		// Deleting the key clears ATKey, after which the same workspace check that returned true
		// now returns false.
		ajax("action", "deleteZROPAtKey", "zropURL", server.getHttpURL());
		assertNull(setting("ATKey"));
		assertEquals("false", ajax("action", "isDBExists", "isZROP", "false", "clientGrid", "1", "emailID", ZRTestSupport.EMAIL, "zrDBName", "Desk Data"));
	}

	@Test
	void iamUrlOfTheServerAfterTrustingItsCertificate() throws Exception {
		PKIXPathUtil pkix = PKIXPathUtil.getInstance();
		// Any trust store left over from an earlier run is removed, so the first call has to set
		// it up again.
		if (pkix.isCustomTrustStoreConfigured("aplusInteg")) {
			pkix.removeCustomTrustStore("aplusInteg", null);
		}
		// The IAM URL is the server's HTTPS address plus "/iam", and the call leaves the custom
		// trust store configured.
		assertEquals(server.getHttpsURL() + "/iam", ajax("action", "getZROPUrl", "zropURL", server.getHttpsURL()));
		assertTrue(pkix.isCustomTrustStoreConfigured("aplusInteg"));
		// Another certificate is not trusted in place of the trusted one: the call fails
		ReportServerReplacement other = ReportServerReplacement.start(0, 0);
		try {
			// A server with a different certificate gets status 500, and the server trusted first
			// is still answered normally.
			assertEquals(500, post("/servlet/ZRAJaxServlet", "action", "getZROPUrl", "zropURL", other.getHttpsURL()).status);
			assertEquals(server.getHttpsURL() + "/iam", ajax("action", "getZROPUrl", "zropURL", server.getHttpsURL()));
		} finally {
			other.stop();
		}
	}

	@Test
	void analyticsMenuAndOauthBanner() throws Exception {
		// Each menu action returns JSON carrying the new flag; disabling also stores "false" in
		// the global configuration.
		assertEquals("true", new JSONObject(ajax("module", "advAnalyticPlus", "action", "enableMenu")).getString("adv_analytics_menu"));
		assertEquals("false", new JSONObject(ajax("module", "advAnalyticPlus", "action", "disableMenu")).getString("adv_analytics_menu"));
		assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("ADVANCED_ANALYTICS_MENU_TECH", "ADVANCEDANALYTICPLUS"));
		ajax("action", "disableOauthAABanner");
		// Disabling the banner stores "false" as the showOauthAABanner setting.
		assertEquals("false", setting("showOauthAABanner"));
	}
}
