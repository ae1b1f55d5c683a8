/*
 * An immutable value pushed to browsers, whose toString builds the JSON text that goes on the
 * socket.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A message pushed to a user's browsers over the notification websocket: its content (often a JSON
 * text), an id, its type, the module and the action it is about, and the user it is for.
 */
public class Message
{
	private final String content;
	private final Long id;
	private final String type;
	private final String module;
	private final String action;
	private final String userId;

	public Message(String content, Long id, String type, String module, String action, String userId)
	{
		this.content = content;
		this.id = id;
		this.type = type;
		this.module = module;
		this.action = action;
		this.userId = userId;
	}

	/**
	 * The text sent on the socket: {"type", "module", "action", "id", "user_id", "content"}, the
	 * content as a JSON object when it is one.
	 */
	public String toString()
	{
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("module", module);
		json.put("action", action);
		json.put("id", id);
		json.put("user_id", userId);
		// Content whose trimmed text starts with "{" is parsed and nested as an object, so it must
		// then be valid JSON; other content is sent as a plain string.
		json.put("content", content != null && content.trim().startsWith("{") ? new JSONObject(content) : (Object) content);
		return json.toString();
	}
}
