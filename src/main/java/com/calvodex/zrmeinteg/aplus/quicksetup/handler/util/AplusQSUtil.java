/*
 * Holds the quick-setup state as one JSONObject, loaded from disk by the first getInstance and
 * shared by all callers. Adding and removing attributes change only memory until saveToJsonFile
 * writes the state back. Getters prefer values stored in the state and fall back to GlobalConfig
 * or the current user. getRequestResponseCode probes the configured server, and
 * isQuickSetupInProcess combines three state values with the in-progress message.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

/**
 * The state of the analytics quick setup, kept in its JSON file (zreports/aplus/aplusQuickSetup.json
 * of the server home), and the analytics server it sets up: its URL (GlobalConfig ZReports
 * APLUS_URL, or the state's aplusURL) and installation folder (ZReports APLUS_HOME).
 */
public class AplusQSUtil implements AplusQSConstants {

	private static final SDResourceBundle BUNDLE = SDResourceBundle.getDefaultLocaleResourceBundle();
	/**
	 * Read from the default-locale bundle when the class loads; successMessage is the text
	 * isQuickSetupInProcess compares against.
	 */
	public static String supportZipMsg = BUNDLE.getString("qsetup.support.zip.message");
	public static String successMessage = BUNDLE.getString("qsetup.integ.inprogress");
	/** The years of data a quick setup uploads, unless the state's syncInterval says otherwise. */
	public static int syncInterval = 1;

	private static AplusQSUtil aplusQSUtil = null;
	private final File jsonFile;
	private JSONObject attributes;

	private AplusQSUtil() throws Exception {
		// The root dir is joined to zreports with no separator in between, so it is expected to
		// end with one.
		jsonFile = new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + "aplus" + File.separator + APLUS_QS_JSON_FILE);
		// A missing file gives an empty state. An unreadable or malformed file makes the
		// constructor throw, which leaves the singleton unset, so the next getInstance tries
		// again.
		attributes = jsonFile.exists() ? new JSONObject(new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
	}

	public static synchronized AplusQSUtil getInstance() throws Exception {
		if (aplusQSUtil == null) {
			aplusQSUtil = new AplusQSUtil();
		}
		return aplusQSUtil;
	}

	public String getAPlusURL() throws Exception {
		String url = attributes.optString("aplusURL", null);
		// A stored aplusURL wins over the GlobalConfig value.
		return url != null ? url : GlobalConfigUtil.getInstance().getGlobalConfigValue("APLUS_URL", "ZReports");
	}

	public static String getAplusHomeDir() throws Exception {
		// The folder passed as the third argument is the same one that holds the state file.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("APLUS_HOME", "ZReports", SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + "aplus");
	}

	/**
	 * The e-mail address of the analytics server's administrator: the state's adminEmail, else the
	 * current user's.
	 */
	public String getAplusAdminEmail() throws Exception {
		String email = attributes.optString("adminEmail", null);
		// Without a stored adminEmail, the address of the current user is looked up, so the result
		// depends on who calls.
		return email != null ? email : ServiceDeskUtil.getInstance().getUserEMailID(ServiceDeskUtil.getInstance().getUserId());
	}

	public synchronized void addAplusAttribute(String key, Object value) {
		// Changes stay in memory until saveToJsonFile, which takes the same lock, so a save never
		// runs while a change is being applied.
		attributes.put(key, value);
	}

	public synchronized void removeAplusAttribute(String key) {
		attributes.remove(key);
	}

	public boolean getBoolean(String key) {
		// Absent keys read as false.
		return attributes.optBoolean(key, false);
	}

	/**
	 * The attribute as text; null when absent.
	 */
	public String getString(String key) {
		Object value = attributes.opt(key);
		// Any stored value is rendered as text, e.g. the number 3 as "3".
		return value == null ? null : String.valueOf(value);
	}

	public boolean isIsIntegInitiated() {
		return getBoolean("isIntegInitiated");
	}

	/**
	 * The workspace id of the configuration; "" before there is one.
	 */
	public String getDBIDZRConfigurationTable() throws Exception {
		String dbID = ZRConfigurator.getZReportsConfigDetails("DBID");
		// A missing DBID becomes an empty string, so callers can test it with isEmpty.
		return dbID == null ? "" : dbID;
	}

	/**
	 * What the trust store history records of a certificate the quick setup trusts.
	 */
	public JSONObject generateJSONForCustomTrustHistory() {
		// user_id falls back to 0 when there is no current user.
		return new JSONObject().put("user_id", ServiceDeskUtil.getInstance().getUserId() == null ? 0L : ServiceDeskUtil.getInstance().getUserId())
				.put("description", "Analytics quick setup");
	}

	public synchronized void saveToJsonFile() throws Exception {
		// Creates the zreports/aplus folder if needed, then overwrites the file with the whole
		// state indented by two spaces.
		jsonFile.getParentFile().mkdirs();
		Files.write(jsonFile.toPath(), attributes.toString(2).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The answer of the analytics server to a request for its root page; -1 when it answers with a
	 * certificate not trusted yet. ConnectException when nothing listens, an exception for a
	 * server error.
	 */
	public int getRequestResponseCode() throws Exception {
		IntegCommonUtil commonUtil = IntegCommonUtil.getInstance();
		String url = getAPlusURL();
		try {
			// Only host and port are taken from the URL; the request always goes to the root path.
			HttpURLConnection connection = commonUtil.getResponse(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url), "/");
			int code = connection.getResponseCode();
			connection.disconnect();
			// Codes below 500, redirects and 404 included, count as an answer and are returned.
			if (code >= 500) {
				throw new Exception("The analytics server answered " + code);
			}
			return code;
		} catch (SSLHandshakeException e) {
			return -1;
		}
	}

	/**
	 * True while an integration started by the quick setup has neither succeeded (currentAction
	 * access) nor failed (another message).
	 */
	public boolean isQuickSetupInProcess() {
		// All three must hold. E.g. a failure text in APLUS_INTEG_MESSAGE makes this false even
		// while currentAction is still integ.
		return isIsIntegInitiated() && "integ".equals(getString("currentAction"))
				&& successMessage.equals(getString("APLUS_INTEG_MESSAGE"));
	}
}
