/*
 * Drives the SSL certificate import against a booted server, falling back to an in-memory H2
 * database when no URL is given. A root, an intermediate, a server leaf and a separate self-signed
 * leaf are issued once, and the conf files the import rewrites are backed up first and written
 * back or deleted at the end. Before each test the thread acts as helpdesk 1 and user 2, and that
 * user's import workspace is removed. The flow under test runs upload through the security filter,
 * then inputPreProcessing, the chain builder, bundleCertificatesIntoKeystore, updateServerXMLFile,
 * and finally the summary, expiry cache, history and audit. Tests share the real conf directory,
 * cache and global config, so each one puts back anything it breaks.
 */
package com.calvodex.servicedesk.ssl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.PFXorJKSCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.util.TestCertificates.Issued;
import com.calvodex.servicedesk.test.ServletFakes;

/**
 * The SSL certificate import: uploads through the security filter into the user's workspace, the
 * keystore built from them, the https connector of server.xml, and the summary, history and audit.
 */
class ImportSSLUtilTest {
	/**
	 * One shared instance; its workspace path depends on the user set on the current thread.
	 */
	private static final ImportSSLUtil util = ImportSSLUtil.getInstance();
	/**
	 * The leaf is issued by the intermediate and the intermediate by the root; the leaf's 90 days
	 * come back later as the days remaining.
	 */
	private static Issued root, intermediate, server, selfSigned;
	/**
	 * Indexes match confFiles; a null backup means the file did not exist and is deleted at
	 * teardown rather than written back.
	 */
	private static final String[] CONF_FILES = { "server.xml", "sdp.keystore", "sdp.pfx" };
	private static final byte[][] confFiles = new byte[CONF_FILES.length][];
	private static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the booted
		// data survives across tests.
		if (System.getProperty("sd.db.url") == null) {
			System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		}
		SDStartupListener.boot();
		root = TestCertificates.issue("CN=Test Root CA,O=Calvodex", null, true, 3650);
		intermediate = TestCertificates.issue("CN=Test Intermediate CA,O=Calvodex", root, true, 1825);
		server = TestCertificates.issue("CN=localhost,OU=IT,O=Calvodex,L=Chennai,ST=Tamil Nadu,C=IN", intermediate, false, 90, "localhost", "127.0.0.1");
		selfSigned = TestCertificates.issue("CN=localhost,O=Self Signed", null, false, 365, "localhost");
		// The server home's files that the import rewrites are put back afterwards.
		for (int i = 0; i < CONF_FILES.length; i++) {
			// The conf dir is joined to the file name with no separator, so the path it returns
			// must already end in one.
			File file = new File(SDDataManager.getInstance().getConfDir() + CONF_FILES[i]);
			confFiles[i] = file.exists() ? bytes(file) : null;
		}
		// Holds the input certificates and keystores, kept apart from the workspace the upload
		// writes into.
		dir = Files.createTempDirectory("importssl").toFile();
	}

	@AfterAll
	static void tearDown() throws Exception {
		for (int i = 0; i < CONF_FILES.length; i++) {
			File file = new File(SDDataManager.getInstance().getConfDir() + CONF_FILES[i]);
			if (confFiles[i] != null) {
				Files.write(file.toPath(), confFiles[i]);
			} else {
				file.delete();
			}
		}
		// The workspace path is worked out per thread user, so user 2 is set again before its
		// folder is resolved and deleted.
		MDHThreadLocal.setUserId(2L);
		FileUtils.deleteDirectory(new File(util.getSSLWorkSpaceFolderPathForCurrentUser()));
		FileUtils.deleteDirectory(dir);
	}

	@BeforeEach
	void user() throws Exception {
		// inputPreProcessing, the importer details and the workspace all read these thread values;
		// user 2 shows up as "Administrator" in the summary and history.
		MDHThreadLocal.setHelpdeskId(1L);
		MDHThreadLocal.setUserId(2L);
		// Each test starts without a workspace, as a first import does.
		FileUtils.deleteDirectory(new File(util.getSSLWorkSpaceFolderPathForCurrentUser()));
	}

	/**
	 * Posts a multipart form through the security filter as the administrator and returns what
	 * inputPreProcessing made of it; parts are name, file name (null for a plain field), content.
	 */
	private static JSONObject upload(Object... parts) throws Exception {
		// Each part takes three entries (field name, file name or null for a plain field, content
		// as bytes or a UTF-8 string), all joined by the fixed boundary XYZ.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i += 3) {
			String disposition = "form-data; name=\"" + parts[i] + "\"" + (parts[i + 1] != null ? "; filename=\"" + parts[i + 1] + "\"" : "");
			body.write(("--XYZ\r\nContent-Disposition: " + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(parts[i + 2] instanceof byte[] ? (byte[]) parts[i + 2] : ((String) parts[i + 2]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary ends in "--"; without it the multipart parser does not see the end
		// of the form.
		body.write("--XYZ--\r\n".getBytes(StandardCharsets.UTF_8));
		// Basic credentials of the administrator, because the filter checks the caller before the
		// chain runs.
		ServletFakes.Req req = new ServletFakes.Req("/ImportSSL.do").basic("administrator", "administrator");
		req.method = "POST";
		req.contentType = "multipart/form-data; boundary=XYZ";
		req.body = body.toByteArray();
		SecurityFilter filter = new SecurityFilter();
		// A single rule for /ImportSSL.do allows only these certificate extensions up to 100 KB,
		// which is why an .exe part or an unknown field name is refused.
		filter.init(ServletFakes.config(FilterConfig.class, ServletFakes.context(Collections.singletonMap("/WEB-INF/security-rules.conf",
				"/ImportSSL\\.do upload=pfx,jks,keystore,cer,crt,p7b,key upload-max-kb=100\n")), new HashMap<String, String>()));
		// A one-element array lets the lambda hand out its result; the exception is caught there
		// because the filter chain does not accept a plain Exception.
		Object[] result = new Object[1];
		filter.doFilter(req.request(), new ServletFakes.Res().response(), (request, response) -> {
			try {
				result[0] = util.inputPreProcessing((HttpServletRequest) request);
			} catch (Exception e) {
				result[0] = e;
			}
		});
		// The filter clears the thread's user and portal when the request ends.
		MDHThreadLocal.setHelpdeskId(1L);
		MDHThreadLocal.setUserId(2L);
		// Rethrown outside the filter so that assertThrows sees the original exception type and
		// message.
		if (result[0] instanceof Exception) {
			throw (Exception) result[0];
		}
		return (JSONObject) result[0];
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Properties come as flat name-value pairs, for example the key file and intermediate paths or
	 * the jksUpload flag, and loadRequest builds the chain from them.
	 */
	private static CertificateChainObject load(String path, String password, String... properties) throws Exception {
		Properties props = new Properties();
		for (int i = 0; i < properties.length; i += 2) {
			props.setProperty(properties[i], properties[i + 1]);
		}
		return new PFXorJKSCertificateChainBuilder(path, password, props).loadRequest();
	}

	@Test
	void uploadedKeystoreIntoPkcs12AndServerXml() throws Exception {
		// A PKCS12 file holding the server leaf under the alias "mykey" with the password
		// "secret".
		File pfx = TestCertificates.write(TestCertificates.keyStore("PKCS12", server, "mykey", "secret"), new File(dir, "in.pfx"), "secret");
		// The empty intermediate part has neither a file name nor content, and it must not appear
		// in file_names.
		JSONObject input = upload("keystorePassword", null, "secret", "intermediateCertificateOption", null, "Automatic",
				"certificateEndReply", "Server.PFX", bytes(pfx), "intermediateCertificateFile1", "", "");
		String workspace = util.getSSLWorkSpaceFolderPathForCurrentUser();
		assertEquals("secret", input.getString("keystorePassword"));
		// "Automatic" becomes "true"; the file is saved in the workspace under the field name plus
		// the lower-cased extension, so Server.PFX turns into certificateEndReply.pfx while
		// file_names keeps the uploaded name.
		assertEquals("true", input.getString("intermediateCertificateOption"));
		assertEquals(".pfx", input.getString("certificateEndReplyFileExtension"));
		assertEquals(workspace + File.separator + "certificateEndReply.pfx", input.getString("certificateEndReply"));
		assertEquals("[\"Server.PFX\"]", input.getJSONArray("file_names").toString());
		assertArrayEquals(bytes(pfx), bytes(new File(input.getString("certificateEndReply"))));

		CertificateChainObject chain = load(input.getString("certificateEndReply"), "secret");
		// A false last argument writes PKCS12 to sdp.pfx, whereas true writes JKS to sdp.keystore,
		// as the next test shows.
		assertTrue(util.bundleCertificatesIntoKeystore(chain, "secret", false));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(SDDataManager.getInstance().getConfDir() + "sdp.pfx")) {
			keyStore.load(in, "secret".toCharArray());
		}
		assertEquals(3, keyStore.getCertificateChain("mykey").length);

		util.updateServerXMLFile("secret", false);
		String xml = new String(bytes(new File(SDDataManager.getInstance().getConfDir() + "server.xml")), StandardCharsets.UTF_8);
		// server.xml must declare the pkcs12 type without the password as a plain attribute, yet
		// readServerXMLFile still returns it together with a conf-relative keystore path.
		assertTrue(xml.contains("keystoreType=\"pkcs12\"") && !xml.contains("keystorePass=\"secret\""));
		HashMap<String, String> properties = util.readServerXMLFile();
		assertEquals("secret", properties.get("keystorePass"));
		assertEquals("conf" + File.separator + "sdp.pfx", properties.get("keystoreFile"));

		util.addImporterDetails(true, "Imported Server.PFX");
		// isDcHTTPS is -1 here, while the self-signed test gets 1 after the server name and
		// protocol are set in global config.
		JSONObject summary = util.getSummaryInformation(properties);
		assertFalse(summary.getBoolean("isSelfSigned"));
		assertEquals(-1, summary.getInt("isDcHTTPS"));
		JSONObject end = summary.getJSONObject("summaryInformationJSON").getJSONObject("end_certificate");
		assertEquals("localhost", end.getJSONObject("subject").getString("common_name"));
		assertEquals("Tamil Nadu", end.getJSONObject("subject").getString("state_province"));
		assertEquals("Test Intermediate CA", end.getString("issuer_name"));
		assertEquals(90, end.getInt("no_of_days_remaining"));
		assertEquals("2048 Bits", end.getString("key_size"));
		assertEquals("localhost, 127.0.0.1", end.getString("subject_alternative_names"));
		JSONArray chainJSON = summary.getJSONObject("summaryInformationJSON").getJSONArray("certificate_chain");
		// The chain array leaves out the end certificate, so it holds only the intermediate, whose
		// issuer is the root.
		assertEquals(1, chainJSON.length());
		assertEquals("Test Root CA", chainJSON.getJSONObject(0).getString("issuer_name"));
		assertEquals("Administrator", summary.getJSONObject("summaryInformationJSON").getJSONObject("import_details").getString("imported_by"));

		// The same count is also put in the cache under the expiry key.
		assertEquals(90, util.fetchNumberofDaysToExpiry());
		assertEquals(90, CacheUtil.getFromCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY"));
	}

	@Test
	void certificateReplyWithKeyIntoJksKeystore() throws Exception {
		File reply = TestCertificates.writePem(new File(dir, "reply.crt"), server.certificate);
		File key = TestCertificates.writePem(new File(dir, "server.key"), server.keyPair.getPrivate());
		File intermediateFile = TestCertificates.writePem(new File(dir, "inter.cer"), intermediate.certificate);
		// "Manual" becomes "false", and a reply with a private key is stored under the password
		// "sdpsecured" whatever password was posted.
		JSONObject input = upload("keystorePassword", null, "ignored", "intermediateCertificateOption", null, "Manual",
				"certificateEndReply", "reply.crt", bytes(reply), "originalKeystoreOrPrivateKey", "server.key", bytes(key),
				"intermediateCertificateFile1", "inter.cer", bytes(intermediateFile));
		assertEquals("sdpsecured", input.getString("keystorePassword"));
		assertEquals("false", input.getString("intermediateCertificateOption"));
		assertEquals(3, input.getJSONArray("file_names").length());

		CertificateChainObject chain = load(input.getString("certificateEndReply"), input.getString("keystorePassword"),
				"originalKeystoreOrPrivateKey", input.getString("originalKeystoreOrPrivateKey"), "intermediateCertificateFile1", input.getString("intermediateCertificateFile1"));
		// Without the root the intermediate is the top of the chain, stored once.
		assertEquals(intermediate.certificate, chain.rootCACertificate);
		// True selects JKS in sdp.keystore; the alias comes from the chain and holds two
		// certificates, the leaf and the intermediate.
		assertTrue(util.bundleCertificatesIntoKeystore(chain, "sdpsecured", true));
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(SDDataManager.getInstance().getConfDir() + "sdp.keystore")) {
			keyStore.load(in, "sdpsecured".toCharArray());
		}
		assertEquals(2, keyStore.getCertificateChain(chain.certificateAlias).length);
		util.updateServerXMLFile("sdpsecured", true);
		assertEquals("conf" + File.separator + "sdp.keystore", util.readServerXMLFile().get("keystoreFile"));

		// The key of the self-signed certificate does not match the reply, so loading fails with
		// error code 81004.
		SyMException wrongKey = assertThrows(SyMException.class, () -> load(input.getString("certificateEndReply"), "sdpsecured",
				"originalKeystoreOrPrivateKey", TestCertificates.writePem(new File(dir, "other.key"), selfSigned.keyPair.getPrivate()).getPath()));
		assertEquals(81004, wrongKey.getErrorCode());
	}

	@Test
	void selfSignedKeystoreHasNoSummary() throws Exception {
		// A self-signed JKS under the alias "tomcat", loaded with jksUpload set, has no
		// intermediates.
		File jks = TestCertificates.write(TestCertificates.keyStore("JKS", selfSigned, "tomcat", "secret"), new File(dir, "self.jks"), "secret");
		CertificateChainObject chain = load(upload("certificateEndReply", "self.jks", bytes(jks)).getString("certificateEndReply"), "secret", "jksUpload", "true");
		assertEquals(0, chain.intermediateCertificate.length);
		assertTrue(util.bundleCertificatesIntoKeystore(chain, "secret", true));
		util.updateServerXMLFile("secret", true);
		HashMap<String, String> properties = util.readServerXMLFile();
		// For a JKS keystore server.xml carries no keystore type, so the value read back is empty.
		assertEquals("", properties.get("keystoreType"));
		// These settings make isDcHTTPS 1; only SERVER_NAME is cleared afterwards.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER_NAME", "DesktopCentral", "localhost");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PROTOCOL", "DesktopCentral", "https");
		try {
			JSONObject summary = util.getSummaryInformation(properties);
			assertTrue(summary.getBoolean("isSelfSigned"));
			assertFalse(summary.has("summaryInformationJSON"));
			assertEquals(1, summary.getInt("isDcHTTPS"));
		} finally {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER_NAME", "DesktopCentral", "");
		}
	}

	@Test
	void refusedUploadsAndFailedSteps() throws Exception {
		// A field name the import does not expect and a file extension outside the rule are both
		// refused by the filter, each with its own message.
		IAMSecurityException unknown = assertThrows(IAMSecurityException.class, () -> upload("someOtherFile", "a.cer", "x"));
		assertEquals("Improper file upload", unknown.getMessage());
		IAMSecurityException refused = assertThrows(IAMSecurityException.class, () -> upload("certificateEndReply", "evil.exe", "x"));
		assertEquals("evil.exe - This type of file is not allowed.", refused.getMessage());

		// An empty chain object cannot be bundled and gives error code 81002.
		assertEquals(81002, assertThrows(SyMException.class, () -> util.bundleCertificatesIntoKeystore(new CertificateChainObject(), "secret", true)).getErrorCode());
		File serverXmlFile = new File(SDDataManager.getInstance().getConfDir() + "server.xml");
		byte[] before = bytes(serverXmlFile);
		// A server.xml that is not XML makes the update fail with 81005 and the read return null;
		// the finally puts the real file back.
		Files.write(serverXmlFile.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals(81005, assertThrows(SyMException.class, () -> util.updateServerXMLFile("secret", true)).getErrorCode());
			assertNull(util.readServerXMLFile());
		} finally {
			Files.write(serverXmlFile.toPath(), before);
		}
	}

	@Test
	void certificateNames() throws Exception {
		// A certificate with only an organisation has no common name and no DNS names, and being
		// self-signed its issuer has none either.
		Issued noNames = TestCertificates.issue("O=Calvodex", null, false, 30);
		assertNull(util.getDNSSubjectAlts(noNames.certificate));
		assertEquals("", util.getIssuerName(noNames.certificate));
		assertEquals("", util.getCertificateSubjectJSON(noNames.certificate).getString("common_name"));
		assertEquals("Calvodex", util.getCertificateSubjectJSON(noNames.certificate).getString("organization_name"));
	}

	@Test
	void stepStatusWaitsTwoSeconds() throws Exception {
		// The step is padded to two seconds from the given start before the status is cached.
		long start = System.currentTimeMillis();
		util.waitAndUpdateStatus("bundle", start);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals("bundle", CacheUtil.getFromCache("IMPORT_SSL_CURRENT_STEP"));
		start = System.currentTimeMillis();
		// A start five seconds in the past means the two seconds are already over, so the call
		// returns at once.
		util.waitAndUpdateStatus("done", start - 5000);
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	void supportZipHoldsTheWorkspaceAndConfiguration() throws Exception {
		// One uploaded file makes sure the workspace has content for the zip.
		upload("certificateEndReply", "reply.crt", "reply");
		String path = dir.getPath() + File.separator + "support";
		// The result is a zip wrapped in gzip as .zip.gz, and the bare .zip must be gone, which is
		// why both streams are stacked to list the entries.
		util.createSupportZip(path);
		assertFalse(new File(path + ".zip").exists());
		List<String> names = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(path + ".zip.gz")))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				names.add(entry.getName());
			}
		}
		assertTrue(names.contains("certificateEndReply.crt") && names.contains("server.xml"));
	}

	@Test
	void importHistoryAndAudit() throws Exception {
		// A failed and then a successful import are recorded; the latest details name the
		// administrator with a real time, not "N/A".
		util.addImporterDetails(false, "Failed");
		util.addImporterDetails(true, "Imported");
		assertEquals("Administrator", util.getRecentImporterDetails().getString("imported_by"));
		assertNotEquals("N/A", util.getRecentImporterDetails().getString("imported_on"));

		// The audit row is found by the "ssl" module; its CHANGES is a JSON array whose first
		// entry carries the file names, quoted and joined by commas.
		util.addAdminAuditHistory(new JSONObject().put("file_names", new JSONArray().put("a.crt").put("b.key"))
				.put("subject", "localhost").put("issuer", "Test Intermediate CA").put("is_auto_download", false));
		Row audit = DataAccess.get("AdminAuditHistory", new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), "ssl", 0)).getFirstRow("AdminAuditHistory");
		assertEquals("edit", audit.getString("OPERATION"));
		JSONObject names = new JSONArray(audit.getString("CHANGES")).getJSONObject(0);
		assertEquals("certificate_file_names", names.getString("field"));
		assertEquals("\"a.crt\",\"b.key\"", names.getString("new_value"));
	}
}
