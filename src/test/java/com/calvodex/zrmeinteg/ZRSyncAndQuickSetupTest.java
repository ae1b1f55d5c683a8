/*
 * These tests cover the integration's background and helper parts without going through the page.
 * The upload task is run directly, and the quick setup handler is driven with a fake request.
 * IntegCommonUtil and ReportClientWrapper are called one method at a time. The tests share
 * ZRTestSupport's replacement server, security filter and per-test configuration reset, and they
 * reuse ZRConfigurationDefActionTest.workspaceTables to read the resulting workspace. Any test
 * that changes a global setting restores it in a finally block, because the database and the
 * singletons outlive each test: the SMTP port, APLUS_URL, the proxy host and user rows.
 */
package com.calvodex.zrmeinteg;

import static com.calvodex.zrmeinteg.ZRTestSupport.EMAIL;
import static com.calvodex.zrmeinteg.ZRTestSupport.awaitUpload;
import static com.calvodex.zrmeinteg.ZRTestSupport.configure;
import static com.calvodex.zrmeinteg.ZRTestSupport.errorLogRows;
import static com.calvodex.zrmeinteg.ZRTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ReportServerReplacement;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.SyncInitiator;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import com.calvodex.zrmeinteg.sync.ZRScheduleDataUploader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scheduled upload, the quick setup and the common pieces, by their public calls. */
class ZRSyncAndQuickSetupTest {

	@BeforeEach
	void setUp() throws Exception {
		ZRTestSupport.setUp();
	}

	/**
	 * This builds the user object that ZRScheduleDataUploader reads. A scheduled run gets a
	 * TaskContext that carries the HelpDeskDetails data object but no helpdesk id. A one-off run
	 * names portal 1 through Current_Helpdesk and passes a null data object. executeTask is called
	 * here on the test's thread, and callers read the upload status right after it returns,
	 * without awaitUpload.
	 */
	private static void run(String uploadType, boolean scheduled) throws Exception {
		HashMap userObject = new HashMap();
		userObject.put("UploadType", uploadType);
		if (!scheduled) {
			userObject.put("Current_Helpdesk", 1L);
		}
		new ZRScheduleDataUploader().executeTask(new TaskContext(userObject, scheduled ? DataAccess.get("HelpDeskDetails", null) : null));
	}

	@Test
	void scheduledUploadRemakesAWorkspaceThatIsGone() throws Exception {
		configure("save");
		String dbID = ConfigurationInterface.getInstance().getZRDataBaseID();
		run("Regular", true);
		assertEquals("Completed", DataSyncer.getInstance().getUploadStatus());
		ReportClient client = ReportClientWrapper.getInstance().getReportClient();
		// The workspace is deleted on the replacement server behind the integration's back. The
		// next Regular run must then switch to an Initial upload under a new database id and fill
		// the Changes table again.
		client.deleteDatabase(client.getURI(EMAIL), "Desk Data", null);
		run("Regular", true);
		assertEquals("Completed", DataSyncer.getInstance().getUploadStatus());
		assertEquals("Initial", DataSyncer.getInstance().getUploadType());
		assertNotEquals(dbID, ConfigurationInterface.getInstance().getZRDataBaseID());
		assertEquals(DataAccess.get("ChangeDetails", null).size("ChangeDetails"), ZRConfigurationDefActionTest.workspaceTables().get("Changes"));
	}

	@Test
	void failedInitialUploadStopsTheScheduleMailsTheOwnerAndLogsTheError() throws Exception {
		// GreenMail listens on a free SMTP port. The portal's SMTP_PORT is pointed at it and
		// restored in finally to the value read beforehand.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		String port = config.getGlobalConfigValue("SMTP_PORT", "OUTGOING_MAIL");
		try {
			config.addOrUpdateGlobalConfig("SMTP_PORT", "OUTGOING_MAIL", String.valueOf(mail.getSmtp().getPort()));
			configure("save");
			ZRConfigurator configurator = ZRConfigurator.getInstance();
			// This schedules the repeated upload under the task name ZRScheduleDataUploader_1,
			// whose next run time is checked after the failure.
			SyncOperations.getInstance().scheduleTheUpload("Repeat", "4");
			// A token the server will not accept is stored. resetReportClient drops the cached
			// client, so the next upload builds a new one from the stored values.
			configurator.updateZReportsConfigurationDetails("Config", "ATKey", "revoked");
			ReportClientWrapper.getInstance().resetReportClient();

			// The failed Initial upload must leave Failed status with the invalid-credentials
			// message, remove the next scheduled run, send one mail to the owner and log a row
			// whose Operation is InitialUpload.
			run("Initial", false);
			assertEquals("Failed", DataSyncer.getInstance().getUploadStatus());
			assertTrue(SyncOperations.getInstance().getLastSyncStatusMessage().startsWith("The Analytics Plus credentials are invalid."));
			assertNull(Scheduler.getInstance().getNextRunTime("ZRScheduleDataUploader_1"));
			// This waits up to 5000 ms for exactly one message to arrive.
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			assertEquals("The analytics data upload failed", message.getSubject());
			assertEquals(EMAIL, message.getAllRecipients()[0].toString());
			JSONArray errors = errorLogRows();
			// The newest error row is the last element of the exported array.
			assertEquals("InitialUpload", errors.getJSONObject(errors.length() - 1).getString("Operation"));
		} finally {
			mail.stop();
			config.addOrUpdateGlobalConfig("SMTP_PORT", "OUTGOING_MAIL", port);
		}
	}

	@Test
	void errorLogIsUploadedWithTheProgramsKey() throws Exception {
		// The row is written to the error-log account's table and read back with errorLogRows,
		// which uses the stored ZRLog_ATKey.
		IntegCommonUtil.getInstance().sendErrorLogToZohoReports("sync", "boom");
		JSONArray errors = errorLogRows();
		assertEquals("sync", errors.getJSONObject(errors.length() - 1).getString("Operation"));
		assertEquals("boom", errors.getJSONObject(errors.length() - 1).getString("Logs"));
	}

	@Test
	void quickSetupLogsInTrustsTheServerAndIntegrates() throws Exception {
		PKIXPathUtil pkix = PKIXPathUtil.getInstance();
		// An aplusInteg trust store left over from an earlier run is removed, so the first
		// initiate starts with no stored trust.
		if (pkix.isCustomTrustStoreConfigured("aplusInteg")) {
			pkix.removeCustomTrustStore("aplusInteg", null);
		}
		HttpServletRequest request = new Req("/ZRConfigurationDef.do").request();
		SyncInitiator initiator = SyncInitiator.getInstance();
		AplusQSUtil state = AplusQSUtil.getInstance();
		File stateFile = new File(SDDataManager.getInstance().getRootDir() + "zreports/aplus/aplusQuickSetup.json");
		// This second replacement server supplies a certificate that is not the main server's. The
		// first initiate trusts that certificate, so the login to the main server fails.
		ReportServerReplacement other = ReportServerReplacement.start(0, 0);
		try {
			// Trusting another server's certificate, the setup fails rather than trust this one in its place
			IntegCommonUtil.getInstance().createSSLCertificate(request, other.getHttpsURL());
			initiator.initiate(request);
			assertTrue(state.getString("APLUS_INTEG_MESSAGE").startsWith("The integration failed."));
			// Once the wrong trust store is gone, initiate logs in and stores trust for the main
			// server's certificate.
			pkix.removeCustomTrustStore("aplusInteg", null);
			initiator.initiate(request);
			assertTrue(state.getBoolean("IsLoginDone"));
			assertTrue(pkix.isCustomTrustStoreConfigured("aplusInteg"));
			// invokeIntegration makes an on-premises configuration (isZROP) and starts the upload.
			initiator.invokeIntegration(request);
			assertTrue(state.getBoolean("IsZRInitCalled"));
			assertTrue(ConfigurationInterface.getInstance().isZROP());
			assertEquals("Completed", awaitUpload());
			// The return value is ignored. The test checks the side effects instead: currentAction
			// becomes access, and the state file records IS_QS_SUCCESS as true.
			initiator.isIntegrationEnabled();
			assertEquals("access", state.getString("currentAction"));
			assertTrue(new String(Files.readAllBytes(stateFile.toPath())).contains("\"IS_QS_SUCCESS\": true"));
			initiator.removeIntegAttributes();
			assertFalse(state.isIsIntegInitiated());
			// An adminEmail attribute set on the state is carried into loginProps by the next
			// initiate.
			state.addAplusAttribute("adminEmail", "owner+qs@analytics.local");
			initiator.initiate(request);
			assertTrue(state.getString("loginProps").contains("adminEmail=owner+qs@analytics.local"));

			int closedPort;
			// The port is bound and then released, so nothing listens on it, and initiate reports
			// the server as not running.
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("APLUS_URL", "ZReports", "https://localhost:" + closedPort);
			initiator.initiate(request);
			assertTrue(state.getString("APLUS_INTEG_MESSAGE").contains("is not running"));
			// A server that goes away after the reachability check, before the login
			try (ServerSocket once = new ServerSocket(0)) {
				// The listener accepts one connection and then closes. The reachability check's
				// connection succeeds, and later connections to the port are refused. Exceptions
				// in this thread are swallowed.
				new Thread(() -> {
					try (Socket connection = once.accept()) {
						once.close();
					} catch (Exception e) {
					}
				}).start();
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("APLUS_URL", "ZReports", "https://localhost:" + once.getLocalPort());
				initiator.initiate(request);
				assertTrue(state.getString("APLUS_INTEG_MESSAGE").contains("is not running"));
			}
		} finally {
			other.stop();
			state.removeAplusAttribute("adminEmail");
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("APLUS_URL", "ZReports", server.getHttpsURL());
			initiator.setIsIntegInitiated(false);
			stateFile.delete();
		}
	}

	@Test
	void commonPiecesAndReportClients() throws Exception {
		IntegCommonUtil util = IntegCommonUtil.getInstance();
		String url = server.getHttpsURL();
		assertEquals("localhost", util.getHostNameFromURL(url));
		// The main server's certificate is stored before the HTTPS request, which then answers
		// with the running text.
		util.createSSLCertificate(new Req("/").request(), url);
		HashMap request = new HashMap();
		request.put("url", url + "/");
		request.put("ishttps", true);
		request.put("isZROP", true);
		assertEquals("Analytics server is running", util.getResponseObject(request));

		// User 2 is the user set by ZRTestSupport.thread. getZRTimeStamp takes its time zone from
		// that user's TIMEZONE column, which is reset to null afterwards.
		UpdateQueryImpl zone = new UpdateQueryImpl("AaaUser");
		zone.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), 2L, QueryConstants.EQUAL));
		zone.setUpdateColumn("TIMEZONE", "Asia/Kolkata");
		DataAccess.update(zone);
		assertEquals("Asia/Kolkata", util.getZRTimeStamp().getID());
		zone.setUpdateColumn("TIMEZONE", null);
		DataAccess.update(zone);

		util.copyingAdvancedAnalyticsConfigFiles();
		String root = SDDataManager.getInstance().getRootDir() + "zreports/";
		// After the copy, the test expects the copied modules file to have an empty root element
		// and the queries file to hold four query elements.
		assertEquals(0, util.getAsXMLDoc(root + "reference/ZRMEModulesCopy.xml").getDocumentElement().getChildNodes().getLength());
		assertEquals(4, util.getAsXMLDoc(root + "uploadtool/conf/database_sql_queries.xml").getElementsByTagName("query").getLength());

		configure("save");
		ReportClientWrapper wrapper = ReportClientWrapper.getInstance();
		ReportClient client = wrapper.getReportClient();
		// The wrapper returns the same client until resetReportClient is called, and a new one
		// after it.
		assertSame(client, wrapper.getReportClient());
		wrapper.resetReportClient();
		assertNotSame(client, wrapper.getReportClient());
	}

	@Test
	void emptyErrorAnswerAndMistypedProxyPort() throws Exception {
		IntegCommonUtil util = IntegCommonUtil.getInstance();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This server answers every path with 404 and no body (length -1). getResponseObject turns
		// that into an empty string.
		empty.createContext("/", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
		empty.start();
		HashMap request = new HashMap();
		request.put("url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
		request.put("ishttps", false);
		request.put("isZROP", false);
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		try {
			assertEquals("", util.getResponseObject(request));
			config.addOrUpdateGlobalConfig("proxyHost", "ProxySettings", "127.0.0.1");
			// 80800 is above 65535, the largest port Java's socket address classes accept, so
			// getResponse is expected to throw IllegalArgumentException.
			config.addOrUpdateGlobalConfig("proxyPort", "ProxySettings", "80800");
			assertThrows(IllegalArgumentException.class, () -> util.getResponse("127.0.0.1", empty.getAddress().getPort(), "/"));
		} finally {
			empty.stop(0);
			config.addOrUpdateGlobalConfig("proxyHost", "ProxySettings", "");
		}
	}
}
