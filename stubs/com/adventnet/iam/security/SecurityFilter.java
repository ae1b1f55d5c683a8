// Stands in for the maker's security filter (com.adventnet.iam.security). For each request it
// finds the URL rule of WEB-INF/security-rules.conf (first match; see ActionRule for the format),
// signs the user in (plain stand-in: HTTP Basic checked against the seeded logins) and sets the
// credential AuthUtil returns, checks the Origin of state-changing requests, calls the provider's
// authorize and throttle hooks, and parses a multipart body into UploadedFileItems (request
// attribute MULTIPART_FORM_REQUEST) under the file rules the provider returns. A refused request
// gets the IAMSecurityException's error code as a text/plain body.
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

	protected static final Logger logger = Logger.getLogger(SecurityFilter.class.getName());

	static final String RULES_FILE = "/WEB-INF/security-rules.conf";
	private static final Pattern DISPOSITION_PARAM = Pattern.compile(";\\s*(name|filename)=\"([^\"]*)\"");

	private DefaultSecurityProvider provider = new DefaultSecurityProvider();
	private final List<ActionRule> rules = new ArrayList<ActionRule>();

	@Override
	public void init(FilterConfig config) throws ServletException {
		try {
			String providerClass = config.getInitParameter("security-provider");
			if (providerClass != null) {
				provider = (DefaultSecurityProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
			}
			InputStream in = config.getServletContext().getResourceAsStream(RULES_FILE);
			if (in == null) {
				throw new ServletException(RULES_FILE + " is missing");
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						rules.add(ActionRule.parse(line));
					}
				}
			}
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException("Security filter could not start", e);
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
		List<UploadedFileItem> files = null;
		MDHThreadLocal.clear();
		MDHThreadLocal.setAdditionalInfo("TEST_MODE", Boolean.FALSE);
		try {
			try {
				String path = SecurityUtil.getRequestPath(request);
				ActionRule rule = findRule(path);
				if (rule == null) {
					throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
				}
				Credential credential = signIn(request);
				if (credential == null && rule.isAuthRequired()) {
					throw new IAMSecurityException("UNAUTHENTICATED");
				}
				if (credential == null) {
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
				}
				AuthUtil.setUserCredential(credential);
				String origin = request.getHeader("Origin");
				String method = request.getMethod();
				if (origin != null && !"GET".equals(method) && !"HEAD".equals(method)
						&& !provider.isTrusted(wrapper, origin, ZSecConstants.ORIGIN_CHECK)) {
					throw new IAMSecurityException("INVALID_ORIGIN");
				}
				if (credential != null) {
					provider.authorize(wrapper, response, rule);
				}
				if (!provider.isDOSControlDisabled(wrapper, rule)) {
					checkThrottles(wrapper, rule, path);
				}
				String contentType = request.getContentType();
				if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
					files = parseMultipart(wrapper, rule, contentType);
					wrapper.setAttribute("MULTIPART_FORM_REQUEST", files);
				}
			} catch (IAMSecurityException ex) {
				refuse(response, ex);
				return;
			}
			chain.doFilter(wrapper, response);
		} finally {
			if (files != null) {
				for (UploadedFileItem item : files) {
					if (item.getUploadedFile() != null) {
						item.getUploadedFile().delete();
					}
				}
			}
			AuthUtil.setUserCredential(null);
			MDHThreadLocal.clear();
		}
	}

	@Override
	public void destroy() {
	}

	private ActionRule findRule(String path) {
		for (ActionRule rule : rules) {
			if (rule.matches(path)) {
				return rule;
			}
		}
		return null;
	}

	/** The credential of the HTTP Basic user, or null without (valid) credentials. */
	private Credential signIn(HttpServletRequest request) {
		return signIn(request.getHeader("Authorization"));
	}

	/**
	 * The credential of an HTTP Basic Authorization header (also read by the notification
	 * websocket's handshake), or null; sets the user's default portal on the thread.
	 */
	public static Credential signIn(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		// The user and, for the thread, the user's default portal
		String sql = "SELECT l.USER_ID, p.HELPDESKID FROM AaaLogin l LEFT JOIN PortalUsers p ON p.USERID = l.USER_ID AND p.ISDEFAULT = TRUE"
				+ " WHERE l.NAME = ? AND l.PASSWORD = ?";
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, decoded.substring(0, colon));
			statement.setString(2, decoded.substring(colon + 1));
			try (ResultSet rs = statement.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				long helpdeskId = rs.getLong(2);
				MDHThreadLocal.setHelpdeskId(rs.wasNull() ? MDHSettings.getInstance().getDefaultHelpdeskId() : helpdeskId);
				return new Credential(rs.getLong(1));
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Sign-in could not read the logins", e);
			return null;
		}
	}

	private void checkThrottles(SecurityRequestWrapper request, ActionRule rule, String path) {
		List<ThrottlesRule> all = new ArrayList<ThrottlesRule>();
		if (rule.getThrottles() != null) {
			all.add(rule.getThrottles());
		}
		List<ThrottlesRule> dynamic = provider.getDynamicThrottlesRuleList(request, rule);
		if (dynamic != null) {
			all.addAll(dynamic);
		}
		long now = System.currentTimeMillis();
		for (ThrottlesRule throttles : all) {
			StringBuilder key = new StringBuilder(throttles.getName());
			for (String part : throttles.getKey().split("\\+")) {
				if ("url.path".equals(part)) {
					key.append('|').append(path);
				} else if ("url.dynamic_key".equals(part)) {
					key.append('|').append(provider.getDynamicThrottlesKey(request, rule, throttles, throttles.getName()));
				}
			}
			for (ThrottleRule throttle : throttles.getThrottles()) {
				if (!throttle.hit(key.toString(), now)) {
					if (throttles.isWatchOnly()) {
						logger.log(Level.WARNING, "Throttle limit passed for {0}", key);
					} else {
						throw new IAMSecurityException("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED");
					}
				}
			}
		}
	}

	/**
	 * Reads a multipart/form-data body: form fields become parameters of the wrapper, files are
	 * stored in temporary files when the provider's (else the URL rule's) file rule allows them.
	 */
	private List<UploadedFileItem> parseMultipart(SecurityRequestWrapper request, ActionRule rule, String contentType) throws IOException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!m.find()) {
			throw new IAMSecurityException("INVALID_MULTIPART_REQUEST");
		}
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
		// The body starts with the boundary line; a leading CRLF makes every delimiter alike.
		InputStream in = new BufferedInputStream(new SequenceInputStream(
				new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.ISO_8859_1)), request.getInputStream()));
		List<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
		if (!copyUntil(in, delimiter, null)) {
			throw new IAMSecurityException("INVALID_MULTIPART_REQUEST");
		}
		while (true) {
			String after = readLine(in);
			if (after == null || after.startsWith("--")) {
				return files;
			}
			String name = null;
			String fileName = null;
			String header;
			while ((header = readLine(in)) != null && !header.isEmpty()) {
				if (header.toLowerCase().startsWith("content-disposition:")) {
					Matcher p = DISPOSITION_PARAM.matcher(header);
					while (p.find()) {
						if ("name".equals(p.group(1))) {
							name = p.group(2);
						} else {
							fileName = new File(p.group(2).replace('\\', '/')).getName();
						}
					}
				}
			}
			if (fileName == null) {
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				if (!copyUntil(in, delimiter, value)) {
					throw new IAMSecurityException("INVALID_MULTIPART_REQUEST");
				}
				if (name != null) {
					request.addParameter(name, value.toString(charset));
				}
			} else {
				UploadedFileItem item = new UploadedFileItem(name, fileName);
				files.add(item);
				if (!readFile(in, delimiter, request, rule, item)) {
					throw new IAMSecurityException("INVALID_MULTIPART_REQUEST");
				}
			}
		}
	}

	private boolean readFile(InputStream in, byte[] delimiter, SecurityRequestWrapper request, ActionRule rule, UploadedFileItem item) throws IOException {
		if (item.getFileName().isEmpty()) {
			// A file field left blank
			return copyUntil(in, delimiter, null);
		}
		UploadFileRule fileRule = provider.getDynamicFileRule(request, rule, item);
		if (fileRule == null) {
			fileRule = rule.getUploadRule();
		}
		if (fileRule != null) {
			fileRule = provider.getUpdatedFileRule(request, fileRule);
		}
		if (fileRule == null) {
			item.setException(new IAMSecurityException("UPLOAD_RULE_NOT_CONFIGURED"));
			return copyUntil(in, delimiter, null);
		}
		if (!fileRule.allowsFileName(item.getFileName())) {
			item.setException(new IAMSecurityException("UNSUPPORTED_FILE_TYPE"));
			return copyUntil(in, delimiter, null);
		}
		File file = File.createTempFile("upload", ".tmp");
		boolean complete;
		try (CountingOutputStream out = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(file)), fileRule)) {
			complete = copyUntil(in, delimiter, out);
			item.setUploadedFile(file, out.count);
		}
		if (!fileRule.allowsSize(item.getFileSize())) {
			file.delete();
			item.setUploadedFile(null, 0);
			item.setException(new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE"));
		} else if (fileRule.isRemoveExif()) {
			removeExif(file);
			item.setUploadedFile(file, file.length());
		}
		return complete;
	}

	/** Copies bytes up to the delimiter (consumed, not copied); false when the stream ends first. */
	static boolean copyUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
		byte[] pending = new byte[delimiter.length];
		int n = 0;
		int b;
		while ((b = in.read()) != -1) {
			pending[n++] = (byte) b;
			// Keep in pending only the longest tail that can still start the delimiter.
			int start = 0;
			while (!startsDelimiter(pending, start, n, delimiter)) {
				if (out != null) {
					out.write(pending[start]);
				}
				start++;
			}
			if (start > 0) {
				System.arraycopy(pending, start, pending, 0, n - start);
				n -= start;
			}
			if (n == delimiter.length) {
				return true;
			}
		}
		return false;
	}

	private static boolean startsDelimiter(byte[] pending, int start, int end, byte[] delimiter) {
		for (int i = start; i < end; i++) {
			if (pending[i] != delimiter[i - start]) {
				return false;
			}
		}
		return true;
	}

	/** A CRLF-ended header line (UTF-8, as browsers send file names), or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		if (!copyUntil(in, "\r\n".getBytes(StandardCharsets.ISO_8859_1), line)) {
			return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Drops the APP1 (EXIF) segments of a JPEG file; other files are left as they are. */
	static void removeExif(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		out.write(data, 0, 2);
		int pos = 2;
		while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF) {
			int marker = data[pos + 1] & 0xFF;
			if (marker == 0xDA) {
				// Start of scan: the image data follows up to the end
				break;
			}
			int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			if (marker != 0xE1) {
				out.write(data, pos, Math.min(length + 2, data.length - pos));
			}
			pos += length + 2;
		}
		if (pos < data.length) {
			out.write(data, pos, data.length - pos);
		}
		Files.write(file.toPath(), out.toByteArray());
	}

	private static void refuse(HttpServletResponse response, IAMSecurityException ex) throws IOException {
		String code = ex.getErrorCode();
		logger.log(Level.INFO, "Request refused: {0}", code);
		int status;
		if ("UNAUTHENTICATED".equals(code)) {
			status = HttpServletResponse.SC_UNAUTHORIZED;
			response.setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\"");
		} else if ("URL_RULE_NOT_CONFIGURED".equals(code)) {
			status = HttpServletResponse.SC_NOT_FOUND;
		} else if ("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(code)) {
			status = 429;
		} else {
			status = HttpServletResponse.SC_FORBIDDEN;
		}
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(code);
	}

	/** Counts what is written and stops storing once the file is over the rule's size limit. */
	private static class CountingOutputStream extends java.io.FilterOutputStream {
		private final UploadFileRule rule;
		long count;

		CountingOutputStream(OutputStream out, UploadFileRule rule) {
			super(out);
			this.rule = rule;
		}

		@Override
		public void write(int b) throws IOException {
			count++;
			if (rule.allowsSize(count)) {
				out.write(b);
			}
		}
	}
}
