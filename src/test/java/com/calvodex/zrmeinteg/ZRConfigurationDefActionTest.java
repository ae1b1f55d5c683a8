/*
 * These tests drive the integration's configuration page end to end. Each request goes through
 * ZRTestSupport.post, which runs the security filter and then the action servlet as the
 * administrator. The test then reads the forwarded JSP and the request attributes that were
 * recorded on the shared last request. Before each test, setUp boots the shared environment once
 * and clears the saved configuration, so every test starts unconfigured. Uploads run as a one-off
 * scheduled task, so the tests wait in awaitUpload before they check the upload status or the
 * workspace tables that the replacement analytics server reports.
 */
package com.calvodex.zrmeinteg;

import static com.calvodex.zrmeinteg.ZRTestSupport.EMAIL;
import static com.calvodex.zrmeinteg.ZRTestSupport.awaitUpload;
import static com.calvodex.zrmeinteg.ZRTestSupport.configure;
import static com.calvodex.zrmeinteg.ZRTestSupport.follow;
import static com.calvodex.zrmeinteg.ZRTestSupport.last;
import static com.calvodex.zrmeinteg.ZRTestSupport.post;
import static com.calvodex.zrmeinteg.ZRTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The integration's page (ZRConfigurationDef.do) through the security filter and the dispatcher as the administrator. */
class ZRConfigurationDefActionTest {

	@BeforeEach
	void setUp() throws Exception {
		ZRTestSupport.setUp();
	}

	/** The workspace's tables and their row counts, as the analytics server reports them. */
	static Map<String, Integer> workspaceTables() throws Exception {
		// This reads the metadata through the same report client the integration uses, so it sees
		// the replacement server's current workspace. Each table's ZOHO_ROW_COUNT attribute is
		// parsed with Integer.valueOf. A missing attribute comes back from DOM as an empty string
		// and throws NumberFormatException. If a table name appears twice, the later count wins.
		NodeList tables = ConfigurationInterface.getInstance().getWorkspaceMetadata(ReportClientWrapper.getInstance().getReportClient());
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			counts.put(table.getAttribute("ZOHO_TABLE_NAME"), Integer.valueOf(table.getAttribute("ZOHO_ROW_COUNT")));
		}
		return counts;
	}

	@Test
	void pageBeforeConfigurationThenSaveAndSyncUploadsTheSeededData() throws Exception {
		// With nothing saved, the bare page request forwards to the home page. Only the
		// showConfigPage flag opens the form.
		post("/ZRConfigurationDef.do");
		assertEquals("/jsp/zreports/ZRConfigHome.jsp", last.forwardedTo);
		post("/ZRConfigurationDef.do", "showConfigPage", "true");
		assertEquals("/jsp/zreports/ZRConfigPage.jsp", last.forwardedTo);

		// In saveandsync mode the action saves the configuration and also starts the upload, so
		// the success message is checked before waiting. On failure, the assertion message prints
		// every attribute.
		configure("saveandsync");
		assertTrue(((String) last.attributes.get("operation_success")).contains("the data upload has started"), String.valueOf(last.attributes));
		assertEquals("Completed", awaitUpload());
		Map<String, Integer> tables = workspaceTables();
		// The row counts must equal the portal's own tables: Requests is compared with WorkOrder
		// and Users with AaaUser.
		assertEquals(DataAccess.get("WorkOrder", null).size("WorkOrder"), tables.get("Requests"));
		assertEquals(DataAccess.get("AaaUser", null).size("AaaUser"), tables.get("Users"));

		// Once a configuration is saved, the same bare request goes straight to the config page,
		// with the form filled from the stored values.
		post("/ZRConfigurationDef.do");
		ZRConfigurationDefForm form = (ZRConfigurationDefForm) last.attributes.get("ZRConfigForm");
		assertEquals("/jsp/zreports/ZRConfigPage.jsp", last.forwardedTo);
		assertEquals(ConfigurationInterface.getInstance().getZRDataBaseID(), form.getDataBaseID());
		assertEquals("Completed", form.getSyncStatus());
		assertTrue(form.getSharedUsers().containsKey(EMAIL));
		assertEquals("1.0", ConfigurationInterface.getInstance().getConfiguredValues().get("APLUSVersion"));
	}

	@Test
	void resyncRepopulateAndRemoveAll() throws Exception {
		// A plain save does not start an upload, and the status stays NotStarted until resync is
		// sent.
		configure("save");
		assertEquals("NotStarted", DataSyncer.getInstance().getUploadStatus());
		configure("resync");
		assertEquals("Completed", awaitUpload());
		post("/ZRConfigurationDef.do", "mode", "repopulate");
		assertTrue(((String) last.attributes.get("operation_success")).contains("will be uploaded again"));
		assertEquals("Completed", awaitUpload());
		assertFalse(workspaceTables().isEmpty());

		// After removeall the page falls back to the home page and the integration is off. A later
		// repopulate then reports failure instead of starting an upload.
		post("/ZRConfigurationDef.do", "mode", "removeall");
		assertEquals("/jsp/zreports/ZRConfigHome.jsp", last.forwardedTo);
		assertFalse(ConfigurationInterface.getInstance().getZRIntegrationStatus());
		post("/ZRConfigurationDef.do", "mode", "repopulate");
		assertTrue(((String) last.attributes.get("operation_failed")).contains("could not be uploaded again"));
	}

	@Test
	void keyChangeWithAClientIsAuthorizedAndTheUploadUsesItsTokens() throws Exception {
		// issueClient returns the client id at index 0 and the secret at index 1. Both are sent
		// encrypted, as configure does with the auth token.
		String[] client = server.issueClient(EMAIL);
		// With isATKeyChange and a client pair, the action does not finish the save. It returns an
		// OAuth link and a warning, and leaves the integration off until the authorization
		// completes.
		post("/ZRConfigurationDef.do", "mode", "saveandsync", "isZROP", "false", "clientGrid", "1", "rootUserEmailID", EMAIL, "zrDbname", "Desk Data",
				"fromDate_Display", "From", "isATKeyChange", "true", "clientID", CryptoUtil.encrypt(client[0]), "clientSecret", CryptoUtil.encrypt(client[1]));
		assertEquals("/jsp/zreports/ZRConfigPage.jsp", last.forwardedTo);
		String link = (String) last.attributes.get("OauthInitUri");
		assertTrue(link.startsWith("/servlet/OauthServlet?module=aainteg&mode=saveandsync&OauthJSON="));
		assertNotNull(last.attributes.get("operation_warning"));
		assertEquals(client[0], ((ZRConfigurationDefForm) last.attributes.get("ZRConfigForm")).getClientID());
		assertFalse(ConfigurationInterface.getInstance().getZRIntegrationStatus());

		// A requester following the link gets 403. For the administrator, the OAuth servlet
		// redirects to the replacement server's authorization page. That page is opened without
		// following redirects, so its Location header can be fed back to the OAuth servlet. The
		// servlet then stores a CredentialID and returns to the page, and the upload runs.
		assertEquals(403, follow("requester", link).status);
		HttpURLConnection authorization = (HttpURLConnection) new URL(follow("administrator", link).redirect).openConnection();
		authorization.setInstanceFollowRedirects(false);
		assertEquals("/ZRConfigurationDef.do", follow("administrator", authorization.getHeaderField("Location")).redirect);
		assertNotNull(ConfigurationInterface.getConfigDetails("CredentialID"));
		assertEquals("Completed", awaitUpload());
	}

	@Test
	void retiredPortalQuickSetupAndRunningUploadStopThePage() throws Exception {
		// Portal 1 is marked LicenseExpired, so the page forwards to the no-privilege error. The
		// finally block sets it back to Active because the database is shared by the later tests.
		UpdateQueryImpl retire = new UpdateQueryImpl("HelpDeskDetails");
		retire.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), 1L, QueryConstants.EQUAL));
		retire.setUpdateColumn("STATUS", "LicenseExpired");
		DataAccess.update(retire);
		try {
			post("/ZRConfigurationDef.do");
			assertEquals("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege", last.forwardedTo);
		} finally {
			retire.setUpdateColumn("STATUS", "Active");
			DataAccess.update(retire);
		}

		AplusQSUtil qs = AplusQSUtil.getInstance();
		// These quick setup attributes on the shared AplusQSUtil state make the page forward to
		// the quick setup page. isIntegInitiated is removed straight after the post so it does not
		// stay set for the next requests.
		qs.addAplusAttribute("isIntegInitiated", true);
		qs.addAplusAttribute("currentAction", "integ");
		qs.addAplusAttribute("APLUS_INTEG_MESSAGE", AplusQSUtil.successMessage);
		post("/ZRConfigurationDef.do");
		qs.removeAplusAttribute("isIntegInitiated");
		assertEquals("/jsp/zreports/AplusQuickSetup.jsp", last.forwardedTo);

		// With the stored upload status set to Running, a save is refused with "already running"
		// and the integration stays off.
		ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Sync", "UploadStatus", "Running");
		configure("save");
		assertTrue(((String) last.attributes.get("operation_failed")).contains("already running"));
		assertFalse(ConfigurationInterface.getInstance().getZRIntegrationStatus());
	}
}
