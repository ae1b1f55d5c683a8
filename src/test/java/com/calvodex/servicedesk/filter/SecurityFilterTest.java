package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.V3APIServlet;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.test.ServletFakes;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The security filter with SdpSecurityProvider and the rules of WEB-INF/security-rules.conf. */
@SuppressWarnings("unchecked")
class SecurityFilterTest {

	// One dynamic-roles rule for the test, ahead of the application's rules
	private static final String TEST_RULES = "/test/dynamic dynamic-roles=true role-param=module roles.reports=ViewReports\n";

	private static SecurityFilter filter;

	/** What the chain saw: the user id, the request's upload items and parameters. */
	private Long userSeen;
	private List<UploadedFileItem> itemsSeen;
	private String fieldSeen;
	private final List<byte[]> storedFiles = new ArrayList<byte[]>();
	private final FilterChain chain = (req, res) -> {
		userSeen = ServiceDeskUtil.getInstance().getUserId();
		itemsSeen = (List<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
		fieldSeen = req.getParameter("input_data");
		if (itemsSeen != null) {
			for (UploadedFileItem item : itemsSeen) {
				storedFiles.add(item.getUploadedFile() == null ? null : Files.readAllBytes(item.getUploadedFile().toPath()));
			}
		}
	};

	@BeforeAll
	static void boot() throws Exception {
		if (System.getProperty("sd.db.url") == null) {
			System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		}
		SDStartupListener.boot();
		String rules = TEST_RULES + Files.readString(Path.of("src/main/webapp/WEB-INF/security-rules.conf"));
		filter = new SecurityFilter();
		filter.init(ServletFakes.config(FilterConfig.class, ServletFakes.context(Map.of("/WEB-INF/security-rules.conf", rules)),
				Map.of("security-provider", SdpSecurityProvider.class.getName())));
	}

	private Res run(Req req) throws Exception {
		Res res = new Res();
		filter.doFilter(req.request(), res.response(), chain);
		return res;
	}

	private static Req upload(String uri, String user, String... nameAndContent) {
		Req req = new Req(uri).basic(user, user);
		req.method = "POST";
		req.contentType = "multipart/form-data; boundary=XyZ";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes("--XyZ\r\nContent-Disposition: form-data; name=\"input_data\"\r\n\r\n{\"a\":1}\r\n".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < nameAndContent.length; i += 2) {
			body.writeBytes(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + nameAndContent[i]
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.writeBytes(nameAndContent[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.writeBytes("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		req.body = body.toByteArray();
		return req;
	}

	private static void setConfig(String parameter, String category, String value) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}

	@Test
	void signInWithSeededLogin() throws Exception {
		Res anonymous = run(new Req("/index.jsp"));
		assertEquals(401, anonymous.status);
		assertEquals("UNAUTHENTICATED", anonymous.body.toString());
		assertEquals(401, run(new Req("/index.jsp").basic("technician", "wrong")).status);

		assertEquals(200, run(new Req("/index.jsp").basic("technician", "technician")).status);
		assertEquals(ServiceDeskUtil.getInstance().getUserIdForMail("technician@localhost"), userSeen);
		assertNull(ServiceDeskUtil.getInstance().getUserId(), "the credential ends with the request");
	}

	@Test
	void roleRuleAndDynamicRoles() throws Exception {
		Res refused = run(new Req("/api/v3/attachment_settings").basic("technician", "technician"));
		assertEquals(403, refused.status);
		assertEquals("UNAUTHORISED", refused.body.toString());
		assertEquals(200, run(new Req("/api/v3/attachment_settings").basic("administrator", "administrator")).status);

		assertEquals(200, run(new Req("/test/dynamic").basic("technician", "technician").param("module", "reports")).status);
		assertEquals(403, run(new Req("/test/dynamic").basic("requester", "requester").param("module", "reports")).status);
		assertEquals(403, run(new Req("/test/dynamic").basic("technician", "technician").param("module", "other")).status);
	}

	@Test
	void integrationKeyRequestToChangeFiltersIsRefused() throws Exception {
		Req req = new Req("/api/v3/list_view_filters").basic("technician", "technician").param("input_data", "{\"list_view_filter\":{\"name\":\"k\",\"module\":\"request\"}}");
		req.method = "POST";
		req.headers.put("authtoken", "key");
		Res res = new Res();
		filter.doFilter(req.request(), res.response(), (rq, rs) -> new V3APIServlet().service(rq, rs));
		assertEquals(403, res.status);
	}

	@Test
	void attachmentUploadRule() throws Exception {
		assertEquals(200, run(upload("/api/v3/requests/1/upload", "technician", "a.exe", "MZ", "b.txt", "hello")).status);
		assertEquals("{\"a\":1}", fieldSeen);
		assertEquals("UNSUPPORTED_FILE_TYPE", itemsSeen.get(0).getException().getErrorCode());
		assertNull(itemsSeen.get(1).getException());
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), storedFiles.get(1));
		assertTrue(!itemsSeen.get(1).getUploadedFile().exists(), "stored files end with the request");

		storedFiles.clear();
		run(upload("/api/v3/attachment_settings/upload_new_extension", "administrator", "c.exe", "MZ"));
		assertNull(itemsSeen.get(0).getException());
		assertArrayEquals("MZ".getBytes(StandardCharsets.UTF_8), storedFiles.get(0));
	}

	@Test
	void removeExifMetadata() throws Exception {
		String jpeg = "\u00FF\u00D8\u00FF\u00E1\u0000\u0008Exif\u0000\u0000\u00FF\u00DB\u0000\u0003X\u00FF\u00DAscan\u00FF\u00D9";
		setConfig("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS", "true");
		try {
			run(upload("/api/v3/requests/2/upload", "technician", "p.jpg", jpeg));
		} finally {
			setConfig("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS", "false");
		}
		assertArrayEquals("\u00FF\u00D8\u00FF\u00DB\u0000\u0003X\u00FF\u00DAscan\u00FF\u00D9".getBytes(StandardCharsets.ISO_8859_1), storedFiles.get(0));
	}

	@Test
	void sixteenthUploadInAMinuteIsThrottledUnlessTurnedOff() throws Exception {
		for (int i = 0; i < 15; i++) {
			assertEquals(200, run(new Req("/api/v3/requests/3/upload").basic("technician", "technician")).status);
		}
		Res throttled = run(new Req("/api/v3/requests/3/upload").basic("technician", "technician"));
		assertEquals(429, throttled.status);
		assertEquals("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", throttled.body.toString());
		// Another user has a count of their own
		assertEquals(200, run(new Req("/api/v3/requests/3/upload").basic("administrator", "administrator")).status);

		Req importing = new Req("/api/v3/requests/3/upload").basic("technician", "technician").param("for", "import");
		for (int i = 0; i < 20; i++) {
			assertEquals(200, run(importing).status);
		}
		setConfig("DISABLE_THROTTLES", "SECURITY_SETTINGS", "true");
		try {
			assertEquals(200, run(new Req("/api/v3/requests/3/upload").basic("technician", "technician")).status);
		} finally {
			setConfig("DISABLE_THROTTLES", "SECURITY_SETTINGS", "false");
		}
	}

	@Test
	void nonLoginSolutionPages() throws Exception {
		NonLoginFilter nonLogin = new NonLoginFilter();
		FilterChain throughBoth = (req, res) -> nonLogin.doFilter(req, res, chain);
		Req req = new Req("/solutions/nonlogin/view");
		Res refused = new Res();
		filter.doFilter(req.request(), refused.response(), throughBoth);
		assertEquals("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege", refused.redirect);

		setConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true");
		try {
			Res allowed = new Res();
			userSeen = -1L;
			filter.doFilter(req.request(), allowed.response(), throughBoth);
			assertEquals(200, allowed.status);
			assertNull(userSeen, "reached without sign-in");
			// A failure further down is not answered as an empty success
			assertThrows(ServletException.class, () -> nonLogin.doFilter(req.request(), new Res().response(), (rq, rs) -> { throw new ServletException("down"); }));
		} finally {
			setConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "false");
		}
	}
}
