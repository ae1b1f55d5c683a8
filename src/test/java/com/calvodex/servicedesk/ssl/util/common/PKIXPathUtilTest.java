/*
 * Integration tests for PKIXPathUtil against a small PKI made at start: a root, an intermediate
 * under it, servers with correct, missing and wrong names, an SMTP STARTTLS server, and two plain
 * servers that either close at once or answer in plain text. setUp boots the application and
 * writes a jssecacerts that trusts only the test root, which is how the trusted server passes
 * without a custom store. The servers and their ports are static and shared by all tests. Each
 * test runs as helpdesk 1 and user 2, set before it runs, and per-module stores are looked for
 * under CUSTOM_TRUSTSTORE_PATH in a folder named by the helpdesk id.
 */
package com.calvodex.servicedesk.ssl.util.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.ssl.util.TestCertificates;
import com.calvodex.servicedesk.ssl.util.TestCertificates.Issued;

/**
 * Handshake checks against loopback TLS servers made at run time, and the per-module custom trust
 * stores with their history.
 */
class PKIXPathUtilTest {
	/**
	 * tearDown deletes this module's keystore from the folders of helpdesks 1 and 2 in case the
	 * lifecycle test stopped partway.
	 */
	private static final String MODULE = "pkixTestModule";
	/**
	 * Every server started here is collected so tearDown can close it and end its accept thread.
	 */
	private static final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	/**
	 * root is written into jssecacerts; selfSigned is compared with the issuer a custom store
	 * accepts and is reused for a keystore file.
	 */
	private static Issued root;
	private static Issued selfSigned;
	/**
	 * Loopback ports of the servers started in setUp, one for each scenario.
	 */
	private static int trusted, untrusted, noSan, wrongSan, smtp, closing, garbage;
	private static File jssecacerts;
	private final PKIXPathUtil util = PKIXPathUtil.getInstance();

	@BeforeAll
	static void setUp() throws Exception {
		// An sd.db.url that is already set is kept; otherwise an in-memory H2 database is used,
		// and DB_CLOSE_DELAY=-1 keeps it for the whole JVM instead of only until the last
		// connection closes.
		if (System.getProperty("sd.db.url") == null) {
			System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		}
		SDStartupListener.boot();
		root = TestCertificates.issue("CN=Test Root CA,O=Calvodex", null, true, 3650);
		Issued intermediate = TestCertificates.issue("CN=Test Intermediate CA,O=Calvodex", root, true, 1825);
		selfSigned = TestCertificates.issue("CN=localhost,O=Self Signed", null, false, 90, "localhost");
		// A leaf under the intermediate with a localhost SAN, so the server sends [leaf,
		// intermediate, root] and a store holding only the root is enough.
		trusted = start(TestCertificates.issue("CN=localhost", intermediate, false, 90, "localhost"), false);
		untrusted = start(selfSigned, false);
		// noSan has only CN=localhost and no subjectAlternativeName; wrongSan names only
		// other.example.
		noSan = start(TestCertificates.issue("CN=localhost", intermediate, false, 90), false);
		wrongSan = start(TestCertificates.issue("CN=localhost", intermediate, false, 90, "other.example"), false);
		// The same kind of chain as trusted, but reached only after the SMTP STARTTLS exchange.
		smtp = start(TestCertificates.issue("CN=localhost", intermediate, false, 90, "localhost"), true);
		closing = keep(TestCertificates.plainServer(false));
		garbage = keep(TestCertificates.plainServer(true));
		// The server home's JRE trust store takes jssecacerts before cacerts: it trusts the test root.
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("testroot", root.certificate);
		// Stored under the password "changeit" and deleted again in tearDown.
		jssecacerts = TestCertificates.write(trustStore, new File(SDDataManager.getInstance().getRootDir() + "jre/lib/security/jssecacerts"), "changeit");
	}

	@AfterAll
	static void tearDown() throws Exception {
		jssecacerts.delete();
		for (ServerSocket server : servers) {
			server.close();
		}
		for (String folder : new String[] { "1", "2" }) {
			new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + folder, MODULE + ".keystore").delete();
		}
	}

	@BeforeEach
	void portal() throws Exception {
		// Helpdesk 1 is the store folder the assertions look in; user 2 is expected as
		// OPERATIONOWNERID in history rows.
		MDHThreadLocal.setHelpdeskId(1L);
		MDHThreadLocal.setUserId(2L);
	}

	private static int start(Issued issued, boolean startTLS) throws Exception {
		return keep(TestCertificates.tlsServer(issued, startTLS));
	}

	/**
	 * Records the server for tearDown and returns its port.
	 */
	private static int keep(ServerSocket server) {
		servers.add(server);
		return server.getLocalPort();
	}

	private static void assertFailure(JSONObject status, String type, int code) {
		assertEquals("failed", status.getString("status"));
		assertEquals(type, status.getString("type"));
		assertEquals(code, status.getInt("code"));
	}

	/**
	 * The request details passed to the store operations; ip_address is expected back in the
	 * history row's IPADDRESS.
	 */
	private static JSONObject params() {
		return new JSONObject().put("connect_with_proxy", false).put("ip_address", "127.0.0.1").put("user_agent", "JUnit");
	}

	/** The history rows of the operation on the module. */
	private static List<Row> history(String operation, String module) throws Exception {
		List<Row> rows = new ArrayList<Row>();
		DataAccess.get("CustomTrustStoreHistory", new Criteria(Column.getColumn("CustomTrustStoreHistory", "OPERATION"), operation, 0)).getRows("CustomTrustStoreHistory").forEachRemaining(r -> {
			// The description must be exactly Module=<module>, or that followed by a comma, so
			// rows of a module whose name only starts with this one are not counted.
			if (((Row) r).getString("DESCRIPTION").matches("Module=" + module + "(,.*)?")) {
				rows.add((Row) r);
			}
		});
		return rows;
	}

	@Test
	void handshakeWithTheServerHomeTrustStore() {
		// trusted passes through jssecacerts because its chain ends at the test root.
		assertEquals("success", util.getHandshakeStatus("localhost", trusted).getString("status"));
		assertEquals("success", util.getHandshakeStatus("localhost", smtp, false, true).getString("status"));
	}

	@Test
	void failedHandshakesGiveTheirCodes() throws Exception {
		// Expected codes by scenario: a warning 4001 for the self-signed server, and errors for
		// the rest: 4006 for an IP-address host against a certificate with no SANs, 4002 for a
		// name mismatch, 4004 for a connection closed at once, and 4000 for a plain-text reply.
		assertFailure(util.getHandshakeStatus("localhost", untrusted, null), "warning", 4001);
		assertFailure(util.getHandshakeStatus("127.0.0.1", noSan, null), "error", 4006);
		assertFailure(util.getHandshakeStatus("localhost", wrongSan, null), "error", 4002);
		assertFailure(util.getHandshakeStatus("localhost", closing, null), "error", 4004);
		assertFailure(util.getHandshakeStatus("localhost", garbage, null), "error", 4000);
		// freePort gives a port nobody listens on, so the connection is refused, and 4003 is
		// expected.
		assertFailure(util.getHandshakeStatus("false", "localhost", freePort()), "error", 4003);
		// A STARTTLS check against a server that sends no greeting gives up at the read timeout.
		int silent = keep(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()));
		// assertTimeoutPreemptively runs the check on another thread and fails after 30 seconds.
		// The silent server's backlog accepts the connection, but nothing ever reads from it or
		// writes to it.
		assertFailure(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> util.getHandshakeStatus("localhost", silent, false, true)), "error", 4000);
	}

	@Test
	void proxyCredentialsAnswerOnlyTheCheckThroughTheProxy() {
		JSONObject proxy = new JSONObject().put("proxyHost", "127.0.0.1").put("proxyPort", freePort()).put("proxyUsername", "user").put("proxyPassword", "secret");
		// No one listens on the proxy port, so the check cannot connect and gets 4003.
		assertFailure(util.getHandshakeStatus("localhost", trusted, proxy), "error", 4003);
		// Afterwards the JVM-wide Authenticator must not give the proxy user's credentials to a
		// server request for the trusted host; null means it gave none.
		assertNull(Authenticator.requestPasswordAuthentication("localhost", null, trusted, "https", "", "basic", null, RequestorType.SERVER));
	}

	/**
	 * Binds an ephemeral port and releases it on return, so nothing listens there unless another
	 * process takes it in the meantime.
	 */
	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void customTrustStoreLifecycle() throws Exception {
		assertFalse(util.isCustomTrustStoreConfigured(MODULE));
		assertNull(util.getLayeredSocketFactoryForModule(MODULE));

		// Stores the self-signed server's certificate for MODULE.
		util.addorUpdateCustomTrustStoreForModule("false", MODULE, "localhost", untrusted, true, params());
		JSONObject values = util.fetchValuesForModuleName(MODULE);
		assertEquals(MODULE + ".keystore", values.getString("filename"));
		assertTrue(util.isCustomTrustStoreConfigured(MODULE));
		// With the module's store the self-signed server passes while the trusted server gets
		// warning 4001, so the module's store is used in place of jssecacerts, not added to it.
		assertEquals("success", util.getHandshakeStatusWithCustomTrustStore("localhost", untrusted, null, MODULE).getString("status"));
		assertFailure(util.getHandshakeStatusWithCustomTrustStore("localhost", trusted, MODULE, false, false), "warning", 4001);
		// The only accepted issuer is the self-signed certificate itself.
		assertEquals(selfSigned.certificate, util.getTrustStoreForModule(MODULE).getAcceptedIssuers()[0]);
		assertNotNull(util.getLayeredSocketFactoryForModule(MODULE));
		SSLSocketFactory factory = util.getSocketFactoryForModule(MODULE);
		// A socket from the module's factory completes the handshake with the self-signed server,
		// so the factory carries the same trust.
		try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", untrusted)) {
			socket.startHandshake();
		}
		// The add is logged as Module=<module>,Host=<host>:<port>, with the ip_address from params
		// and the thread's user as owner.
		Row added = history("add_custom_truststore", MODULE).get(0);
		assertEquals("Module=" + MODULE + ",Host=localhost:" + untrusted, added.getString("DESCRIPTION"));
		assertEquals("127.0.0.1", added.getString("IPADDRESS"));
		assertEquals(2L, added.getLong("OPERATIONOWNERID"));

		// An update keeps the password and replaces the certificate stored under the host.
		util.addorUpdateCustomTrustStoreForModule(MODULE, "localhost", smtp, false, params(), true);
		assertEquals(values.getString("password"), util.fetchValuesForModuleName(MODULE).getString("password"));
		assertEquals("success", util.getHandshakeStatusWithCustomTrustStore("localhost", smtp, MODULE, false, true).getString("status"));
		assertFailure(util.getHandshakeStatusWithCustomTrustStore("localhost", untrusted, null, MODULE), "warning", 4001);
		assertEquals(1, history("update_custom_truststore", MODULE).size());

		// Another helpdesk sees no store until one is copied to it.
		MDHThreadLocal.setHelpdeskId(2L);
		assertFalse(util.isCustomTrustStoreConfigured(MODULE));
		// Copies helpdesk 1's store to helpdesk 2; the smtp check then passes while running as
		// helpdesk 2.
		util.copyTrustStore(MODULE, 1L, 2L);
		assertEquals("success", util.getHandshakeStatusWithCustomTrustStore("localhost", smtp, MODULE, false, true).getString("status"));
		MDHThreadLocal.setHelpdeskId(1L);
		// Removal for another helpdesk leaves the current one's store.
		util.removeCustomTrustStore(MODULE, 2L, params());
		assertFalse(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + "2/" + MODULE + ".keystore").exists());
		assertTrue(util.isCustomTrustStoreConfigured(MODULE));

		// Removal drops the configuration and the file and logs only Module=<module>.
		util.removeCustomTrustStore(MODULE, params());
		assertFalse(util.isCustomTrustStoreConfigured(MODULE));
		assertNull(util.getSocketFactoryForModule(MODULE));
		assertFalse(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + "1/" + MODULE + ".keystore").exists());
		assertEquals("Module=" + MODULE, history("remove_custom_truststore", MODULE).get(0).getString("DESCRIPTION"));
	}

	@Test
	void missingTrustStoreFileFallsBackToTheDefaultStore() throws Exception {
		String module = "pkixMissingFile";
		util.addorUpdateCustomTrustStoreForModule(module, "localhost", untrusted, true, null, params());
		// The file is deleted while its configuration still exists.
		new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + "1/" + module + ".keystore").delete();
		// The check against the trusted server, which only jssecacerts trusts, still succeeds. The
		// stale configuration is dropped with a TRUSTSTORE_FILE_NOT_FOUND history row whose owner
		// is expected to be 1, not the thread's user 2.
		assertEquals("success", util.getHandshakeStatusWithCustomTrustStore("localhost", trusted, null, module).getString("status"));
		assertFalse(util.isCustomTrustStoreConfigured(module));
		Row removed = history("remove_custom_truststore", module).get(0);
		assertEquals("Module=" + module + ",TRUSTSTORE_FILE_NOT_FOUND", removed.getString("DESCRIPTION"));
		assertEquals(1L, removed.getLong("OPERATIONOWNERID"));
	}

	@Test
	void refusedAdditionsLeaveNoTrace() throws Exception {
		String module = "pkixRefused";
		// The closing server sends no certificate, so the add throws and leaves neither a
		// configuration nor a file.
		assertThrows(Exception.class, () -> util.addorUpdateCustomTrustStoreForModule(module, "localhost", closing, true, null, params()));
		assertFalse(util.isCustomTrustStoreConfigured(module));
		assertFalse(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + "1/" + module + ".keystore").exists());
		// A refused new store for a module that has one keeps the old store.
		util.addorUpdateCustomTrustStoreForModule(module, "localhost", untrusted, true, null, params());
		assertThrows(Exception.class, () -> util.addorUpdateCustomTrustStoreForModule(module, "localhost", closing, true, null, params()));
		assertEquals("success", util.getHandshakeStatusWithCustomTrustStore("localhost", untrusted, null, module).getString("status"));
		util.removeCustomTrustStore(module, params());
		// The module name becomes part of the keystore path, as the File checks above show; a name
		// starting with ../ is expected to be refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> util.addorUpdateCustomTrustStoreForModule("../" + module, "localhost", untrusted, true, null, params()));
	}

	@Test
	void sslSocketFactoryFromAKeystore() throws Exception {
		// A JKS keystore holding selfSigned's key under the password "secret", written to a
		// temporary file.
		File file = TestCertificates.write(TestCertificates.keyStore("JKS", selfSigned, "key", "secret"), File.createTempFile("factory", ".jks"), "secret");
		assertNotNull(util.getSSLSocketFactory(file.getPath(), "secret".toCharArray()));
		// A wrong password is expected to give null rather than throw.
		assertNull(util.getSSLSocketFactory(file.getPath(), "wrong".toCharArray()));
		file.delete();
	}
}
