/*
 * Opens a NotificationServlet endpoint on proxy Session, RemoteEndpoint.Basic and EndpointConfig
 * objects, so tests can see what the servlet sends to one user. The config's user properties carry
 * USER_ID only when a user id is given. Every sendText is parsed as JSON and appended to messages.
 * close sets closed, which isOpen then reports.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.EndpointConfig;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.json.JSONObject;

/** A browser socket of a signed-in user opened on NotificationServlet; messages holds what it received. */
public class FakeSocket {
	public final List<JSONObject> messages = new ArrayList<JSONObject>();
	public boolean closed;

	public FakeSocket(Long userId) throws Exception {
		Map<String, Object> configProps = new HashMap<String, Object>();
		if (userId != null) {
			configProps.put(NotificationServlet.USER_ID, userId.toString());
		}
		Map<String, Object> sessionProps = new HashMap<String, Object>();
		RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteEndpoint.Basic.class },
				(p, m, a) -> "sendText".equals(m.getName()) && messages.add(new JSONObject((String) a[0])) ? null : null);
		Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "getUserProperties": return sessionProps;
				case "getBasicRemote": return remote;
				case "isOpen": return !closed;
				case "close": closed = true; return null;
				// hashCode and equals must be answered: a null for their primitive return types
				// would throw, and identity keeps each socket's session distinct.
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				// Any other method gets null, which only works for methods returning objects or
				// void.
				default: return null;
			}
		});
		EndpointConfig config = (EndpointConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EndpointConfig.class },
				(p, m, a) -> "getUserProperties".equals(m.getName()) ? configProps : null);
		// onOpen runs inside the constructor, so messages can already hold anything the servlet
		// sends on open.
		new NotificationServlet().onOpen(session, config);
	}

	/** The last message of this action ("newNotif", "notifCount", ...), or null. */
	public JSONObject last(String action) {
		// Scans from the newest message backwards, so the latest of that action wins.
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (action.equals(messages.get(i).optString("action"))) {
				return messages.get(i);
			}
		}
		return null;
	}
}
