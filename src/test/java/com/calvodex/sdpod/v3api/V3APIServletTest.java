/*
 * Drives V3APIServlet directly, with request and response built as JDK dynamic proxies. It runs on
 * its own H2 database named v3servlet, with the technician as the current user. A POST adds a list
 * view filter for the change module and a GET lists it back. Two more GETs expect 400 for
 * input_data that is not JSON and 403 for the accountcontract module.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.SDStartupListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /api/v3 over the servlet: a filter added with POST and listed with GET by the signed-in user;
 * input that is not JSON is refused.
 */
class V3APIServletTest {

	@BeforeAll
	static void boot() throws Exception {
		// Set unconditionally, so this class names its own in-memory database instead of the
		// shared one.
		System.setProperty("sd.db.url", "jdbc:h2:mem:v3servlet;DB_CLOSE_DELAY=-1");
		SDStartupListener.boot();
		// Looks up the technician's USER_ID by login name, so the servlet acts as that user.
		MDHThreadLocal.setUserId(DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "technician", QueryConstants.EQUAL)).getFirstRow("AaaLogin").getLong("USER_ID"));
	}

	/** Runs the servlet; returns {status, body}. */
	private static Object[] call(String method, String path, String inputData) throws Exception {
		// The JSON body travels as the input_data parameter; with none, getParameter gives null
		// for every name.
		Map<String, String> params = inputData == null ? Map.of() : Map.of("input_data", inputData);
		// Only getMethod, getPathInfo and getParameter answer. Every other request call, such as a
		// header lookup, returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "getMethod": return method;
				case "getPathInfo": return path;
				case "getParameter": return params.get((String) a[0]);
				default: return null;
			}
		});
		StringWriter body = new StringWriter();
		// A one-element array lets the lambda record the status. It stays 200 when the servlet
		// never calls setStatus.
		int[] status = { 200 };
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
			if ("getWriter".equals(m.getName())) {
				// Every getWriter call writes into the same StringWriter, which becomes the parsed
				// body.
				return new PrintWriter(body);
			}
			if ("setStatus".equals(m.getName())) {
				status[0] = (Integer) a[0];
			}
			return null;
		});
		new V3APIServlet().service(request, response);
		// The body must be JSON even for error statuses, or the JSONObject constructor throws.
		return new Object[] { status[0], new JSONObject(body.toString()) };
	}

	private static ClassLoader getLoader() {
		return V3APIServletTest.class.getClassLoader();
	}

	@Test
	void addListAndRefuse() throws Exception {
		Object[] added = call("POST", "/list_view_filters", "{\"list_view_filter\":{\"name\":\"Open changes\",\"module\":\"change\"}}");
		// Creating the filter answers 201, not 200.
		assertEquals(201, added[0]);
		Object[] listed = call("GET", "/list_view_filters", "{\"module\":\"change\"}");
		assertEquals(200, listed[0]);
		assertEquals("Open changes", ((JSONObject) listed[1]).getJSONArray("list_view_filters").getJSONObject(0).getString("name"));
		assertEquals(400, call("GET", "/list_view_filters", "{not json")[0]);
		assertEquals(403, call("GET", "/list_view_filters", "{\"module\":\"accountcontract\"}")[0]);
	}
}
