// Stands in for the reports-cloud client library (com.adventnet.zoho.client.report.ReportClient).
// The cloud service can't be had, so this client talks over HTTP(S) to ReportServerReplacement, a
// small server on this machine. The default server address is the system property
// reportclient.server.url (http://127.0.0.1:9080); callers set it with setReportServerURL.
// Only the calls the integration makes.
package com.adventnet.zoho.client.report;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportClient {

	private String authToken;
	private String clientId;
	private String clientSecret;
	private String refreshToken;
	private String scope;
	private String accessToken;
	private String reportServerURL = System.getProperty("reportclient.server.url", "http://127.0.0.1:9080");
	private String iamServerURL = reportServerURL + "/iam";
	private HttpHost proxy;
	private CredentialsProvider proxyCredentials;
	private LayeredConnectionSocketFactory sslSocketFactory;

	public ReportClient(String authToken) {
		this.authToken = authToken;
	}

	public ReportClient(String clientId, String clientSecret, String refreshToken) {
		this(clientId, clientSecret, refreshToken, null);
	}

	/**
	 * Without a refresh token the client asks for an access token of the given scope with its
	 * client credentials.
	 */
	public ReportClient(String clientId, String clientSecret, String refreshToken, String scope) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
		this.scope = scope;
	}

	public void setProxy(String host, int port, String userName, String password, String proxyType) {
		proxy = new HttpHost(host, port);
		if (userName != null && !userName.isEmpty()) {
			proxyCredentials = new BasicCredentialsProvider();
			proxyCredentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(userName, password));
		}
	}

	public void setSslSocketFactory(LayeredConnectionSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setReportServerURL(String reportServerURL) {
		this.reportServerURL = reportServerURL;
	}

	public void setIamServerURL(String iamServerURL) {
		this.iamServerURL = iamServerURL;
	}

	public String getURI(String email) {
		return reportServerURL + "/api/" + encode(email);
	}

	public String getURI(String email, String dbName) {
		return getURI(email) + "/" + encode(dbName);
	}

	public String getURI(String email, String dbName, String tableName) {
		return getURI(email, dbName) + "/" + encode(tableName);
	}

	/**
	 * The config argument is ignored here, unlike the published client, which sends the entries of
	 * config as further request parameters. Only columnValues reaches the server.
	 */
	public void addRow(String tableURI, Map columnValues, Map config) throws ServerException, IOException {
		send(tableURI, "ADDROW", columnValues);
	}

	/**
	 * Imports rows (JSON objects of column name and value) into the table, which the server makes
	 * on first use. importType is APPEND, TRUNCATEADD or UPDATEADD (config ZOHO_MATCHING_COLUMNS
	 * names the key column). Returns the number of rows imported.
	 */
	public int importData(String tableURI, String importType, JSONArray rows, Map config) throws ServerException, IOException {
		Map<String, Object> params = new java.util.HashMap<String, Object>();
		if (config != null) {
			params.putAll(config);
		}
		params.put("ZOHO_IMPORT_TYPE", importType);
		params.put("ZOHO_FILE", rows.toString());
		return send(tableURI, "IMPORT", params).getJSONObject("result").getInt("importedRows");
	}

	/**
	 * As in addRow, config is ignored here and in every other call of this stub except importData.
	 * The published client would pass its entries along with the request.
	 */
	public boolean isDbExist(String userURI, String dbName, Map config) throws ServerException, IOException {
		return send(userURI, "ISDBEXIST", Map.of("ZOHO_DB_NAME", dbName)).getBoolean("result");
	}

	public void createBlankDb(String userURI, String dbName, String description, Map config) throws ServerException, IOException {
		send(userURI, "CREATEBLANKDB", Map.of("ZOHO_DATABASE_NAME", dbName, "ZOHO_DATABASE_DESC", description == null ? "" : description));
	}

	public void deleteDatabase(String userURI, String dbName, Map config) throws ServerException, IOException {
		send(userURI, "DELETEDATABASE", Map.of("ZOHO_DATABASE_NAME", dbName));
	}

	/**
	 * ZOHO_CATALOG_LIST of a user URI: ZOHO_DATABASE elements (ZOHO_DBID, ZOHO_DATABASE_NAME).
	 * ZOHO_CATALOG_INFO of a database URI: ZOHO_TABLE elements (ZOHO_TABLE_NAME, ZOHO_ROW_COUNT).
	 */
	public Document getDatabaseMetadata(String uri, String metadata, Map config) throws Exception {
		JSONArray result = send(uri, "DATABASEMETADATA", Map.of("ZOHO_METADATA", metadata)).getJSONArray("result");
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(metadata);
		document.appendChild(root);
		for (int i = 0; i < result.length(); i++) {
			JSONObject entry = result.getJSONObject(i);
			Element element = document.createElement("ZOHO_CATALOG_LIST".equals(metadata) ? "ZOHO_DATABASE" : "ZOHO_TABLE");
			Iterator<String> keys = entry.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				element.setAttribute(key, String.valueOf(entry.get(key)));
			}
			root.appendChild(element);
		}
		return document;
	}

	/**
	 * The e-mail addresses the database is shared with, its owner first.
	 */
	public List<String> getShareInfo(String dbURI, Map config) throws ServerException, IOException {
		List<String> users = new ArrayList<String>();
		JSONArray result = send(dbURI, "GETSHAREINFO", null).getJSONArray("result");
		for (int i = 0; i < result.length(); i++) {
			users.add(result.getString(i));
		}
		return users;
	}

	/**
	 * The plan of the account and the version of the server (keys plan and version).
	 */
	public Map<String, Object> getPlanInfo(String userURI, Map config) throws ServerException, IOException {
		return send(userURI, "PLANINFO", null).getJSONObject("result").toMap();
	}

	private JSONObject send(String uri, String action, Map params) throws ServerException, IOException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("ZOHO_ACTION", action));
		form.add(new BasicNameValuePair("ZOHO_OUTPUT_FORMAT", "JSON"));
		if (params != null) {
			for (Object key : params.keySet()) {
				Object value = params.get(key);
				form.add(new BasicNameValuePair(String.valueOf(key), value == null ? "" : String.valueOf(value)));
			}
		}
		String authorization = authToken != null ? "Zoho-authtoken " + authToken : "Zoho-oauthtoken " + getAccessToken();
		return post(uri, form, authorization);
	}

	private synchronized String getAccessToken() throws ServerException, IOException {
		if (accessToken == null) {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("client_id", clientId));
			form.add(new BasicNameValuePair("client_secret", clientSecret));
			if (refreshToken != null) {
				form.add(new BasicNameValuePair("grant_type", "refresh_token"));
				form.add(new BasicNameValuePair("refresh_token", refreshToken));
			} else {
				form.add(new BasicNameValuePair("grant_type", "client_credentials"));
				form.add(new BasicNameValuePair("scope", scope));
			}
			accessToken = post(iamServerURL + "/oauth/v2/token", form, null).getString("access_token");
		}
		return accessToken;
	}

	private JSONObject post(String uri, List<NameValuePair> form, String authorization) throws ServerException, IOException {
		HttpClientBuilder builder = HttpClientBuilder.create().setProxy(proxy).setDefaultCredentialsProvider(proxyCredentials)
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(60000).build());
		if (sslSocketFactory != null) {
			builder.setSSLSocketFactory(sslSocketFactory);
		}
		HttpPost post = new HttpPost(uri);
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		if (authorization != null) {
			post.setHeader("Authorization", authorization);
		}
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
			JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
			if (answer.has("error")) {
				Object error = answer.get("error");
				if (error instanceof JSONObject) {
					throw new ServerException(((JSONObject) error).getInt("code"), ((JSONObject) error).getString("message"));
				}
				throw new ServerException(8535, String.valueOf(error));
			}
			return answer;
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
