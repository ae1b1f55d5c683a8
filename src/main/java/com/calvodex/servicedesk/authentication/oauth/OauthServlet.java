/*
 * Runs both legs of an OAuth authorization-code flow in one GET handler, telling them apart by
 * whether a code parameter is present. Both legs send the same redirect URI, rebuilt from the
 * request URL, mode and OauthJSON. After the token exchange the tokens are stored against the
 * account's e-mail, an initial sync may start, and the browser returns to the configuration page.
 * Any failure is logged and answered with status 500.
 */
package com.calvodex.servicedesk.authentication.oauth;

import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The OAuth authorization of the advanced analytics integration's client
 * (/servlet/OauthServlet?module=aainteg&mode=..&OauthJSON=.., the link ZRConfigurationDef.do gives
 * when the client changes). OauthJSON holds the accounts server, the client (encrypted), the
 * account's e-mail, the scope and the upload's from date. Without a code it sends the browser to
 * the accounts server's authorization URL with a redirect back to itself; with the code it gets
 * the tokens from the accounts server, saves them with the configuration the page kept, starts the
 * initial upload for mode saveandsync and returns to the page.
 */
public class OauthServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(OauthServlet.class.getName());

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			JSONObject oauthJSON = new JSONObject(request.getParameter("OauthJSON"));
			String accountsUrl = oauthJSON.getString("accountsUrl");
			String clientID = CryptoUtil.decrypt(oauthJSON.getString("clientId"));
			// Because the URI is built from the request's own URL and parameters, the second leg,
			// which arrives with the same mode and OauthJSON plus a code, reproduces the exact URI
			// sent in the first. String.valueOf turns a missing mode into "null".
			String redirectURI = request.getRequestURL() + "?module=aainteg&mode=" + encode(String.valueOf(request.getParameter("mode"))) + "&OauthJSON=" + encode(request.getParameter("OauthJSON"));
			String code = request.getParameter("code");
			if (code == null) {
				// Client id, scope and redirect URI are each URL-encoded, so the redirect URI,
				// with its JSON parameter, survives as one query value.
				response.sendRedirect(accountsUrl + "/oauth/v2/auth?response_type=code&access_type=offline&client_id=" + encode(clientID) + "&scope="
						+ encode(oauthJSON.getString("scope")) + "&redirect_uri=" + encode(redirectURI));
				return;
			}
			HashMap exchange = new HashMap();
			// The authorization code is exchanged for tokens by a POST to the token endpoint; the
			// client secret is decrypted from OauthJSON for this request.
			exchange.put("url", accountsUrl + "/oauth/v2/token?grant_type=authorization_code&client_id=" + encode(clientID) + "&client_secret="
					+ encode(CryptoUtil.decrypt(oauthJSON.getString("clientSecret"))) + "&redirect_uri=" + encode(redirectURI) + "&code=" + encode(code));
			exchange.put("requestType", "POST");
			exchange.put("ishttps", accountsUrl.startsWith("https"));
			exchange.put("isZROP", false);
			// The response body is parsed as JSON, and access_token and expires_in are required. A
			// reply without them throws, which ends in the 500 below.
			JSONObject tokens = new JSONObject((String) IntegCommonUtil.getInstance().getResponseObject(exchange));
			// expires_in is in seconds, so the expiry is now plus seconds × 1000; for example,
			// 3600 gives an expiry one hour after this line runs. A missing refresh_token is
			// stored as null.
			ConfigurationInterface.getInstance().saveConfigDetailsCache(oauthJSON.getString("emailId"), new OauthTokens(tokens.getString("access_token"),
					tokens.optString("refresh_token", null), System.currentTimeMillis() + tokens.getLong("expires_in") * 1000));
			if ("saveandsync".equalsIgnoreCase(request.getParameter("mode"))) { // as ZRConfigurationDefAction.initDataSync, from the form's fromDate
				// A missing fromDate is passed on as -1.
				SyncOperations.getInstance().doInitialSync(oauthJSON.optLong("fromDate", -1));
			}
			response.sendRedirect(request.getContextPath() + "/ZRConfigurationDef.do");
		} catch (Exception e) {
			logger.log(Level.INFO, "The OAuth authorization of the analytics client failed", e);
			// The exception's message is sent as the error text.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	private static String encode(String value) {
		// Form-encodes the value with UTF-8, turning spaces into +.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
