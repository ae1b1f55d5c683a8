/*
 * Stands in for a servlet container in unit tests: each fake is a java.lang.reflect.Proxy whose
 * handler switches on the method name. Req and Res keep their state in public fields. A test fills
 * a Req, calls request() and response(), runs the filter or servlet, then reads status, headers,
 * body, cookies, redirect or forwardedTo. Any method without a case returns defaultValue of its
 * return type, so unhandled calls do nothing instead of failing.
 */
package com.calvodex.servicedesk.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Tiny java.lang.reflect.Proxy fakes of the servlet API for driving filters and servlets. */
public class ServletFakes {

	/** A request to build; request() gives the HttpServletRequest. */
	public static class Req {
		public String method = "GET";
		public String uri;
		public String contentType;
		/** The raw query string (getQueryString), null for none. */
		public String queryString;
		public byte[] body = new byte[0];
		public String remoteAddr = "127.0.0.1";
		public final Map<String, String> headers = new HashMap<String, String>();
		public final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		public final Map<String, Object> attributes = new HashMap<String, Object>();
		/** Path of the last RequestDispatcher.forward. */
		public String forwardedTo;

		public Req(String uri) {
			this.uri = uri;
		}

		/**
		 * The header is Basic plus the Base64 of user:password in UTF-8; user a with password b
		 * gives "Basic YTpi".
		 */
		public Req basic(String user, String password) {
			headers.put("Authorization", "Basic " + java.util.Base64.getEncoder()
					.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
			return this;
		}

		/**
		 * Replaces any earlier values for the name with this single value.
		 */
		public Req param(String name, String value) {
			params.put(name, new String[] { value });
			return this;
		}

		/**
		 * The handler reads the fields on every call, so changes made to the Req after request()
		 * show up in the request.
		 */
		public HttpServletRequest request() {
			return (HttpServletRequest) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (proxy, m, a) -> {
				switch (m.getName()) {
					case "getMethod": return method;
					case "getRequestURI": return uri;
					case "getRequestURL": return new StringBuffer("http://localhost:8080" + uri);
					case "getServletPath": return uri;
					// Only /api/v3/ URIs have path info, and substring(7) keeps the slash:
					// /api/v3/requests/5 gives /requests/5. The servlet path is the whole URI.
					case "getPathInfo": return uri.startsWith("/api/v3/") ? uri.substring(7) : null;
					case "getContextPath": return "";
					case "getScheme": return "http";
					case "getServerName": return "localhost";
					case "getServerPort": return 8080;
					case "getRemoteAddr": return remoteAddr;
					case "getLocale": return Locale.ENGLISH;
					case "getContentType": return contentType;
					case "getQueryString": return queryString;
					// Headers are found by exact, case-sensitive key, so the name must be spelled
					// as the test stored it.
					case "getHeader": return headers.get(a[0]);
					// The first value, or null for a name that was never set.
					case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
					case "getParameterValues": return params.get(a[0]);
					case "getParameterMap": return params;
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getAttribute": return attributes.get(a[0]);
					case "setAttribute": attributes.put((String) a[0], a[1]); return null;
					case "removeAttribute": attributes.remove(a[0]); return null;
					// Every call builds a new stream over body that starts again at its first
					// byte.
					case "getInputStream": return inputStream(body);
					case "getRequestDispatcher": return dispatcher(this, (String) a[0]);
					default: return defaultValue(m.getReturnType());
				}
			});
		}
	}

	/** A response; response() gives the HttpServletResponse. */
	public static class Res {
		public int status = 200;
		public String redirect;
		public final Map<String, String> headers = new HashMap<String, String>();
		public final StringWriter body = new StringWriter();
		/** What was written to getOutputStream. */
		public final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		/** Cookies added to the response. */
		public final java.util.List<javax.servlet.http.Cookie> cookies = new java.util.ArrayList<javax.servlet.http.Cookie>();

		public HttpServletResponse response() {
			// One writer per response() call, so every getWriter on this proxy appends to the same
			// body, and the text is there without any flush.
			PrintWriter writer = new PrintWriter(body, true);
			return (HttpServletResponse) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (proxy, m, a) -> {
				switch (m.getName()) {
					case "setStatus": status = (Integer) a[0]; return null;
					// Both sendError forms record the code, which is always the first argument;
					// the message is dropped.
					case "sendError": status = (Integer) a[0]; return null;
					case "getStatus": return status;
					// A redirect also sets status 302 and keeps the location exactly as given.
					case "sendRedirect": status = 302; redirect = (String) a[0]; return null;
					// setHeader replaces an earlier value; addHeader has no case and records
					// nothing.
					case "setHeader": headers.put((String) a[0], (String) a[1]); return null;
					case "getWriter": return writer;
					case "addCookie": cookies.add((javax.servlet.http.Cookie) a[0]); return null;
					// Each call returns a new stream, but all of them write into the same bytes
					// buffer.
					case "getOutputStream": return new javax.servlet.ServletOutputStream() {
						public void write(int b) {
							bytes.write(b);
						}
						public boolean isReady() {
							return true;
						}
						public void setWriteListener(javax.servlet.WriteListener listener) {
						}
					};
					default: return defaultValue(m.getReturnType());
				}
			});
		}
	}

	/** A context that serves WEB-INF files from src/main/webapp, or the given texts by path. */
	public static ServletContext context(Map<String, String> files) {
		return (ServletContext) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, m, a) -> {
			// Only getResourceAsStream is answered. A path in files wins; otherwise
			// /WEB-INF/web.xml is read from src/main/webapp/WEB-INF/web.xml relative to the
			// working directory, and a missing file gives null.
			if ("getResourceAsStream".equals(m.getName())) {
				if (files.containsKey(a[0])) {
					return new ByteArrayInputStream(files.get(a[0]).getBytes(StandardCharsets.UTF_8));
				}
				try {
					return new FileInputStream(new File("src/main/webapp" + a[0]));
				} catch (FileNotFoundException e) {
					return null;
				}
			}
			return defaultValue(m.getReturnType());
		});
	}

	/** A FilterConfig or ServletConfig (type) with these init parameters over the context. */
	public static <T> T config(Class<T> type, ServletContext context, Map<String, String> initParams) {
		return type.cast(Proxy.newProxyInstance(ServletFakes.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
			switch (m.getName()) {
				case "getServletContext": return context;
				case "getInitParameter": return initParams.get(a[0]);
				case "getInitParameterNames": return Collections.enumeration(initParams.keySet());
				// Both names are the simple name of the config interface, for example
				// FilterConfig.
				case "getServletName": case "getFilterName": return type.getSimpleName();
				default: return defaultValue(m.getReturnType());
			}
		}));
	}

	private static RequestDispatcher dispatcher(Req req, String path) {
		return (RequestDispatcher) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
				new Class<?>[] { RequestDispatcher.class }, (proxy, m, a) -> {
			// Any call on the dispatcher, include as well as forward, records the path and does
			// nothing else.
			req.forwardedTo = path;
			return null;
		});
	}

	private static ServletInputStream inputStream(byte[] body) {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				// Finished once every body byte has been read; read then returns -1.
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener listener) {
			}
		};
	}

	/**
	 * Gives false for boolean, 0 for int, 0L for long, and null for everything else, void
	 * included; a handled method returning any other primitive type needs its own case, because
	 * null cannot stand in for it.
	 */
	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class || type == long.class) {
			return type == int.class ? (Object) 0 : (Object) 0L;
		}
		return null;
	}
}
