/*
 * This is the shared fixture for the integration's tests. setUp boots the service desk once per
 * JVM, on an in-memory H2 database unless sd.db.url is set. It starts one replacement analytics
 * server, points the integration's URLs at it, and builds the security filter and servlets. post
 * and follow push fake requests through that filter to the action, AJAX or OAuth servlet, and post
 * keeps its request in last for the tests to inspect. After every request the thread's helpdesk
 * and user ids are set again, because the tests also call product code directly on the same
 * thread.
 */
package com.calvodex.zrmeinteg;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.client.report.ReportServerReplacement;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.OauthServlet;
import com.calvodex.servicedesk.mvc.ActionServlet;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.test.ServletFakes;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;
import com.calvodex.zrmeinteg.client.servlet.ZRAJaxServlet;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;

/** The analytics replacement server, the security filter and the servlets of the integration's tests. */
class ZRTestSupport {
	static final String EMAIL = "owner@analytics.local";
	/**
	 * This stays null until the first setUp and doubles as its boot-once guard.
	 */
	static ReportServerReplacement server;
	static SecurityFilter filter;
	static HttpServlet actions;
	static HttpServlet ajax;
	static HttpServlet oauth;
	/**
	 * This holds the most recent POST, replaced by each post. Tests read the forwarded path and
	 * attributes the action left on it.
	 */
	static Req last;

	/**
	 * The method is synchronized and guarded by server == null, so the boot happens once. The
	 * saved configuration is removed on every call, which gives each test an unconfigured start.
	 */
	static synchronized void setUp() throws Exception {
		if (server == null) {
			if (System.getProperty("sd.db.url") == null) {
				// DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection
				// closes.
				System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
			}
			SDStartupListener.boot();
			server = ReportServerReplacement.start(0, 0);
			System.setProperty("reportclient.server.url", server.getHttpURL());
			GlobalConfigUtil config = GlobalConfigUtil.getInstance();
			config.addOrUpdateGlobalConfig("APLUS_URL", "ZReports", server.getHttpsURL());
			// The array holds one grid whose server and accounts URLs point at the replacement
			// server's HTTP address.
			config.addOrUpdateGlobalConfig("CLIENT_GRIDS", "ZReports", new JSONArray().put(new JSONObject().put("serverUrl", server.getHttpURL())
					.put("accountsUrl", server.getHttpURL() + "/iam").put("templateUserName", "template@analytics.local")).toString());
			filter = new SecurityFilter();
			filter.init(ServletFakes.config(FilterConfig.class, ServletFakes.context(Map.of()), Map.of("security-provider", "com.calvodex.servicedesk.filter.SdpSecurityProvider")));
			actions = new ActionServlet();
			actions.init(ServletFakes.config(ServletConfig.class, ServletFakes.context(Map.of()), Map.of()));
			ajax = new ZRAJaxServlet();
			oauth = new OauthServlet();
		}
		thread();
		ZRConfigurator.getInstance().removeConfigurationDetails(null);
	}

	static void thread() {
		// Portal 1 and user 2 are the helpdesk and user rows the tests query and change.
		MDHThreadLocal.setHelpdeskId(1L);
		MDHThreadLocal.setUserId(2L);
	}

	/** POSTs name/value pairs through the security filter as the administrator to the action or the AJAX servlet. */
	static Res post(String uri, String... params) throws Exception {
		last = new Req(uri).basic("administrator", "administrator");
		last.method = "POST";
		// Parameters come in name/value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			last.param(params[i], params[i + 1]);
		}
		Res res = new Res();
		// URIs ending in .do go to the action servlet and everything else goes to the AJAX
		// servlet.
		filter.doFilter(last.request(), res.response(), (rq, rs) -> (uri.endsWith(".do") ? actions : ajax).service(rq, rs));
		// The ids are set again after the filter, so the test thread carries portal 1 and user 2
		// whatever the request left behind.
		thread();
		return res;
	}

	/** GETs the link (path and query) through the security filter as the user to the OAuth servlet. */
	static Res follow(String user, String link) throws Exception {
		URI uri = URI.create(link);
		Req req = new Req(uri.getPath()).basic(user, user);
		// A link without a query gives a null raw query and a NullPointerException. A pair without
		// "=" throws ArrayIndexOutOfBoundsException. Values are URL-decoded as UTF-8 before they
		// become parameters.
		for (String pair : uri.getRawQuery().split("&")) {
			String[] nameValue = pair.split("=", 2);
			req.param(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		Res res = new Res();
		filter.doFilter(req.request(), res.response(), (rq, rs) -> oauth.service(rq, rs));
		thread();
		return res;
	}

	/** The rows of the error-log account's table, read over the analytics server's API with the program's key. */
	static JSONArray errorLogRows() throws Exception {
		URL export = new URL(server.getHttpURL() + "/api/integ.errorlog@logs.example/SDP%20Error%20Logs/ErrorTable?ZOHO_ACTION=EXPORT");
		HttpURLConnection connection = (HttpURLConnection) export.openConnection();
		// The export is authorized with the key stored as ZRLog_ATKey, the same key the program's
		// error logging uses.
		connection.setRequestProperty("Authorization", "Zoho-authtoken " + ConfigurationInterface.getConfigDetails("ZRLog_ATKey"));
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result");
	}

	/** Saves a cloud configuration with an auth token of the account through the action. */
	static Res configure(String mode) throws Exception {
		return post("/ZRConfigurationDef.do", "mode", mode, "isZROP", "false", "clientGrid", "1", "rootUserEmailID", EMAIL,
				"rootUserATKey", CryptoUtil.encrypt(server.issueAuthToken(EMAIL)), "zrDbname", "Desk Data", "fromDate_Display", "From");
	}

	/** Waits for the one-off upload task of the portal to end. */
	static String awaitUpload() throws Exception {
		// This polls every 50 ms, at most 200 times (about 10 s), while ZRInstantUpload_1 still
		// has a next run time. After a further 100 ms it returns the status, even if the task
		// never ended.
		for (int i = 0; i < 200 && Scheduler.getInstance().getNextRunTime("ZRInstantUpload_1") != null; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		return DataSyncer.getInstance().getUploadStatus();
	}
}
