/*
 * Serves every HTTP method under the v3 API path. It maps the method to an entity operation,
 * requires a signed-in user, parses input_data and builds a request through SDPAPIUtil, then
 * executes it and writes the result JSON. Failures found before execution are answered at once
 * with a response_status object built by failure(). Failures during execution are read back from
 * the request and mapped to an HTTP status. Every body goes out through write, which sets the
 * status before printing.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /api/v3/*: GET reads (a record, a list, a convenience operation), POST adds, PUT updates and
 * DELETE deletes, for the signed-in user. The JSON input is the input_data parameter; the answer
 * is the response JSON with response_status. Requests from the browser are from the web client;
 * those carrying an integration key (authtoken header) are not.
 */
public class V3APIServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		EntityOperation operation = EntityOperation.fromHttpMethod(request.getMethod());
		// Set before any write, so error answers are also sent as JSON.
		response.setContentType("application/json;charset=UTF-8");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The user is checked before input_data is read, so an anonymous call gets 401 with code
		// 4002 even when its input is malformed.
		if (userId == null) {
			write(response, HttpServletResponse.SC_UNAUTHORIZED, failure(new SDPAPIException(4002)));
			return;
		}
		APIRequest apiRequest;
		try {
			String inputData = request.getParameter("input_data");
			// Missing or blank input_data gives a null input, not an empty object. Malformed JSON
			// throws a JSONException, which is answered 400 with code 4001 about input_data.
			JSONObject input = inputData == null || inputData.trim().isEmpty() ? null : new JSONObject(inputData);
			String path = request.getPathInfo() == null ? "" : request.getPathInfo();
			if (request.getParameter("for") != null) {
				// The for parameter is folded into the path as a query string, so path /requests
				// with for=x reaches newRequest as /requests?for=x.
				path = path + "?for=" + request.getParameter("for");
			}
			apiRequest = SDPAPIUtil.newRequest(path, operation, input, userId);
		} catch (JSONException e) {
			write(response, HttpServletResponse.SC_BAD_REQUEST, failure(new SDPAPIException(4001, Arrays.asList("input_data"))));
			return;
		} catch (SDPAPIException e) {
			// An SDPAPIException from building the request is answered 404, carrying that
			// exception's own code and message.
			write(response, HttpServletResponse.SC_NOT_FOUND, failure(e));
			return;
		}
		// A request with no authtoken header is marked as coming from the web client. Both values
		// are stored before execute, so the handlers run by execute can read them.
		apiRequest.setTransientValue("fromWebClient", request.getHeader("authtoken") == null);
		apiRequest.setTransientValue("MULTIPART_FORM_REQUEST", request.getAttribute("MULTIPART_FORM_REQUEST"));
		SDPAPIUtil.execute(apiRequest);
		int status = HttpServletResponse.SC_OK;
		SDPAPIException failure = SDPAPIUtil.getFailure(apiRequest);
		if (failure != null) {
			// A failure recorded on the request decides first: code 4002 gives 403, 4004 gives 500
			// and any other code gives 400. Without one, a FAILED final status in the entity
			// messages gives 400. An add that is not a convenience operation gives 201, and every
			// other case stays 200.
			status = failure.getCode() == 4002 ? HttpServletResponse.SC_FORBIDDEN : (failure.getCode() == 4004 ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST);
		} else if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
			status = HttpServletResponse.SC_BAD_REQUEST;
		} else if (operation == EntityOperation.ADD && apiRequest.convenienceOperationName == null) {
			status = HttpServletResponse.SC_CREATED;
		}
		// The body is the result JSON for the operation whatever the status, including failed
		// ones.
		write(response, status, apiRequest.result.getResultJSON(operation));
	}

	private static JSONObject failure(SDPAPIException e) {
		EntityMessages em = new EntityMessages();
		em.addFailure(e);
		// Wraps the messages under response_status, the same key a successful result uses.
		return new JSONObject().put("response_status", em.toJSON());
	}

	private static void write(HttpServletResponse response, int status, JSONObject body) throws IOException {
		response.setStatus(status);
		response.getWriter().print(body.toString());
	}
}
