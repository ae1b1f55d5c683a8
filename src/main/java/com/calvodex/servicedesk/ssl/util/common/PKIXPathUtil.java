/*
 * Checks whether a TLS handshake with a host and port succeeds, and maintains per-module custom
 * trust stores. A check loads either the bundled JRE store or a module's keystore file, connects
 * directly or through an HTTP proxy (optionally after an SMTP STARTTLS exchange), and turns the
 * outcome into a small status JSON with an ErrorCode. Adding or updating a module store runs a
 * handshake against the store being built, saves the server's leaf certificate into a keystore
 * file in a per-helpdesk folder, and records the file name and password in a CustomTrustStore row
 * plus a history row. Module lookups go through a per-helpdesk cache keyed by module name. The
 * helpdesk comes from MDHThreadLocal and is null during ESM directory operations.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.json.JSONObject;

public class PKIXPathUtil {

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static PKIXPathUtil pkixPathUtil = null;
	private static Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());
	
	/**
	 * Ends with a separator. Per-helpdesk subfolders (or the folder itself in asset builds) hold
	 * the keystore files; the value is fixed when the class loads.
	 */
	public static final String CUSTOM_TRUSTSTORE_PATH = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "ssl" + File.separator;

	// The proxy of the handshake check that is opening its connection on this thread.
	private static final ThreadLocal<JSONObject> handshakeProxy = new ThreadLocal<JSONObject>();

	protected PKIXPathUtil() {
	}

	/**
	 * Value placed under "code" in a failed status JSON, from 4000 to 4006.
	 */
	public enum ErrorCode {
		UNKNOWN_ERROR(4000), 
		PKIX_FAILED(4001), 
		UNTRUSTED_SAN(4002), 
		SOCKET_ERROR(4003), 
		UNKNOWN_SSL_ERROR(4004), 
		INTERNAL_ERROR(4005),
		NO_SAN(4006);

		private int errorCode;

		private ErrorCode(int code) {
			this.errorCode = code;
		}

		public int getErrorCode() {
			return this.errorCode;
		}
	}

	/**
	 * Its single value is passed as the endpoint identification algorithm, which makes the
	 * handshake check the host name against the server certificate.
	 */
	public enum ProtocolName {
		HTTPS("HTTPS");

		private String protocol;

		private ProtocolName(String protocol) {
			this.protocol = protocol;
		}

		public String getProtocolName() {
			return this.protocol;
		}
	}

	/**
	 * The constructor is protected, so this is the way callers in other packages obtain an
	 * instance.
	 */
	public static PKIXPathUtil getInstance() {
		if (pkixPathUtil == null) {
			pkixPathUtil = new PKIXPathUtil();
		}
		return pkixPathUtil;
	}
	
	/**
	 * The given proxy (or null for a direct connection) is used as is, with the default JRE store
	 * and no STARTTLS.
	 */
	public JSONObject getHandshakeStatus(String host, int port, JSONObject proxyJson) {
		return getHandshakeStatus(host, port, proxyJson, null, false);
	}
	
	public JSONObject getHandshakeStatus(String host, int port, JSONObject proxyJson, boolean supportStartTLS) {
		return getHandshakeStatus(host, port, proxyJson, null, supportStartTLS);
	}
	
	/**
	 * When asked, the proxy comes from HttpClientUtil; convertToProxyJson yields null for a null
	 * or empty map, so the check then connects directly.
	 */
	public JSONObject getHandshakeStatus(String host, int port, boolean checkForProxyByDefault, boolean supportStartTLS) {
		JSONObject proxyJson = null;
		if(checkForProxyByDefault) {
			proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		return getHandshakeStatus(host, port, proxyJson, supportStartTLS);
	}
	
	/**
	 * Uses the configured proxy if any, the default store and plain TLS.
	 */
	public JSONObject getHandshakeStatus(String host, int port) {
		return getHandshakeStatus(host, port, true, false);
	}

	/**
	 * A null module selects the default JRE store. Any exception while loading the store is
	 * reported as a failed status with UNKNOWN_ERROR instead of being thrown, so callers always
	 * receive a status JSON.
	 */
	private JSONObject getHandshakeStatus(String host, int port, JSONObject proxyJson, String module, boolean supportStartTLS) {
		logger.log(Level.INFO, "Getting Handshake Status for {0}:{1}...", new Object[] { this.maskHost(host), port });
		JSONObject validationStatus = null;
		try {
			KeyStore keyStore = getKeystoreForHandshake(module, true);
			validationStatus = performHandshake(keyStore, host, port, proxyJson, supportStartTLS);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getHandshakeStatus", ex);
			validationStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);
		}
		return validationStatus;
	}
	
	/**
	 * The module's store is used only when one is configured for the current helpdesk; otherwise
	 * the default store is used.
	 */
	public JSONObject getHandshakeStatusWithCustomTrustStore(String host, int port, JSONObject proxyJson, String module) {		
		return getHandshakeStatus(host, port, proxyJson, module, false);
	}
	
	public JSONObject getHandshakeStatusWithCustomTrustStore(String host, int port, String module, boolean checkForProxyByDefault, boolean supportStartTLS) {		
		JSONObject proxyJson = null;
		if(checkForProxyByDefault) {
			proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		return getHandshakeStatus(host, port, proxyJson, module, supportStartTLS);
	}
	
	/**
	 * Takes the custom branch when the module has a configured store, or whenever isReturnDefault
	 * is false. If the keystore file is missing, getCustomTruststorePath removes the module's row
	 * and throws FileNotFoundException; this method catches it and recurses with a null module, so
	 * the check falls back to the default store. The default branch looks in the bundled JRE,
	 * using the Contents/Home layout when os.name contains "mac".
	 */
	private KeyStore getKeystoreForHandshake(String module, boolean isReturnDefault) throws Exception {
		String keyStoreFilePath;
		String keystorePassword;
		if ((module != null && this.isCustomTrustStoreConfigured(module)) || !isReturnDefault) {
			JSONObject moduleDetails = this.fetchValuesForModuleName(module);
			try {
				keyStoreFilePath = this.getCustomTruststorePath(moduleDetails.getString("filename"), module);
			} catch (FileNotFoundException fileNotFoundExceptionex) {
				logger.log(Level.SEVERE, "Custom Trust Store file not found, falling back to default trust store", fileNotFoundExceptionex);
				return getKeystoreForHandshake(null, true);
			}
			keystorePassword = moduleDetails.getString("password");
		} else {
			keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator
					+ "lib" + File.separator + "security" + File.separator;
			String osName = System.getProperty("os.name");
			if (osName != null && osName.toLowerCase().contains("mac")) {
				keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator
						+ "Contents" + File.separator + "Home" + File.separator + "lib" + File.separator + "security"
						+ File.separator;
			}

			// jssecacerts, when present, is preferred over cacerts, matching the JRE's own lookup
			// order.
			File file = new File(keyStoreFilePath + "jssecacerts");
			if (file.exists()) {
				keyStoreFilePath = keyStoreFilePath + "jssecacerts";
			} else {
				keyStoreFilePath = keyStoreFilePath + "cacerts";
			}
			// The standard password of the JRE's shipped trust store.
			keystorePassword = "changeit";
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// try-with-resources closes the stream even when load fails on a wrong password or corrupt
		// file.
		try (FileInputStream fin = new FileInputStream(keyStoreFilePath);) {
			keyStore.load(fin, keystorePassword.toCharArray());
		}
		return keyStore;
	}

	/**
	 * type and code are added only for "failed", so a success may pass nulls. For example
	 * failed/warning/PKIX_FAILED gives {"status":"failed","type":"warning","code":4001}, and
	 * success gives {"status":"success"}.
	 */
	private JSONObject constructHandshakeStatus(String status, String type, ErrorCode errorCode) {
		logger.log(Level.INFO, "Constructing Handshake Status JSONObject...");
		JSONObject handshakeStatus = new JSONObject();
		handshakeStatus.put("status", status);
		if ("failed".equals(status)) {
			handshakeStatus.put("type", type);
			handshakeStatus.put("code", errorCode.getErrorCode());
		}
		return handshakeStatus;
	}

	/**
	 * Runs the check without asking for the trust manager back, so any handshake failure reaches
	 * these catch clauses. Only a PKIX path failure is reported as a warning and left unlogged;
	 * every other case is an error.
	 */
	private JSONObject performHandshake(KeyStore keyStore, String host, int port, JSONObject proxyJson, boolean supportStartTLS) {
		JSONObject handshakeStatus = new JSONObject();
		try {
			performHandshake(keyStore, host, port, proxyJson, false, supportStartTLS);
			handshakeStatus = this.constructHandshakeStatus("success", null, null);
		} catch (SSLHandshakeException ex) {
			if (ex.getMessage().contains("PKIX path building failed")) {
				handshakeStatus = this.constructHandshakeStatus("failed", "warning", ErrorCode.PKIX_FAILED);
			} else {
				logger.log(Level.SEVERE, "SSLHandshakeException during performHandshake", ex);
				// The longer message is tested first because "No subject alternative" also matches
				// it; reversing the order would report every missing-SAN case as UNTRUSTED_SAN.
				if (ex.getMessage().contains("No subject alternative names present")) {
					handshakeStatus = this.constructHandshakeStatus("failed", "error", ErrorCode.NO_SAN);
				} else if (ex.getMessage().contains("No subject alternative")) {
					handshakeStatus = this.constructHandshakeStatus("failed", "error", ErrorCode.UNTRUSTED_SAN);
				} else {
					handshakeStatus = this.constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_SSL_ERROR);
				}
			}
		} catch (SocketException ex) {
			logger.log(Level.SEVERE, "SocketException while Connecting", ex);
			handshakeStatus = this.constructHandshakeStatus("failed", "error", ErrorCode.SOCKET_ERROR);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unknown Exception ", ex);
			handshakeStatus = this.constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);
		} catch (InternalError e) {
			logger.log(Level.SEVERE, "InternalError", e);
			handshakeStatus = this.constructHandshakeStatus("failed", "error", ErrorCode.INTERNAL_ERROR);
		}
		return handshakeStatus;
	}

	/**
	 * Builds a TLS context whose only trust manager is an SDPTrustManager wrapping the store's
	 * first trust manager; no key managers are given, so no client certificate is offered. With
	 * returnTrustManager true, a failed handshake still returns the wrapper when it captured the
	 * server's chain, which is how handleKeystoreFile obtains a certificate the store does not yet
	 * trust.
	 */
	private SDPTrustManager performHandshake(KeyStore keyStore, String host, int port, JSONObject proxyJson, Boolean returnTrustManager, boolean supportStartTLS) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		// Wrapped so that the chain the server presented can be read back through
		// getCertificateChain after the handshake.
		SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
		context.init(null, new TrustManager[]{tm}, null);
		SSLSocketFactory factory = context.getSocketFactory();
		SSLSocket socket;
		// The proxy is used only when host and port are both present and non-null. Credentials are
		// installed only when both username and password are present, and only for the proxy
		// challenge met while this thread opens the connection.
		if ((proxyJson != null) && proxyJson.has("proxyHost") && proxyJson.has("proxyPort") && (!proxyJson.isNull("proxyHost")) && (!proxyJson.isNull("proxyPort"))) {
			// A plain Socket given an HTTP proxy tunnels to host:port through it; TLS is then
			// layered on that tunnel.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyJson.getString("proxyHost"), proxyJson.getInt("proxyPort")));
			if (proxyJson.has("proxyUsername") && proxyJson.has("proxyPassword") && (!proxyJson.isNull("proxyUsername")) && (!proxyJson.isNull("proxyPassword"))) {
				// Reads the proxy from the thread-local rather than the captured proxyJson, so
				// once the thread-local is cleared the installed authenticator answers null on
				// this and every other thread.
				Authenticator authenticator = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						JSONObject threadProxyJson = handshakeProxy.get();
						if (threadProxyJson == null || getRequestorType() != RequestorType.PROXY) {
							return null;
						}
						return new PasswordAuthentication(threadProxyJson.getString("proxyUsername"), threadProxyJson.getString("proxyPassword").toCharArray());
					}
				};
				// Set before installing the authenticator so the proxy challenge during connect
				// finds the credentials.
				handshakeProxy.set(proxyJson);
				// Authenticator.setDefault is JVM-wide and stays installed after this method
				// returns.
				Authenticator.setDefault(authenticator);
			}
			logger.log(Level.INFO, "Opening connection to {0}:{1} via proxy...", new Object[] { this.maskHost(host), port });
			try {
				if(supportStartTLS) {
					socket = getSocketForStartTLS(host, port, factory, proxy);
				} else {
					// On failure the tunnel socket is closed before rethrowing, so it is not left
					// open.
					Socket proxySocket = new Socket(proxy);
					try {
						proxySocket.connect(new InetSocketAddress(host, port));
						// autoClose true means closing the SSL socket also closes the tunnel
						// socket.
						socket = (SSLSocket) factory.createSocket(proxySocket, host, port, true);
					} catch (Exception ex) {
						proxySocket.close();
						throw ex;
					}
				}
			} finally {
				handshakeProxy.remove();
			}
		} else {
			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[] { this.maskHost(host), port });
			if(supportStartTLS) {
				socket = getSocketForStartTLS(host, port, factory, null);
			} else {
				// Direct TLS connection; the SSL socket is unconnected to any proxy.
				socket = (SSLSocket) factory.createSocket(host, port);
			}
		}
		SSLParameters sslParams = new SSLParameters();
		// With HTTPS identification, a certificate whose subject alternative names do not cover
		// the host fails the handshake, which performHandshake reports as NO_SAN or UNTRUSTED_SAN.
		sslParams.setEndpointIdentificationAlgorithm(ProtocolName.HTTPS.getProtocolName());
		socket.setSSLParameters(sslParams);
		// A 10000 ms read timeout, so a server that stalls mid-handshake raises an exception
		// instead of blocking.
		socket.setSoTimeout(10000);
		try {
			logger.log(Level.INFO, "Starting SSL handshake...");
			socket.startHandshake();
			logger.log(Level.INFO, "No errors, certificate is already trusted");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in Handshake {0}", ex.getMessage());
			// Only handleKeystoreFile passes true; a failure with no captured chain, such as a
			// refused connection, is always rethrown.
			if (returnTrustManager && tm.getCertificateChain() != null) {
				return tm;
			} else {
				throw ex;
			}
		} finally {
			// Runs on every path, including the early return of the trust manager from the catch
			// block.
			socket.close();
		}
		// Reached when the certificate was already trusted by the store; handleKeystoreFile still
		// takes the chain from this manager.
		return tm;
	}

	// Reading SMTP server greeting to decide for STARTTLS connection
	private SSLSocket getSocketForStartTLS(String host, int port, SSLSocketFactory factory, Proxy proxy) throws Exception {
		logger.log(Level.INFO, "Inside getSocketForStartTLS, for checking STARTTLS");
		Socket socket;
		if (proxy != null) {
			socket = new Socket(proxy);
		} else {
			socket = new Socket();
		}
		// The plain socket is closed when the connection or the exchange before TLS fails.
		try {
			socket.connect(new InetSocketAddress(host, port));
			// The same 10-second read timeout as the handshake, so a server that sends no greeting
			// fails the check instead of blocking.
			socket.setSoTimeout(10000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			// The first read takes the greeting the SMTP server sends on connect.
			String response = readResponse(reader);
			logger.log(Level.FINE, "Server Greeting: {0}", response); // No I18N
			// The reply to EHLO lists the server's extensions, one per line.
			sendResponse(writer, "EHLO " + host + "\r\n");
			response = readResponse(reader);
			logger.log(Level.FINE, "Server EHLO response: {0} ", response); // No I18N
			// Matches anywhere in the multi-line reply, for example a "250-STARTTLS" line. Either
			// way TLS is layered on the same socket.
			if (response.contains("STARTTLS")) {
				logger.log(Level.INFO, "Server supports STARTTLS");
				sendResponse(writer, "STARTTLS\r\n");
				response = readResponse(reader);
				logger.log(Level.FINE, "Server STARTTLS response: {0} ", response); // No I18N
				logger.log(Level.INFO, "Returning SSLSocket for STARTTLS");
				// autoClose true makes closing the returned SSL socket also close the plain
				// socket.
				return (SSLSocket) factory.createSocket(socket, host, port, true);
			} else {
				logger.log(Level.INFO, "Server does not support STARTTLS,hence falling back to normal SSL");
				return (SSLSocket) factory.createSocket(socket, host, port, true);
			}
		} catch (Exception ex) {
			socket.close();
			throw ex;
		}
	}

	/**
	 * Collects lines, each followed by CRLF, until the stream ends or no more data is buffered
	 * after a line. For example, "250-a", "250-STARTTLS" and "250 OK" arriving together give all
	 * three lines; lines that arrive after the buffer drains are left for the next read. Each
	 * readLine blocks until a line arrives or the 10-second timeout throws.
	 */
	private String readResponse(BufferedReader reader) throws IOException {
		StringBuilder fullResponse = new StringBuilder();
		String response;
		while ((response = reader.readLine()) != null) {
			fullResponse.append(response).append("\r\n");
			if (!reader.ready()) {
				break;
			}
		}

		return fullResponse.toString();
	}

	/**
	 * The flush is needed because BufferedWriter holds small writes; without it the server would
	 * never see the command and the next read would time out.
	 */
	private void sendResponse(BufferedWriter writer, String msg) throws IOException {
		writer.write(msg);
		writer.flush();
	}

	/**
	 * Builds or extends a keystore, runs a handshake against that same store asking for the trust
	 * manager back, and adds the server's certificate under the given alias before writing the
	 * file. An exception from any step is rethrown after the file made by this call, if any, is
	 * removed.
	 */
	private void handleKeystoreFile(String host, int port, String keyStoreFilePath, char[] keyStorePassPhrase, String certificateAlias, JSONObject proxyJson, boolean isDeleteWhenExist, boolean supportStartTLS) throws Exception {
		OutputStream out = null;
		FileInputStream fin = null;
		Boolean keystoreCreated = false;
		Boolean certificateUpdated  = false;
		try {
			File file = new File(keyStoreFilePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A non-empty existing file is replaced by a new empty store when isDeleteWhenExist is
			// set, and loaded and extended otherwise; either way it is overwritten only once the
			// store is written. A missing or zero-length file always starts an empty store.
			// keystoreCreated records that this call made the file, so the catch block removes
			// only files it created.
			if (file.exists() && file.length() != 0 && isDeleteWhenExist) {
				keyStore.load(null, keyStorePassPhrase);
			} else if (file.exists() && file.length() != 0 && !isDeleteWhenExist) {
				fin = new FileInputStream(keyStoreFilePath);
				keyStore.load(fin, keyStorePassPhrase);
				fin.close();
			} else {
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keystoreCreated = true;
				keyStore.load(null, keyStorePassPhrase);
			}
			// With an empty or non-matching store the handshake fails a PKIX check, but the
			// captured chain is returned; when the server is already trusted it succeeds and the
			// chain is returned the same way.
			SDPTrustManager tm = performHandshake(keyStore, host, port, proxyJson, true, supportStartTLS);
			X509Certificate[] chain = tm.getCertificateChain();
			// Only the first certificate of the chain, the server's own, is stored;
			// setCertificateEntry replaces any entry already held under the same alias.
			X509Certificate cert = chain[0];
			keyStore.setCertificateEntry(certificateAlias, cert);

			// FileOutputStream truncates the existing file, so the old content is replaced only at
			// this point, after the handshake succeeded.
			out = new FileOutputStream(keyStoreFilePath);
			keyStore.store(out, keyStorePassPhrase);
			keyStore.aliases();
			certificateUpdated = true;
			logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while creating keystore file {0}", ex.getMessage());
			File file = new File(keyStoreFilePath);
			// A file this call created but never wrote is deleted; a file that existed before is
			// left in place.
			if (file.exists() && keystoreCreated && ! certificateUpdated) {
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
				logger.log(Level.INFO, "Reverted the keystore file {0} created upon exception", file.getName());
				logger.log(Level.FINE, "Reverted the keystore file on path : {0}", keyStoreFilePath);
			}
			throw ex;

		} finally {
			if (out != null) {
				out.close();
			}
			if (fin != null) {
				fin.close();
			}
		}
	}

	/**
	 * -1 is the marker for "use the helpdesk of the current thread".
	 */
	private String getInstanceSpecificDirectory(String fileName) throws Exception {
		return getInstanceSpecificDirectory(fileName, -1L);
	}
	
	/**
	 * Resolves the canonical path of a keystore file and creates its folder when missing. Asset
	 * builds share one folder; otherwise a positive id selects its own subfolder, a non-positive
	 * id the thread's helpdesk, and null (or a null thread helpdesk in ESM operations) the
	 * esm_directory folder. For example id 5 and "m1.keystore" resolve to conf/ssl/5/m1.keystore
	 * under the root. The file itself need not exist.
	 */
	private String getInstanceSpecificDirectory(String fileName, Long helpDeskId) throws Exception{
		
		String current_trust_store_path;
		
		// truststore folder path for ASSET BUILD 
		if (MDHSettings.getInstance().isAssetBuild()) {
			// The constant already ends with a separator; the doubled one disappears in the
			// canonical path below.
			current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + File.separator;
		} else {
			String helpDesk;
			if (helpDeskId != null && helpDeskId <= 0) {
				Long currentHelpDeskID = getHelpdeskId();
				helpDesk = currentHelpDeskID == null ? "esm_directory" : currentHelpDeskID.toString();
			} else {
				helpDesk = helpDeskId == null ? "esm_directory" : helpDeskId.toString();
			}
			current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + helpDesk + File.separator;			
		}
		
		if (!FileAccessAPI.getInstance().isDirectory(current_trust_store_path)) {
			FileAccessAPI.getInstance().createDirectory(current_trust_store_path);
		}		
		// The folder is made canonical first so that links or ".." in the root do not trip the
		// comparison below.
		String canonicalPath = new File(current_trust_store_path).getCanonicalPath() + File.separator;	
		File keystoreFile= new File(canonicalPath+fileName);
		// A name such as "a/b.keystore" also fails: its canonical path ends in a/b.keystore while
		// the rebuilt one ends in b.keystore.
		if (!(keystoreFile.getCanonicalPath()).equals(canonicalPath+keystoreFile.getName())) // To avoid path traversal bug, traversal including absolute paths
		{
		   	logger.log(Level.SEVERE, "Attempt For Path Traversal, undesired custom truststore canonical path :: "+ keystoreFile.getCanonicalPath()+"\n Obtained file Name :: "+fileName);
		   	throw new RuntimeException("Attempt For Path Traversal, undesired custom truststore path :: "+ keystoreFile.getCanonicalPath()+"\n Obtained file Name :: "+fileName);
	    }       		
		return keystoreFile.getCanonicalPath();

	}

	/**
	 * A new store gets a random UUID password and replaces any existing file; an update reuses the
	 * stored password and adds to the existing file. The server's certificate is stored under the
	 * host name as alias. The file is written before the database row, so a failed handshake
	 * throws before any row or history entry is written. A module name containing a path separator
	 * is rejected by getInstanceSpecificDirectory.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject proxyJson, JSONObject paramMap, boolean supportStartTLS) throws Exception {
		String fileName = module + ".keystore"; // No I18N
		String keystorePass;

		if (isAddNewCST) {
			keystorePass = UUID.randomUUID().toString();
		} else {
			keystorePass = fetchValuesForModuleName(module).getString("password");
		}
		handleKeystoreFile(host, port, getInstanceSpecificDirectory(fileName), keystorePass.toCharArray(), host, proxyJson, isAddNewCST, supportStartTLS);
		Row customTrustStoreRow = addorUpdateCustomTrustStoreRow(module, fileName, keystorePass);

		String description = "Module=" + module + ",Host=" + host + ":" + port; // No I18N
		// The history entry records whether this was an add or an update, with the module and
		// host:port as description.
		String operation = isAddNewCST ? "add_custom_truststore" : "update_custom_truststore"; // No I18N
		addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), description, operation, customTrustStoreRow.getLong("MODULEID"), paramMap);
	}

	/**
	 * Plain TLS, without the STARTTLS exchange.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject proxyJson, JSONObject paramMap) throws Exception {
		addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap, false);
	}

	/**
	 * The proxy is resolved by the overload below from paramMap and the configured proxy details.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject paramMap) throws Exception {
		this.addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, paramMap, false);
	}

	/**
	 * paramMap's connect_with_proxy defaults to true when absent or null; false forces a direct
	 * connection even when a proxy is configured.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject paramMap, boolean supportStartTLS) throws Exception {
		boolean checkWithProxyByDefault = true;
		if (paramMap != null && paramMap.has("connect_with_proxy") && (!paramMap.isNull("connect_with_proxy"))) {
			checkWithProxyByDefault = paramMap.getBoolean("connect_with_proxy");
		}
		JSONObject proxyJson = null;
		if (checkWithProxyByDefault) {
			proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		this.addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap, supportStartTLS);
	}
	
	/**
	 * Uses the helpdesk of the current thread, null during ESM operations.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password) throws Exception {
		Long currentHelpDeskID = getHelpdeskId();
		return addorUpdateCustomTrustStoreRow(module, fileName, password, currentHelpDeskID);
	}
	
	/**
	 * Returns the id of the module's ModuleDefinition row, inserting the row first when none
	 * exists; the new id is read from the data object that add returns.
	 */
	private Long addModuleDefinition(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL); // No I18N
		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);
		if (dob.isEmpty()) {
			logger.log(Level.INFO, "Adding Entry to ModuleDefinition table...");
			Row row = new Row("ModuleDefinition"); // No I18N
			row.set("MODULE", module); // No I18N
			DataObject addDO = ResourcesUtil.getInstance().constructDataObject(); // No I18N
			addDO.addRow(row); // No I18N
			return ResourcesUtil.getInstance().add(addDO).getFirstRow("ModuleDefinition").getLong("MODULEID"); // No I18N
		} else {
			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID"); // No I18N
		}
	}
	
	private void removeModuleDefinition(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL); // No I18N
		ResourcesUtil.getInstance().delete(cr);
	}
	
	/**
	 * Returns null when the module has no ModuleDefinition row.
	 */
	private Long getModuleId(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL); // No I18N
		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);
		if (dob.isEmpty()) {
			return null;
		} else {
			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID"); // No I18N
		}

	}

	/**
	 * Looks up the module's CustomTrustStore row within the given helpdesk and either adds a new
	 * one or updates the existing one. An existing row keeps its own MODULEID. The returned row is
	 * what callers read TRUSTSTOREID and MODULEID from for the history entry.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password, Long helpdeskId) throws Exception {
		boolean isModuleRowPresent = true;
		Long moduleID = addModuleDefinition(module);
		Criteria fetchRowCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL); // No I18N
		
		// The criteria is on ModuleDefinition.MODULE, so the fetch spans both tables and is
		// further limited to the helpdesk.
		DataObject custom_truststore_Dobj = this.getCustomTrustStoreDO(fetchRowCriteria, helpdeskId);
		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore");
		if (customTrustStoreRow == null) {
			customTrustStoreRow = new Row("CustomTrustStore"); // No I18N
			isModuleRowPresent = false;
		} else {
			moduleID = customTrustStoreRow.getLong("MODULEID");
		}

		customTrustStoreRow.set("MODULEID", moduleID);
		customTrustStoreRow.set("FILENAME", fileName);
		customTrustStoreRow.set("PASSWORD", password);
		customTrustStoreRow.set("HELPDESKID", helpdeskId);

		if (!isModuleRowPresent) {
			custom_truststore_Dobj.addRow(customTrustStoreRow);
		} else {
			custom_truststore_Dobj.updateRow(customTrustStoreRow);
		}
		ResourcesUtil.getInstance().update(custom_truststore_Dobj);
		return custom_truststore_Dobj.getRow("CustomTrustStore");
	}

	public void removeCustomTrustStore(String module, JSONObject paramMap) throws Exception {
		removeCustomTrustStore(module, getHelpdeskId(), paramMap);
	}
	
	/**
	 * Deletes the keystore file, then the row, then writes a history entry using values read from
	 * the deleted row object. The file path uses the given helpdesk id, so a null id resolves to
	 * the esm_directory folder.
	 */
	public void removeCustomTrustStore(String module, Long helpdeskId, JSONObject paramMap) throws Exception {
		Criteria removalCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL); // No I18N
		DataObject custom_truststore_Dobj = this.getCustomTrustStoreDO(removalCriteria, helpdeskId);
		// No row for this module in the given helpdesk means nothing to delete and no history
		// entry.
		if (custom_truststore_Dobj.isEmpty() && custom_truststore_Dobj.containsTable("CustomTrustStore")) {
			logger.log(Level.INFO, "No Custom Trust Store found for module in current helpdesk {0}", module);
			return;
		}
		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore");
		if (customTrustStoreRow != null) {
			String keyStoreFilePath = this.getInstanceSpecificDirectory(customTrustStoreRow.getString("FILENAME"), helpdeskId);
			File file = new File(keyStoreFilePath);
			if (file.exists()) {
				// A missing file is not an error; the row is still removed.
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
			}
			custom_truststore_Dobj.deleteRow(customTrustStoreRow);
			ResourcesUtil.getInstance().update(custom_truststore_Dobj);
			this.addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), "Module=" + module, "remove_custom_truststore", customTrustStoreRow.getLong("MODULEID"), paramMap);
		}
	}

	/**
	 * Loads one keystore and uses it both as key store and trust store, with the same passphrase
	 * for the store and its keys. Any failure is logged and gives a null factory rather than an
	 * exception, so callers must check for null.
	 */
	public SSLSocketFactory getSSLSocketFactory(String keyStoreFilePath, char[] keyStorePassPhrase) throws Exception {
		SSLSocketFactory sdpSSLSocketFactory = null;
		FileInputStream fin = null;
		try {

			/* keystore */
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			fin = new FileInputStream(keyStoreFilePath);
			keyStore.load(fin, keyStorePassPhrase);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassPhrase);

			/* truststore */
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			TrustManager[] tm = tmf.getTrustManagers();

			/* init SSL Context */
			SSLContext sslContext = SSLContext.getInstance("TLS"); // No I18N
			sslContext.init(kmf.getKeyManagers(), tm, null);

			// get the socket factory
			sdpSSLSocketFactory = sslContext.getSocketFactory();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in initating SSL socket factory", ex);
		} finally {
			if (fin != null) {
				fin.close();
			}
		}
		return sdpSSLSocketFactory;
	}

	/**
	 * Cached per helpdesk id under "CUSTOMTRUSTSTORE". On a miss, all of the helpdesk's rows are
	 * loaded, converted and cached, registered with the CustomTrustStore and ModuleDefinition
	 * tables.
	 */
	private JSONObject getAllCustomTruststoreFromCache() throws Exception {
		String cacheName = "CUSTOMTRUSTSTORE";
		JSONObject customTrustStoreJson = (JSONObject) CacheUtil.getFromCache(cacheName, getHelpdeskId());

		if (customTrustStoreJson == null) {
			DataObject customTrustStoreDO = this.getCustomTrustStoreDO(null, getHelpdeskId());
			customTrustStoreJson = this.convertCustomTrustStoreDOToJSON(customTrustStoreDO);
			CacheUtil.addToCache(cacheName, getHelpdeskId(), customTrustStoreJson, Arrays.asList("CustomTrustStore", "ModuleDefinition"));
		}
		return customTrustStoreJson;
	}

	/**
	 * A null fetch criteria returns every module's row for the helpdesk.
	 */
	private DataObject getCustomTrustStoreDO(Criteria fetchCriteria, Long helpdeskId) throws Exception {
		Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL); // No I18N
		// Every fetch is limited to the given helpdesk. During ESM directory operations the id
		// is null.
		fetchCriteria = (fetchCriteria != null) ? fetchCriteria.and(helpDeskCriteria) : helpDeskCriteria;
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(Arrays.asList("CustomTrustStore", "ModuleDefinition"), fetchCriteria); // No I18N
	}

	/**
	 * Produces one entry per ModuleDefinition row in the data object, keyed by module name,
	 * holding the matching CustomTrustStore row as JSON. Callers read it with lower-case keys, for
	 * example {"m1":{"filename":"m1.keystore","password":...}}.
	 */
	private JSONObject convertCustomTrustStoreDOToJSON(DataObject customTrustoreDObj) throws Exception {
		JSONObject customTrustStoreJson = new JSONObject();
		Iterator rowIterator = customTrustoreDObj.getRows("ModuleDefinition");
		while (rowIterator.hasNext()) {
			Row moduleDefRow = (Row) rowIterator.next();
			Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"), moduleDefRow.get("MODULEID"), QueryConstants.EQUAL); // No I18N
			Row customTrustStoreRow = customTrustoreDObj.getRow("CustomTrustStore", moduleCriteria);
			customTrustStoreJson.put(moduleDefRow.getString("MODULE"), customTrustStoreRow.getAsJSON());
		}
		return customTrustStoreJson;
	}
	
	/**
	 * Returns an empty object when the module has no store in the current helpdesk;
	 * isCustomTrustStoreConfigured and getSocketFactoryForModule rely on that emptiness.
	 */
	public JSONObject fetchValuesForModuleName(String module) throws Exception {
		JSONObject allCustomTrustStoreJson = this.getAllCustomTruststoreFromCache();
		if (allCustomTrustStoreJson.has(module)) {
			return allCustomTrustStoreJson.getJSONObject(module);
		}
		return new JSONObject();
	}

	/**
	 * Returns null when no store is configured. A configured module whose file is missing has its
	 * row removed and a FileNotFoundException thrown by getCustomTruststorePath.
	 */
	public SSLSocketFactory getSocketFactoryForModule(String moduleName) throws Exception {
		JSONObject moduleDetails = this.fetchValuesForModuleName(moduleName);
		if (!moduleDetails.isEmpty()) {
			String customTrustorePath = this.getCustomTruststorePath(moduleDetails.getString("filename"), moduleName);
			String keystorePassword = moduleDetails.getString("password");
			return this.getSSLSocketFactory(customTrustorePath, keystorePassword.toCharArray());
		}
		return null;
	}

	/**
	 * Null when the module has no custom store, so callers can fall back to their own factory.
	 */
	public LayeredConnectionSocketFactory getLayeredSocketFactoryForModule(String moduleName) throws Exception {
		SSLSocketFactory socketFactory = this.getSocketFactoryForModule(moduleName);
		SSLConnectionSocketFactory sslConnectionSocketFactory = null;
		if (socketFactory != null) {
			sslConnectionSocketFactory = new SSLConnectionSocketFactory(socketFactory, (HostnameVerifier) null);
		}
		return sslConnectionSocketFactory;
	}
	
	public boolean isCustomTrustStoreConfigured(String moduleName) throws Exception {
		return !this.fetchValuesForModuleName(moduleName).isEmpty();
	}

	/**
	 * paramMap may override the owner with a non-zero user_id and append its description after a
	 * comma, e.g. "Module=m1" plus "TRUSTSTORE_FILE_NOT_FOUND" gives
	 * "Module=m1,TRUSTSTORE_FILE_NOT_FOUND". A null or zero owner falls back to the system user.
	 * The helpdesk is taken from the thread, not from the caller.
	 */
	private JSONObject addHistoryForCustomTrustStoreOperation(Long truststore_id, Long operationownerid, String description, String operation, Long moduleId, JSONObject paramMap) throws Exception {
		String ipaddress = null, useragent = null;
		if (paramMap != null) {
			// optString yields an empty string for an absent key, so these columns get "" rather
			// than null when paramMap lacks them.
			ipaddress = paramMap.optString("ip_address");
			useragent = paramMap.optString("user_agent");
			// optLong yields 0 when user_id is absent, which keeps the given owner.
			Long paramOperationOwnerId = paramMap.optLong("user_id");
			operationownerid = (paramOperationOwnerId != 0) ? paramOperationOwnerId : operationownerid;
			String paramDescription = paramMap.optString("description");
			description = (paramDescription.isEmpty()) ? description : (description + "," + paramDescription);
		}
		operationownerid = (operationownerid == null || operationownerid == 0) ? ServiceDeskUtil.getInstance().getSystemUser() : operationownerid;
		DataObject historyDobj = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("CustomTrustStoreHistory");
		historyRow.set("TRUSTSTOREID", truststore_id);
		historyRow.set("OPERATIONOWNERID", operationownerid);
		historyRow.set("DESCRIPTION", description);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operation);
		historyRow.set("MODULEID", moduleId);
		historyRow.set("IPADDRESS", ipaddress);
		historyRow.set("USERAGENT", useragent);
		historyRow.set("HELPDESKID", getHelpdeskId());
		historyDobj.addRow(historyRow);
		ResourcesUtil.getInstance().add(historyDobj);
		return historyDobj.getFirstRow("CustomTrustStoreHistory").getAsJSON();
	}

	/**
	 * isReturnDefault false forces the module's own store; the default JRE store is used only when
	 * the module's keystore file is missing.
	 */
	public X509TrustManager getTrustStoreForModule(String moduleName) throws Exception {
		X509TrustManager defaultTrustManager = null;
		KeyStore keyStore = this.getKeystoreForHandshake(moduleName, false);
		if (keyStore != null) {
			SSLContext.getInstance("TLS"); // No I18N
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		}
		return defaultTrustManager;
	}
	
	/**
	 * At FINE level the full host is logged; otherwise it is masked.
	 */
	private String maskHost(String host) {
		if (logger.isLoggable(Level.FINE)) {
			return host;
		} else {
			return SecurityUtil.getInstance().getMaskedContent(host);
		}
	}

	/**
	 * Returns null for a null or empty map, which callers treat as a direct connection;
	 * performHandshake uses the result only when it holds proxyHost and proxyPort.
	 */
	private JSONObject convertToProxyJson(HashMap<String, String> proxyMap) {
		JSONObject convertedProxyJson = null;
		if(proxyMap != null && !proxyMap.isEmpty()) {
			convertedProxyJson = new JSONObject(proxyMap);
		}
		return convertedProxyJson;
		
	}

	/**
	 * Copies one module's row from one helpdesk to another, writing through MDHSettings'
	 * all-helpdesk methods. The keystore file is copied before the row is added. Nothing happens
	 * when the source helpdesk has no row for the module.
	 */
	public void copyTrustStore(String module, Long fromHelpDesk, Long toHelpDesk) throws Exception {
		logger.log(Level.INFO,"Copying truststore of module {0} from helpdesk {1} to helpdesk {2}", new Object[] {module, fromHelpDesk, toHelpDesk});
		
		Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), fromHelpDesk, QueryConstants.EQUAL);
		Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"), getModuleId(module), QueryConstants.EQUAL);

		DataObject customTrustStoreDO = MDHSettings.getInstance().getAllHelpdeskData("CustomTrustStore",helpDeskCriteria.and(moduleCriteria));

		DataObject newCustomTrustStoreDO = new WritableDataObject();
		
		if (!customTrustStoreDO.isEmpty()) {

			Row row = customTrustStoreDO.getFirstRow("CustomTrustStore");

			Row newRow = new Row("CustomTrustStore");

			// TRUSTSTOREID is left out so the new row gets its own id. Keys are upper-cased to
			// match the column names, e.g. filename becomes FILENAME.
			row.getAsJSON().toMap().forEach((key, value) -> {
				if("HELPDESKID".equalsIgnoreCase(key)) {
					newRow.set("HELPDESKID", toHelpDesk);
				} else if(!"TRUSTSTOREID".equalsIgnoreCase(key)) {
					newRow.set(key.toUpperCase(), value);
				}
				
			});
			copyTrustStoreFile(row.getString("FILENAME"), fromHelpDesk, toHelpDesk);
			newCustomTrustStoreDO.addRow(newRow);
			MDHSettings.getInstance().addAllHelpdeskData(newCustomTrustStoreDO);
			logger.log(Level.INFO,"Completed Copying the truststore of module {0} ", module);
		}
	}
	
	/**
	 * Both paths go through the traversal check and folder creation. A missing source file is
	 * skipped without error; an existing target file is overwritten.
	 */
	private void copyTrustStoreFile(String fileName, Long fromHelpDeskId, Long toHelpDesk) throws Exception {
		String fromPath = getInstanceSpecificDirectory(fileName, fromHelpDeskId);
		String toPath = getInstanceSpecificDirectory(fileName, toHelpDesk);
		logger.log(Level.FINE, "Copying Truststore of file from {0} to {1}", new Object[] {fromPath, toPath});
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		if(fromFile.exists()) {
			logger.log(Level.FINE,"Truststore file exists. Copying the file.");
			Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		logger.log(Level.FINE,"Completed copying truststore file.");
	}
	
	/**
	 * When the file is missing, the module's row in the current helpdesk is removed, with the
	 * system user and a file-not-found description in history, before FileNotFoundException is
	 * thrown. getKeystoreForHandshake relies on that exception to fall back to the default store.
	 */
	private String getCustomTruststorePath(String fileName, String module) throws Exception {
		String filePath = getInstanceSpecificDirectory(fileName);

		File file = new File(filePath);
		
		if (!file.exists()) {
			logger.log(Level.SEVERE,"Truststore file {0} does not exist. Removing the module entry from customtruststore table.", fileName);
			
			JSONObject paramMap = new JSONObject();
			paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
			paramMap.put("description", "TRUSTSTORE_FILE_NOT_FOUND");
			logger.log(Level.INFO, "Removing the module entry from customtruststore table for module {0}",module);
			removeCustomTrustStore(module, paramMap);
			
			throw new FileNotFoundException("Truststore file " + fileName + " does not exist");
		}
		return filePath;
	}
	
	/**
	 * Protected so a subclass can change how an ESM operation is detected; getHelpdeskId depends
	 * on it.
	 */
	protected boolean isESMOperation() {
		return MDHThreadLocal.isESMDirectory();
	}
	
	/**
	 * Null in ESM directory operations, which selects the esm_directory folder and rows with a
	 * null helpdesk.
	 */
	private Long getHelpdeskId() {
		return isESMOperation() ? null : MDHThreadLocal.getHelpdesk();
	}
	/**
	 * Only the exact string "true" uses the configured proxy; "TRUE", null or any other value
	 * connects directly.
	 */
	public JSONObject getHandshakeStatus(String isProxyenabled, String host, int port) {
		if(isProxyenabled!=null && isProxyenabled.equals("true")) {
			return getHandshakeStatus(host,port);
		}
		return getHandshakeStatus(host,port,null);
	}
	/**
	 * "true" resolves the proxy from settings and paramMap's connect_with_proxy; any other value
	 * passes a null proxy and connects directly.
	 */
	public void addorUpdateCustomTrustStoreForModule(String isProxyEnabled,String module,String host,int port, boolean isAddNewCST,JSONObject paramMap) throws Exception {
		if(isProxyEnabled!=null && isProxyEnabled.equals("true")) {
			addorUpdateCustomTrustStoreForModule(module, host, port,isAddNewCST, paramMap);
			return;
		}
		addorUpdateCustomTrustStoreForModule(module, host, port,isAddNewCST, null,paramMap);
	}
}
