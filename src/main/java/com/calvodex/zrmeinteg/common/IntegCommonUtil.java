package com.calvodex.zrmeinteg.common;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IntegCommonUtil {
	
	private static IntegCommonUtil commonUtil = null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	private static String serverDir = null;
	
	/**
	 * Creates the instance on first call and caches the handler and root dir there. Every instance
	 * method depends on zrHandler and serverDir, so obtain instances only through this method.
	 */
	public static synchronized IntegCommonUtil getInstance() throws Exception{
		if(commonUtil == null) {
			commonUtil = new IntegCommonUtil();
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			serverDir = zrHandler.getRootDir();
		}
		return commonUtil;
	}
	
	/**
	 * Function for sending notifications for Zoho Reports Events
	 *
	 * @param title
	 * @param description
	 * @throws Exception
	 */
	public void sendZRMailNotification(String title, String description) throws Exception {
		try {
			// A null address sends nothing. A non-null one is always sent, and the last argument
			// records whether it passed validateEmailID.
			String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
			String helpdeskNameStr;
			// MSP licenses omit the name line; otherwise it is labelled "Portal" for SCP and "Help
			// Desk" for the rest.
			if (!ServiceDeskUtil.isMSPLicense()) {
				helpdeskNameStr = "<br><br>" + ((ServiceDeskUtil.isSCPLicense()) ? "Portal" : "Help Desk") + " Name : " + zrHandler.getHelpDeskName(zrHandler.getCurrentHelpdeskID());
			} else {
				helpdeskNameStr = "";
			}
			description = zrHandler.getResourceBuldleString("sdp.admin.zreports.notification.content.hi.message") + "<br><br>" + description + helpdeskNameStr + "<br><br>" + zrHandler.getResourceBuldleString("sdp.admin.zreports.mail.sincerely.content");
			if (rootUserEmailId != null) {
				if (validateEmailID(rootUserEmailId)) {
					zrHandler.sendMailNotification(rootUserEmailId, title, description, true);
				} else {
					zrHandler.sendMailNotification(rootUserEmailId, title, description, false);
				}
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO,"Exception in sending mail to configured zoho reports admin email id ",e);
			zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", "Exception in sending mail to configured zoho analytics admin email id ", 1, 4);
		}
	}
	
	/**
	 * function to validate the Email ID
	 * @param emailID
	 * @return
	 */
	public boolean validateEmailID(String emailID) {
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
		java.util.regex.Matcher m = p.matcher(emailID);
		return m.matches();
	}
	
	/**
	 * This method will return the current time in milliseconds from Jan 01
	 * 1970 GMT, using a calendar in the current user's time zone.
	 *
	 * @return String
	 * @throws Exception
	 *
	 */
	public String getCurrentTime() throws Exception {
		// The epoch millis do not depend on the calendar's time zone, so the zone only affects
		// field values, not this result.
		GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
		return String.valueOf(cal.getTimeInMillis());
	}
	
	/**
	 * This Method will return the TimeZone value for the current user which will be
	 * useful for converting the server time to the user's time (User's time
	 * preference will be given respect)
	 *
	 * @return
	 * @throws Exception
	 */
	public TimeZone getZRTimeStamp() throws Exception {
		Long accountId = zrHandler.getUserId();
		String timeZoneCode = zrHandler.getUserTimeZone(accountId);
		// The literal "null" is treated as unset and falls back to the JVM default zone. An
		// unrecognised ID gives GMT from TimeZone.getTimeZone.
		if(timeZoneCode == null || "null".equals(timeZoneCode)){
			timeZoneCode = TimeZone.getDefault().getID();
		}
		return TimeZone.getTimeZone(timeZoneCode);
	}
	
	/**
	 * This method will map the request data and the database configurations
	 * for Reporting Errors.
	 *
	 * @param operation
	 * @param errorInfo
	 * @return
	 */
	HashMap getLogMapValues(String operation, String errorInfo) {
		// Returns null if config lookup or handler calls fail, so callers must check. The date
		// uses the JVM default zone in 24-hour form.
		HashMap rowValsMap = null;
		try {
			String databaseID = ConfigurationInterface.getConfigDetails("DBID");
			String emailID = ConfigurationInterface.getConfigDetails("EmailID");
			rowValsMap = new HashMap<>();
			SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			rowValsMap.put("Date", dtFmt.format(new Date()));
			rowValsMap.put("Operation", operation);
			rowValsMap.put("EmailId", emailID);
			rowValsMap.put("Logs", errorInfo);
			rowValsMap.put("Service", "SDP");
			// DATABASEID is appended to Remarks only when it is configured.
			if (databaseID != null) {
				rowValsMap.put("Remarks", "Build No : " + zrHandler.getBuildNo() + " , DB Type : " + zrHandler.getActiveDatabase() + " , DATABASEID :" + databaseID);
			} else {
				rowValsMap.put("Remarks", "Build No : " + zrHandler.getBuildNo() + " , DB Type : " + zrHandler.getActiveDatabase());
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in generating log details for pushing into Zoho Reports", e);
		}
		return rowValsMap;
	}
	
	/**
	 * This method will log the errors into the error table in Zoho Reports
	 *
	 * @param rowValues
	 */
	public void logErrorInZohoReports(HashMap rowValues) {
		try {
			// Every failure is logged and swallowed. UnknownHostException and ServerException are
			// caught first to give specific messages.
			ReportClient errLogRc = ReportClientWrapper.getInstance().getReportClientOfLoggerDB(Boolean.TRUE);
			String uri = errLogRc.getURI("integ.errorlog@logs.example", "SDP Error Logs", "ErrorTable");
			errLogRc.addRow(uri, rowValues, null);
		} catch (UnknownHostException ke) {
			ZRLogger.log(Level.INFO,"There is a problem with your internet connection, please try again later ", ke);
		} catch (ServerException e) {
			ZRLogger.log(Level.INFO, "Exception in connecting to Zoho Reports, due to invalid zoho reports credentials configuration. Please check the Zoho User email id, auth token key and proxy details. ", e);
		} catch (Exception e1) {
			ZRLogger.log(Level.INFO,"Exception in connecting Zoho Reports for logging error info ", e1);
		}
	}
	
	/**
	 * This method will log the details of exception for APLUS Integration cause
	 * @param action
	 * @param message
	 * @throws Exception
	 */
	public void sendErrorLogToZohoReports(String action, String message) throws Exception {
		// A null map means building it failed, and nothing is sent.
		HashMap logMap = getLogMapValues(action, message);
		if (logMap != null) {
			logErrorInZohoReports(logMap);
		}
	}
	
	/**
	 * This method retrives XML file in the form of Document
	 * @param fileName
	 * @return Document
	 * @throws Exception
	 */
	public Document getAsXMLDoc(String fileName) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		docFactory.setIgnoringElementContentWhitespace(true);
		// Any entity with a public ID resolves to an empty XML declaration, so that external DTD
		// is never fetched. A null public ID returns null and leaves resolution to the parser.
		docBuilder.setEntityResolver(new org.xml.sax.EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				try {
					if (publicId == null) {
						return null;
					}
					return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
				} catch (Exception e) {
					ZRLogger.log(Level.INFO,"Exception in readng xml file name ",e);
				}
				return null;
			}
		});
		try (FileInputStream in = new FileInputStream(fileName)) {
			return docBuilder.parse(in);
		}
	}
	
	/**
	 * This method will remove all the entries in this <Root>ZRMEModules_Copy.xml
	 * @throws Exception
	 */
	public void removingEntriesInZRMEModules_Copyfile() throws Exception {
		File f = null;
		try {
			String path = zrHandler.getESMDir(serverDir+File.separator+"zreports", File.separator+ "reference"+File.separator+"ZRMEModulesCopy.xml");
			f = new File(path);
			// Writes a new file only when the old one was deleted or never existed. If it exists
			// but cannot be deleted, nothing is written and no error is raised. The result is a
			// document holding only an empty "modules" root.
			if (f.delete() || !f.exists()) {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.newDocument();
				org.w3c.dom.Element rootElement = doc.createElement("modules");
				doc.appendChild(rootElement);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				// Empty values forbid external DTD and stylesheet access during transformation.
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(new File(path));
				transformer.transform(source, result);
			}
		} catch (Exception e) {
			String message = "Excpetion in making emtpy file in ZRMEmodules_copy.xml" ;
			ZRLogger.log(Level.INFO, message, e);
			throw new Exception(message,e);
		}
	}
	
	/**
	 * This method will reset the modules copy file and copy the database sql queries file into the upload tool conf
	 * @throws Exception
	 */
	public void copyingAdvancedAnalyticsConfigFiles() throws Exception {
		// The reset runs first, and its exception stops the copy.
		removingEntriesInZRMEModules_Copyfile();
		// These paths are relative; copyZRMEModulesReferenceXMlFile prefixes them with serverDir.
		String source = zrHandler.getESMDir(File.separator + "zreports", File.separator + "reference"+File.separator+"database_sql_queries.xml");
		String dest = zrHandler.getESMDir(File.separator + "zreports", File.separator + "uploadtool"+File.separator+"conf"+File.separator+ "database_sql_queries.xml");
		copyZRMEModulesReferenceXMlFile(source, dest);
	}
	
	/**
	 * This method will copy the file
	 * @param source
	 * @param dest
	 * @throws Exception
	 */
	public void copyZRMEModulesReferenceXMlFile(String source, String dest) throws Exception {
		File backupFile = new File(serverDir+source);
		// A missing source is skipped silently. An existing destination is overwritten, and a copy
		// failure is rethrown without the cause.
		if (backupFile.exists()) {
			try {
				FileUtils.copyFile(new File(serverDir+source), new File(serverDir+dest));
			} catch (Exception e) {
				String message = "Exception in copying the file " + source + " to " + dest;
				ZRLogger.log(Level.INFO, message, e);
				throw new Exception(message);
			}
		}
	}
	
	/**
	 * This method will write the values into XML file with the help of XML doc
	 * @param doc
	 * @param fileName
	 * @throws Exception
	 */
	public void WriteIntoXMLFile(Document doc, String fileName) throws Exception {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new File(fileName));
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
	}
	
	/**
	 * This method will replace the '[]' to '()'
	 * @param pks
	 * @return
	 * @throws Exception
	 */
	public String replaceParentheses(String pks) throws Exception {
		// Every square bracket is removed, including inner ones, e.g. "[1, 2]" gives "(1, 2)".
		// Null input throws.
		pks = pks.replace("[", "");
		pks = pks.replace("]", "");
		pks = "(" + pks + ")";
		return pks;
	}
	
	/**
	 * This method is to get success / error response. Please note that if the
	 * response is not a "success" status code, you are likely to get a "null"
	 * value and an exception. So its not safe for getting the response for a
	 * operation other than "retrieval".
	 * @param hostname
	 * @param port
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public Document getXMLResposneForURL(String hostname, int port, String url) throws Exception {
		// Disconnects even when parsing fails, so the document is fully built before return.
		HttpURLConnection conn = null;
		Document document = null;
		try {
			conn = getResponse(hostname,port,url);
			document = parseXML(conn.getInputStream());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return document;
	}
	
	/**
	 * This method is to get response connection
	 * @param hostname
	 * @param port
	 * @param url
	 * @return HttpURLConnection
	 * @throws Exception
	 */
	public HttpURLConnection getResponse(String hostname, int port, String url) throws Exception {
		HttpURLConnection conn = null;
		url = "https://"+zrHandler.removeURLCharacters(hostname)+":"+port+url;
		try {
			URL targetUrl = new URL(url);
			final HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
			// The proxy is used only when both host and port are non-empty, and the map must hold
			// all four keys. Authenticator.setDefault is JVM-wide, so these credentials answer
			// every later proxy challenge in the process.
			if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
				if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
					Authenticator authenticator = new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return (new PasswordAuthentication(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword").toCharArray()));
						}
					};
					Authenticator.setDefault(authenticator);
				}
				conn = (HttpURLConnection) targetUrl.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) targetUrl.openConnection();
			}
			if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")){
				((HttpsURLConnection) conn).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("aplusInteg"));
				// sslEnabledProtocols is a JVM-wide system property, not a setting on this
				// connection.
				System.setProperty("sslEnabledProtocols", "TLS");
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception while setting https socket and hostname verifyer params");
			e.printStackTrace();
			if (conn == null) {
				throw e;
			}
		}
		// A 20 second connect timeout; no read timeout is set. getResponseCode sends the request
		// here, so callers receive a connection whose status is already known.
		conn.setConnectTimeout(20 * 1000);
		conn.setDoOutput(true);
		conn.setRequestMethod("GET");
		conn.getResponseCode();
		return conn;
	}
	
	/**
	 * This method is to parse the XML file
	 * @param stream InputStream
	 * @return Document
	 * @throws Exception
	 */
	private static Document parseXML(InputStream stream) throws Exception {
		DocumentBuilder objDocumentBuilder = null;
		Document doc = null;
		try {
			objDocumentBuilder = SecurityUtil.getDocumentBuilder();
			doc = objDocumentBuilder.parse(stream);
		} catch (Exception ex) {
			throw ex;
		}
		return doc;
	}
	
	/**
	 * This method will request to server
	 * @param hostname
	 * @param port
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public Properties requestFromServer(String hostname, int port, String url) throws Exception {
		// Properties.load reads key=value lines as ISO-8859-1.
		Properties prop = new Properties();
		HttpURLConnection conn = null;
		try {
			conn = getResponse(hostname,port,url);
			prop.load(conn.getInputStream());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return prop;
	}
	
	/**
	 * This method will add or update the custom trust store for the host and port of the URL
	 * @param request
	 * @param zropUrl
	 * @throws Exception
	 */
	public void createSSLCertificate(HttpServletRequest request,String zropUrl) throws Exception {
		JSONObject paramMap = new JSONObject();
		paramMap.put("ip_address", request.getRemoteAddr());
		paramMap.put("user_agent", request.getHeader("USER-AGENT"));
		paramMap.put("user_id",ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		// The trust store entry is keyed by module "aplusInteg". zropUrl must carry an explicit
		// port, or getPortFromURL throws NumberFormatException.
		PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg",getInstance().getHostNameFromURL(zropUrl),getInstance().getPortFromURL(zropUrl),true, paramMap);
	}
	
	/**
	 * This mthod will return the SSL message
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String contructSSLMessage(HttpServletRequest request) throws Exception{
		Utilities utilities = Utilities.getInstance();
		final String helpUrl = ConfigurationInterface.getInstance().getPropertyValue("APLUS_SSL_HELP_URL");
		final String buildUrl = ConfigurationInterface.getInstance().getPropertyValue("APLUS_BUILD_URL");
		// helpUrl and buildUrl are inserted unchanged; links open in a new tab without opener or
		// referrer. The bundle message takes these two links as arguments.
		String htmlTag = "<a href=\"" + helpUrl + "\" target=\"_blank\" rel=\"noopener noreferrer\" class=\"text-link\"><span style=\"text-decoration: underline;\">" + utilities.getRequestSDBundle(request, "sdp.common.link") + "</span></a>";
		String buildLinkTag = "<a href=\""+buildUrl+"\" target=\"_blank\" rel=\"noopener noreferrer\" class=\"text-link\"><span style=\"text-decoration: underline;\">"+utilities.getRequestSDBundle(request, "sdp.admin.zreports.aplusupdate")+"</span></a>";
		return utilities.getRequestSDBundle(request, "sdp.admin.zreports.hostnamevalidation",new String[]{htmlTag,buildLinkTag});
	}
	
	/**
	 * This method will return the response from server as document
	 * @param hostname
	 * @param port
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public Document requestFromServerAsDocument(String hostname, int port, String url) throws Exception {
		HttpURLConnection conn = null;
		Document document = null;
		try {
			conn = getResponse(hostname,port,url);
			document = parseXML(conn.getInputStream());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return document;
	}
	
	/**
	 * This method is to get the response of a request.
	 * @param connectionDetails request details
	 * @return Object response content
	 * @throws Exception
	 */
	public Object getResponseObject(HashMap connectionDetails) throws UnsupportedEncodingException, Exception {
		Object result = null;
		// "ishttps" must be present; a null Boolean throws when unboxed into the boolean
		// parameter.
		Boolean isHttps = (Boolean)connectionDetails.get("ishttps");
		HttpURLConnection conn = getResponseAsConnection(connectionDetails, isHttps);
		result = getResponseFromConnection(conn);
		return result;
	}
	
	/**
	 * This method is to get response connection
	 * @param requestObj
	 * @param isHttps
	 * @return HttpURLConnection
	 * @throws Exception
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	public HttpURLConnection getResponseAsConnection(HashMap requestObj, boolean isHttps) throws Exception {
		String urlStr = (String) requestObj.get("url");
		HttpURLConnection conn = null;
		OutputStreamWriter wr = null;
		FileInputStream fileInputStream = null;
		try {
			if (urlStr != null && (boolean) requestObj.get("isZROP") && urlStr.contains(":") && urlStr.trim().startsWith("https")) {
				String host = urlStr.substring(urlStr.indexOf("//") + 2, urlStr.length());
				if (host.contains(":")) {
					int startindex = host.indexOf(":");
					urlStr = host.substring(startindex + 1, host.length());
					host = host.substring(0, startindex);
					urlStr = "https://" + com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(host) + ":" + urlStr;
				}
			}
			if (requestObj != null && requestObj.get("protected_param") != null) {
				// Appended with "&", so the URL must already carry a query string.
				urlStr = urlStr + "&" + requestObj.get("protected_param");
			}
			URL url = new URL(urlStr);
			final HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
			if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
				if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
					Authenticator authenticator = new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return (new PasswordAuthentication(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword").toCharArray()));
						}
					};
					Authenticator.setDefault(authenticator);
				}
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			try {
				// The module's custom socket factory is applied only for https requests with a
				// configured trust store. A failure here is logged, and the default factory stays.
				if (isHttps && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
					((HttpsURLConnection) conn).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("aplusInteg"));
					System.setProperty("sslEnabledProtocols", "TLS");
				}
			} catch (Exception e) {
				ZRLogger.log(Level.INFO, "Exception while setting https socket and hostname verifyer params");
				e.printStackTrace();
			}
			conn.setConnectTimeout(20 * 1000);
			conn.setDoOutput(true);
			String requestType = (String) requestObj.get("requestType");
			// The comparison ignores case for POST, PUT and DELETE. Anything else, including a
			// missing type, becomes GET.
			if (requestObj != null && requestType != null && requestType.equalsIgnoreCase("POST")) {
				conn.setRequestMethod("POST");
			} else if ("PUT".equalsIgnoreCase(requestType)) {
				conn.setRequestMethod("PUT");
			} else if (requestObj != null && requestType != null && requestType.equalsIgnoreCase("delete")) {
				conn.setRequestMethod("DELETE");
			} else {
				conn.setRequestMethod("GET");
			}
			// The Authorization header is set twice when both keys are present, and the later
			// "Bearer" value from accessToken wins. Line separators are stripped from the raw
			// value so it stays a single header line.
			if (requestObj != null && requestObj.get("authorization") != null) {
				String authorizationData = (String) requestObj.get("authorization");
				authorizationData = authorizationData.replace(System.getProperty("line.separator"), "");
				conn.setRequestProperty("Authorization", authorizationData);
			}
			if (requestObj != null && requestObj.get("accessToken") != null) {
				conn.setRequestProperty("Authorization", "Bearer " + requestObj.get("accessToken"));
			}
			if (requestObj != null && requestObj.get("Content-Type") != null) {
				conn.setRequestProperty("Content-Type", (String) requestObj.get("Content-Type"));
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			// Custom headers are applied last, so they override Content-Type and Authorization set
			// above.
			if (requestObj != null && requestObj.get("headers") != null) {
				JSONObject headerParameters = (JSONObject) requestObj.get("headers");
				Iterator<String> headerParametersItr = headerParameters.keys();
				while(headerParametersItr.hasNext()) {
					String key = headerParametersItr.next();
					String value = headerParameters.getString(key);
					conn.setRequestProperty(key, value);
				}
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception while initiating Response >> " + e);
			throw e;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Returned before any request is sent; the first status or stream read by the caller
		// triggers it.
		return conn;
	}
	
	/**
	 * This method is to get success response from the connection.
	 * @param httpUrlConnection
	 * @return Object of input response
	 * @throws Exception
	 */
	public String getResponseFromConnection(HttpURLConnection httpUrlConnection) throws Exception {
		// Status below 400 reads the body, 400 and above reads the error stream. Lines are joined
		// without separators, and an IOException is logged and yields whatever was read so far,
		// possibly "".
		String result = "";
		InputStream responseInputStream = null;
		int responseCode = -1;
		try {
			responseCode = httpUrlConnection.getResponseCode();
			if (responseCode < 400) {
				responseInputStream = httpUrlConnection.getInputStream();
			} else if (responseCode >= 400) {
				responseInputStream = httpUrlConnection.getErrorStream();
			}
			if (responseInputStream == null) {
				return result;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(responseInputStream));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
			in.close();
		} catch (IOException e) {
			ZRLogger.log(Level.INFO, "Exception while getting Response from Connection >> " + e);
		} finally {
			if (responseInputStream != null) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Converts the given time in milliseconds to string with the given Date Format.
	 *
	 * @param   - time in milliseconds
	 * @param   - Date Format
	 * @return  - String, or null if the time is not positive
	 */
	public String getLongDateToString(long ld, String fmt) throws Exception {
		String formattedDate = null;
		try {
			// Non-positive times return null. Formatting uses Locale.US and the JVM default zone.
			if (ld > 0) {
				SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
				formattedDate = formatter.format(new Date(ld));
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO,"Exception in getting long date to string ",e);
		}
		return formattedDate;
	}
	
	/**
	 * This method will get last modified time from file
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public long getLastModifiedTime(String fileName) throws Exception {
		File file = new File(fileName);
		if(file.exists()) {
			return file.lastModified();
		}
		// Matches File.lastModified, which also gives 0 for a missing file.
		return 0l;
	}
	
	/**
	 * This method will move the file
	 * @param fileName
	 * @param destfolder
	 * @throws Exception
	 */
	public void moveConfigFiles(String fileName, String destfolder) throws Exception {
		File destPath = new File(destfolder);
		if (!destPath.exists()) {
			destPath.mkdirs();
		}
		// Copies into the folder, overwriting a same-named file, then deletes the source.
		if (destPath.exists()) {
			File backupFile = new File(fileName);
			if (backupFile.exists()) {
				try {
					FileUtils.copyFileToDirectory(new File(fileName), new File(destfolder));
					backupFile.delete();
				} catch (Exception e) {
					String message = "Exception in copying the file " + fileName + " to " + destfolder;
					ZRLogger.log(Level.INFO, message, e);
					throw new Exception(message);
				}
			}
		} else {
			ZRLogger.log(Level.INFO, "Exception in creating folder url ==> {0} ", destPath);
			throw new Exception("Exception in creating folder");
		}
	}
	
	 
	/**
	 * Its replace the double quotes in content with single quote
	 *
	 * @param content
	 * @return
	 * @throws Exception
	*/
	public String replaceDoubleQuoteToSingleQuote(String content) throws Exception {
		try {
			// Null content throws inside the try; it is logged and null is returned.
			content = content.replace("\"", "'");
		}
		catch (Exception e) {
			ZRLogger.log(Level.INFO,"Exception in replacing \"\" to ' ",e);
		}
		return content;
	}
	
	/**
	 * This method is to get host name from URL
	 * @param url
	 * @return
	 */
	public String getHostNameFromURL(String url) {
		url = url.substring(url.lastIndexOf("//") + 2, url.length());
		if (url.contains(":")) {
			url = url.substring(0, url.lastIndexOf(":"));
		} else {
			url = url.substring(0, url.length());
		}
		return url;
	}
	
	/**
	 * This method is to get port from URL
	 * @param url
	 * @return
	 */
	public int getPortFromURL(String url) {
		return Integer.parseInt(url.substring(url.lastIndexOf(":")+1));
	}
}
