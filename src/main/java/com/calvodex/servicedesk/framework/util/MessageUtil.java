/*
 * Builds status-and-message JSON for operation results, resolving the message key through a
 * resource bundle for the user id held in MDHThreadLocal.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.List;

import org.json.JSONObject;

/**
 * Status messages of operations, in the current user's language.
 */
public class MessageUtil
{
	private static MessageUtil instance = null;

	private MessageUtil()
	{
	}

	/**
	 * Created lazily on the first call; synchronized so that concurrent first calls share one
	 * instance.
	 */
	public static synchronized MessageUtil getInstance()
	{
		if(instance == null)
		{
			instance = new MessageUtil();
		}
		return instance;
	}

	/**
	 * {"status": status, "message": the text of messageKey with the params}.
	 */
	public JSONObject constructMSGForm(String status, String messageKey, List params) throws Exception
	{
		// A null parameter list becomes an empty argument array, so the message is resolved
		// without substitutions.
		Object[] args = params == null ? new Object[0] : params.toArray();
		JSONObject msgForm = new JSONObject();
		msgForm.put("status", status);
		msgForm.put("message", new SDResourceBundle(MDHThreadLocal.getUserId()).getString(messageKey, args));
		return msgForm;
	}
}
