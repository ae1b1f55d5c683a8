// Stands in for the outside servers of the advanced analytics integration, which can't be had: the
// reports cloud that ReportClient uploads to, and the on-premises Analytics Plus server (its
// quick-setup login /aplusinit, /ZROPUtility, its IAM token end point and the reachability ping),
// with the accounts server's OAuth authorization (a plain stand-in: no sign-in or consent screen, it
// sends the browser straight back with a code) and code-for-tokens exchange under /iam/oauth/v2.
// One small server on loopback, plain HTTP and HTTPS (with its own certificate, made at start),
// keeping in memory the workspaces, tables and rows uploaded to it and answering from them. It
// starts with the integration's error-log account (ERROR_LOG_EMAIL, auth token ERROR_LOG_AUTHTOKEN,
// the ZRLog_ATKey of zreports/conf/zrutil.properties) and its workspace "SDP Error Logs" with the
// table "ErrorTable".
// Start it for runs with: java ... com.adventnet.zoho.client.report.ReportServerReplacement [httpPort]
// [httpsPort] [account e-mail, to print an auth token and an OAuth client of that account]
package com.adventnet.zoho.client.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServerReplacement {

	private static final String VERSION = "1.0";
	private static final String ERROR_LOG_EMAIL = "integ.errorlog@logs.example";
	private static final String ERROR_LOG_AUTHTOKEN = "errorlogauthtoken";

	private static class Workspace {
		long id;
		String owner;
		List<String> sharedWith = new ArrayList<String>();
		Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
	}

	private final AtomicLong ids = new AtomicLong(1000);
	private final Map<String, Workspace> workspaces = new ConcurrentHashMap<String, Workspace>(); // owner + "/" + name
	private final Map<String, String> authTokens = new ConcurrentHashMap<String, String>(); // token -> e-mail
	private final Map<String, String[]> clients = new ConcurrentHashMap<String, String[]>(); // id -> {secret, e-mail}
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>(); // authorization code -> client id
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>(); // token -> client id
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>(); // token -> e-mail
	private volatile String adminEmail;
	private HttpServer http;
	private HttpsServer https;

	/**
	 * Starts the server on loopback; a port of 0 takes a free one.
	 */
	public static ReportServerReplacement start(int httpPort, int httpsPort) throws Exception {
		ReportServerReplacement server = new ReportServerReplacement();
		server.authTokens.put(ERROR_LOG_AUTHTOKEN, ERROR_LOG_EMAIL);
		server.newWorkspace(ERROR_LOG_EMAIL, "SDP Error Logs").tables.put("ErrorTable", new ArrayList<JSONObject>());
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ExecutorService executor = Executors.newCachedThreadPool();
		server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.http.createContext("/", server::handle);
		server.http.setExecutor(executor);
		server.http.start();
		server.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.https.createContext("/", server::handle);
		server.https.setExecutor(executor);
		server.https.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		ReportServerReplacement server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9080, args.length > 1 ? Integer.parseInt(args[1]) : 9443);
		System.out.println("Reports server replacement: " + server.getHttpURL() + " and " + server.getHttpsURL());
		if (args.length > 2) {
			System.out.println("Auth token of " + args[2] + ": " + server.issueAuthToken(args[2]));
			String[] client = server.issueClient(args[2]);
			System.out.println("OAuth client of " + args[2] + ": id " + client[0] + " secret " + client[1]);
		}
	}

	public String getHttpURL() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	public String getHttpsURL() {
		return "https://localhost:" + https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/**
	 * An auth token for the account, as the account's owner would make one on the server.
	 */
	public String issueAuthToken(String email) {
		String token = UUID.randomUUID().toString().replace("-", "");
		authTokens.put(token, email);
		return token;
	}

	/**
	 * An OAuth client (id and secret) of the account, as the account's owner would register one on
	 * the accounts server.
	 */
	public String[] issueClient(String email) {
		String[] client = { "1000." + UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", "") };
		clients.put(client[0], new String[] { client[1], email });
		return client;
	}

	private Workspace newWorkspace(String owner, String dbName) {
		Workspace workspace = new Workspace();
		workspace.id = ids.incrementAndGet();
		workspace.owner = owner;
		workspace.sharedWith.add(owner);
		workspaces.put(owner.toLowerCase() + "/" + dbName, workspace);
		return workspace;
	}

	private static SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost,O=Analytics Replacement");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 365L * 86400000L), name, keyPair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", keyPair.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.startsWith("/api/")) {
				api(exchange, path.substring(5), params);
			} else if (path.equals("/iam/oauth/v2/auth")) {
				authorize(exchange, params);
			} else if (path.equals("/iam/oauth/v2/token")) {
				token(exchange, params);
			} else if (path.equals("/aplusinit")) {
				aplusInit(exchange, params);
			} else if (path.equals("/ZROPUtility")) {
				zropUtility(exchange, params);
			} else if (path.equals("/")) {
				reply(exchange, 200, "Analytics server is running");
			} else {
				reply(exchange, 404, "Not found");
			}
		} catch (Exception e) {
			reply(exchange, 500, String.valueOf(e));
		}
	}

	private void aplusInit(HttpExchange exchange, Map<String, String> params) throws IOException {
		if ("loginAsAdmin".equals(params.get("task")) && "admin".equals(params.get("adminUsername")) && "admin".equals(params.get("adminPwd"))
				&& params.get("adminEmail") != null && !params.get("adminEmail").isEmpty()) {
			adminEmail = params.get("adminEmail");
			reply(exchange, 200, "status=success\nadminEmail=" + adminEmail + "\n");
		} else {
			reply(exchange, 200, "status=failure\n");
		}
	}

	private void zropUtility(HttpExchange exchange, Map<String, String> params) throws IOException {
		String action = params.get("ZROP_ACTION");
		if ("getClientCredentialsForQSetup".equals(action) && adminEmail != null) {
			String[] client = issueClient(adminEmail);
			reply(exchange, 200, "status=success\nclientId=" + client[0] + "\nclientSecret=" + client[1] + "\n");
		} else if ("getIAMURL".equals(action)) {
			reply(exchange, 200, "status=success\nmessage=" + (exchange instanceof com.sun.net.httpserver.HttpsExchange ? getHttpsURL() : getHttpURL()) + "/iam\n");
		} else {
			reply(exchange, 200, "status=failure\n");
		}
	}

	/**
	 * Authorizes a known client at once and sends the browser back to redirect_uri with a code.
	 */
	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		// Only client_id and redirect_uri are checked. Scope and response_type are ignored, and
		// any redirect_uri is accepted. The accounts server, by contrast, rejects a redirect_uri
		// that was not registered for the client.
		if (!clients.containsKey(String.valueOf(params.get("client_id"))) || redirect == null) {
			replyJson(exchange, 400, new JSONObject().put("error", "invalid_client"));
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, params.get("client_id"));
		// The redirect carries only the code, and a state parameter sent with the request is
		// dropped. OAuth 2.0 requires the authorization server to return state unchanged whenever
		// the client sent it.
		exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
		reply(exchange, 302, "");
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
		String clientId = params.get("client_id");
		if ("refresh_token".equals(params.get("grant_type"))) {
			clientId = refreshTokens.get(String.valueOf(params.get("refresh_token")));
		} else if ("authorization_code".equals(params.get("grant_type"))) {
			clientId = codes.remove(String.valueOf(params.get("code")));
		}
		String[] client = clientId == null ? null : clients.get(clientId);
		// Every failure answers invalid_client, even an unknown or spent code or refresh token,
		// which OAuth 2.0 answers with invalid_grant. The redirect_uri of the exchange is never
		// compared with the one the code was issued for, although the standard requires them to
		// match.
		if (client == null || !clientId.equals(params.get("client_id")) || !client[0].equals(params.get("client_secret"))) {
			replyJson(exchange, 400, new JSONObject().put("error", "invalid_client"));
			return;
		}
		String access = UUID.randomUUID().toString();
		accessTokens.put(access, client[1]);
		// Access tokens here never expire or get revoked, whatever expires_in says. The answer
		// also lacks token_type, which OAuth 2.0 requires in a token response.
		JSONObject answer = new JSONObject().put("access_token", access).put("expires_in", 3600);
		if (!"refresh_token".equals(params.get("grant_type"))) {
			String refresh = UUID.randomUUID().toString();
			refreshTokens.put(refresh, clientId);
			answer.put("refresh_token", refresh);
		}
		replyJson(exchange, 200, answer);
	}

	private void api(HttpExchange exchange, String rawPath, Map<String, String> params) throws IOException {
		String[] parts = rawPath.split("/");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String caller = null;
		if (authorization != null && authorization.startsWith("Zoho-authtoken ")) {
			caller = authTokens.get(authorization.substring(15));
		} else if (authorization != null && authorization.startsWith("Zoho-oauthtoken ")) {
			caller = accessTokens.get(authorization.substring(16));
		}
		if (caller == null) {
			error(exchange, 401, 8535, "Invalid authentication token");
			return;
		}
		String owner = parts[0];
		String action = params.get("ZOHO_ACTION");
		Object result = null;
		if (parts.length == 1) {
			if (!owner.equalsIgnoreCase(caller)) {
				error(exchange, 403, 7301, "No permission for the account " + owner);
				return;
			}
			String dbName = params.containsKey("ZOHO_DB_NAME") ? params.get("ZOHO_DB_NAME") : params.get("ZOHO_DATABASE_NAME");
			String key = owner.toLowerCase() + "/" + dbName;
			if ("ISDBEXIST".equals(action)) {
				result = workspaces.containsKey(key);
			} else if ("CREATEBLANKDB".equals(action)) {
				if (workspaces.containsKey(key)) {
					error(exchange, 400, 7111, "A workspace named " + dbName + " exists already");
					return;
				}
				result = newWorkspace(owner, dbName).id;
			} else if ("DELETEDATABASE".equals(action)) {
				if (workspaces.remove(key) == null) {
					error(exchange, 404, 7103, "No workspace named " + dbName);
					return;
				}
				result = "success";
			} else if ("DATABASEMETADATA".equals(action)) {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, Workspace> entry : workspaces.entrySet()) {
					if (entry.getKey().startsWith(owner.toLowerCase() + "/")) {
						list.put(new JSONObject().put("ZOHO_DBID", entry.getValue().id).put("ZOHO_DATABASE_NAME", entry.getKey().substring(owner.length() + 1)));
					}
				}
				result = list;
			} else if ("PLANINFO".equals(action)) {
				// Every account gets the same fixed plan, whereas the reports server reports the
				// caller's own plan.
				result = new JSONObject().put("plan", "Professional").put("version", VERSION);
			}
		} else {
			Workspace workspace = workspaces.get(owner.toLowerCase() + "/" + parts[1]);
			if (workspace == null) {
				error(exchange, 404, 7103, "No workspace named " + parts[1]);
				return;
			}
			if (!workspace.sharedWith.stream().anyMatch(caller::equalsIgnoreCase)) {
				error(exchange, 403, 7301, "The workspace " + parts[1] + " is not shared with " + caller);
				return;
			}
			synchronized (workspace) {
				result = workspaceAction(workspace, parts.length > 2 ? parts[2] : null, action, params);
			}
		}
		if (result == null) {
			error(exchange, 400, 8504, "Unknown action " + action);
			return;
		}
		// The answer is always JSON with the result at the top level, whatever ZOHO_OUTPUT_FORMAT
		// or ZOHO_ERROR_FORMAT asks for.
		replyJson(exchange, 200, new JSONObject().put("result", result));
	}

	private Object workspaceAction(Workspace workspace, String table, String action, Map<String, String> params) {
		if (table == null) {
			if ("GETSHAREINFO".equals(action)) {
				return new JSONArray(workspace.sharedWith);
			} else if ("DATABASEMETADATA".equals(action)) {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, List<JSONObject>> entry : workspace.tables.entrySet()) {
					list.put(new JSONObject().put("ZOHO_TABLE_NAME", entry.getKey()).put("ZOHO_ROW_COUNT", entry.getValue().size()));
				}
				return list;
			}
			return null;
		}
		// A table that was never created comes into being on first use, even for EXPORT. The
		// reports server instead answers an error for a table that does not exist.
		List<JSONObject> rows = workspace.tables.computeIfAbsent(table, t -> new ArrayList<JSONObject>());
		if ("ADDROW".equals(action)) {
			JSONObject row = new JSONObject();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (!entry.getKey().startsWith("ZOHO_")) {
					row.put(entry.getKey(), entry.getValue());
				}
			}
			rows.add(row);
			return row;
		} else if ("EXPORT".equals(action)) {
			return new JSONArray(rows);
		} else if ("IMPORT".equals(action)) {
			// ZOHO_FILE is read as the text of a JSON array in a form field, since parse only
			// splits url-encoded pairs. The reports server takes the file as a multipart upload
			// and reads CSV as well.
			JSONArray imported = new JSONArray(params.get("ZOHO_FILE"));
			String type = params.get("ZOHO_IMPORT_TYPE");
			String keyColumn = params.get("ZOHO_MATCHING_COLUMNS");
			if ("TRUNCATEADD".equals(type)) {
				rows.clear();
			}
			for (int i = 0; i < imported.length(); i++) {
				JSONObject row = imported.getJSONObject(i);
				if ("UPDATEADD".equals(type) && keyColumn != null) {
					rows.removeIf(old -> String.valueOf(old.opt(keyColumn)).equals(String.valueOf(row.opt(keyColumn))));
				}
				rows.add(row);
			}
			return new JSONObject().put("importedRows", imported.length());
		}
		return null;
	}

	private void error(HttpExchange exchange, int status, int code, String message) throws IOException {
		replyJson(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}

	private void replyJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		send(exchange, status, body.toString());
	}

	private void reply(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		send(exchange, status, body);
	}

	private void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
