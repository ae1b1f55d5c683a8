/*
 * Test helper that boots the whole application once per JVM, on one in-memory database, behind the
 * security filter and the action dispatcher. Each get builds a fresh request with basic
 * credentials, passes it through the filter into the servlet, and keeps the request and response
 * for the test to inspect. Because the boot happens once, saved reports, schedules and settings
 * carry over between tests and test classes.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.iam.security.SecurityFilter;
import com.calvodex.servicedesk.filter.SdpSecurityProvider;
import com.calvodex.servicedesk.mvc.ActionServlet;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.test.ServletFakes;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;

import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;

/** Drives the *.do report actions as a signed-in user through the security filter and the dispatcher. */
public class ReportRun {
	private static SecurityFilter filter;
	private static ActionServlet servlet;

	public final Req req;
	public final Res res = new Res();

	private ReportRun(Req req) {
		this.req = req;
	}

	/**
	 * The null check under the class lock makes this run once; later calls reuse the same filter,
	 * servlet and database.
	 */
	static synchronized void boot() throws Exception {
		if (filter == null) {
			// Set before the boot; the database name is fixed, so every test in the JVM shares its
			// data.
			System.setProperty("sd.db.url", "jdbc:h2:mem:reports;DB_CLOSE_DELAY=-1");
			SDStartupListener.boot();
			filter = new SecurityFilter();
			filter.init(ServletFakes.config(FilterConfig.class, ServletFakes.context(Map.of()), Map.of("security-provider", SdpSecurityProvider.class.getName())));
			servlet = new ActionServlet();
			servlet.init(ServletFakes.config(ServletConfig.class, ServletFakes.context(Map.of()), Map.of()));
		}
	}

	/** GET uri as user (password = login name) with name/value parameter pairs (also as the query string). */
	static ReportRun get(String user, String uri, String... params) throws Exception {
		boot();
		Req req = new Req(uri).basic(user, user);
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Each pair also goes into the query string with its value URL-encoded as UTF-8, so "a
			// b" is sent as "a+b".
			query.append(i > 0 ? "&" : "").append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
			String[] old = req.params.get(params[i]);
			// A repeated name grows the array by one, so two displaySubReportList pairs give an
			// array of two values; the new last slot is filled on the next line.
			String[] values = old == null ? new String[] { params[i + 1] } : java.util.Arrays.copyOf(old, old.length + 1);
			values[values.length - 1] = params[i + 1];
			req.params.put(params[i], values);
		}
		req.queryString = query.toString();
		ReportRun run = new ReportRun(req);
		filter.doFilter(req.request(), run.res.response(), (rq, rs) -> servlet.service(rq, rs));
		return run;
	}

	Object attr(String name) {
		return req.attributes.get(name);
	}

	String report() throws Exception {
		// The action leaves the rendered report in the "report" attribute as a byte stream,
		// decoded here as UTF-8.
		return ((java.io.ByteArrayOutputStream) attr("report")).toString("UTF-8");
	}
}
