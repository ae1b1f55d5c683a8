/*
 * Maps each signed-in user to their open websocket sessions and pushes text messages to them. The
 * SignIn configurator runs during the handshake and leaves the resolved user id in the endpoint
 * config's user properties. onOpen then copies it onto the session and registers the session in
 * USER_SESSIONS, which is shared static state keyed by user id. onClose and onError remove the
 * session again, and sendUserMessage walks the user's set, pruning sessions that are closed or
 * fail to send.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.authentication.Credential;
import com.adventnet.iam.security.SecurityFilter;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The notification websocket (ws://host/notifications) of signed-in browsers. The handshake signs
 * the user in from its Authorization header (HTTP Basic, as the security filter does); a socket
 * without a user is closed at once. Messages for a user go to each socket the user has open.
 */
@ServerEndpoint(value = "/notifications", configurator = NotificationServlet.SignIn.class)
public class NotificationServlet
{
	private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());
	/**
	 * Key under which the user id travels, first in the endpoint config's user properties from the
	 * handshake to onOpen, then in the session's own properties for onClose.
	 */
	static final String USER_ID = "NOTIFICATION_USER_ID";
	/**
	 * The inner sets are concurrent key sets, so sendUserMessage can remove entries while
	 * iterating them, and onOpen and onClose can change them on other threads at the same time.
	 */
	private static final Map<String, Set<Session>> USER_SESSIONS = new ConcurrentHashMap<String, Set<Session>>();

	/**
	 * Keeps the signed-in user of the handshake for the socket.
	 */
	public static class SignIn extends ServerEndpointConfig.Configurator
	{
		@Override
		public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
		{
			List<String> authorization = request.getHeaders().get("Authorization");
			try
			{
				// A missing or empty header leaves credential null, so no user id is stored and
				// onOpen closes the socket; only the first header value is tried.
				Credential credential = authorization == null || authorization.isEmpty() ? null : SecurityFilter.signIn(authorization.get(0));
				if(credential != null)
				{
					config.getUserProperties().put(USER_ID, credential.getUserId().toString());
				}
			}
			finally
			{
				// Runs whether sign-in succeeds, returns null or throws, so MDHThreadLocal is
				// cleared on the handshake thread every time.
				MDHThreadLocal.clear();
			}
		}
	}

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) throws IOException
	{
		String userId = (String) config.getUserProperties().get(USER_ID);
		if(userId == null)
		{
			session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Sign in first"));
			return;
		}
		// Copied onto the session because onClose receives only the session, not the config.
		session.getUserProperties().put(USER_ID, userId);
		// computeIfAbsent creates the user's set atomically, so two sockets of the same user
		// opening together end up in one set.
		USER_SESSIONS.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(session);
	}

	@OnClose
	public void onClose(Session session)
	{
		String userId = (String) session.getUserProperties().get(USER_ID);
		// A socket closed in onOpen for lack of a user has no id here and is skipped.
		Set<Session> sessions = userId == null ? null : USER_SESSIONS.get(userId);
		if(sessions != null)
		{
			sessions.remove(session);
		}
	}

	@OnError
	public void onError(Session session, Throwable error)
	{
		logger.log(Level.FINE, "Notification socket failed", error);
		// Reuses onClose so that a failed socket stops receiving messages.
		onClose(session);
	}

	/**
	 * Sends the message to every open socket of the user; a socket that fails is dropped.
	 */
	public static void sendUserMessage(String userId, Message message)
	{
		Set<Session> sessions = USER_SESSIONS.get(userId);
		if(sessions == null)
		{
			return;
		}
		// Serialised once and reused for every socket of the user.
		String text = message.toString();
		for(Session session : sessions)
		{
			if(!session.isOpen())
			{
				sessions.remove(session);
				continue;
			}
			try
			{
				// Blocking sends on one session must not run concurrently; locking the session
				// keeps two sendUserMessage calls for the same user from overlapping.
				synchronized(session)
				{
					session.getBasicRemote().sendText(text);
				}
			}
			catch(Exception e)
			{
				// A failure drops only this socket; the loop goes on with the user's other
				// sockets.
				logger.log(Level.INFO, "Notification could not be sent to user " + userId, e);
				sessions.remove(session);
			}
		}
	}
}
