/*
 * Checks the *.do dispatcher against a small mapping text supplied as the MAPPING_FILE context
 * parameter. The mappings cover a global AuthError forward, an action with a form bean and a show
 * forward, and a dispatch action that picks its method from the method parameter.
 */
package com.calvodex.servicedesk.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.servicedesk.test.ServletFakes;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;

import java.util.Map;

import javax.servlet.ServletConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActionServletTest {

	/**
	 * A global line reads forward name path. Each action line reads path, class, then options, and
	 * its forwards follow on tab-indented lines. form= names the bean class and parameter= names
	 * the request parameter holding the method; NO_RESPONSE has no path.
	 */
	private static final String MAPPINGS = "forward AuthError /jsp/AuthError.jsp\n"
			+ "/Echo.do com.calvodex.servicedesk.mvc.EchoTestAction form=com.calvodex.servicedesk.mvc.EchoTestAction$EchoForm\n"
			+ "\tforward show /jsp/Echo.jsp\n"
			+ "/EchoDispatch.do com.calvodex.servicedesk.mvc.EchoTestAction parameter=method\n"
			+ "\tforward NO_RESPONSE\n";

	private final ActionServlet servlet = new ActionServlet();

	@BeforeEach
	void init() throws Exception {
		// A fresh init before each test rereads the mappings.
		servlet.init(ServletFakes.config(ServletConfig.class,
				ServletFakes.context(Map.of(ActionServlet.MAPPING_FILE, MAPPINGS)), Map.of()));
	}

	@Test
	void actionFillsRequestAndForwardsToJsp() throws Exception {
		Req req = new Req("/Echo.do").param("reportId", "42");
		servlet.service(req.request(), new Res().response());
		// The text 42 reaches the action as a Long through the form setter, so the attribute
		// equals 42L and not the string.
		assertEquals(42L, req.attributes.get("reportId"));
		assertEquals("/jsp/Echo.jsp", req.forwardedTo);
	}

	@Test
	void dispatchParameterAndNoResponseForward() throws Exception {
		Req req = new Req("/EchoDispatch.do").param("method", "writeItself");
		Res res = new Res();
		servlet.service(req.request(), res.response());
		assertEquals("written", res.body.toString());
		// NO_RESPONSE means no forward; the text the action wrote is the whole response.
		assertNull(req.forwardedTo);
		assertEquals(200, res.status);
	}

	@Test
	void unknownMethodAndPathAreRefused() throws Exception {
		Res res = new Res();
		// wait exists on every object but is not an action method, so it is refused with 400; an
		// unmapped path gives 404.
		servlet.service(new Req("/EchoDispatch.do").param("method", "wait").request(), res.response());
		assertEquals(400, res.status);
		Res missing = new Res();
		servlet.service(new Req("/Nothing.do").request(), missing.response());
		assertEquals(404, missing.status);
	}
}
