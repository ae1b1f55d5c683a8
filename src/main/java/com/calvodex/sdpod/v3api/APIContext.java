/*
 * Keeps, per thread, a stack of APIRequest objects and a value map. Callers push a request before
 * running it and pop it afterward, so a request made inside another sees itself at the top, and
 * the outer one is current again once the inner one ends. The value map lives until the stack
 * empties.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The v3 API state of the current thread: the request being run (requests made in process while
 * another runs are stacked on it) and a map of values shared for the thread.
 */
public class APIContext {

	private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private APIContext() {
	}

	public static APIRequest getAPIRequest() {
		// peek returns null when no request is on the stack.
		return REQUESTS.get().peek();
	}

	public static void pushAPIRequest(APIRequest apiRequest) {
		REQUESTS.get().push(apiRequest);
	}

	/**
	 * Ends the current request; the thread map is cleared when the outermost one ends.
	 */
	public static void popAPIRequest() {
		Deque<APIRequest> requests = REQUESTS.get();
		// poll on an empty stack returns null instead of throwing, so an extra pop only clears the
		// map.
		requests.poll();
		if (requests.isEmpty()) {
			VALUES.get().clear();
		}
	}

	public static Map<String, Object> getThreadLocal() {
		return VALUES.get();
	}

	/**
	 * The user of the current request, else the signed-in user.
	 */
	public static Long getLoggedInUserId() {
		APIRequest apiRequest = getAPIRequest();
		if (apiRequest != null && apiRequest.userId != null) {
			return apiRequest.userId;
		}
		return ServiceDeskUtil.getInstance().getUserId();
	}
}
