/*
 * Carries a refused v3 API request as a checked exception: a numeric status code, an optional list
 * of field names and a message fixed at construction. The message comes either from the code,
 * through the API interface implementation, or from an i18n resource key. The field-taking
 * constructors chain to a code-only or key-only form first and then set the fields. toJSON turns
 * the three into the failure object placed in a response status.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A refused v3 API request: the status code (4000 series, or an APICodes code), the fields it is
 * about and its message.
 */
public class SDPAPIException extends Exception {

	/**
	 * Final, so every constructor sets it exactly once, directly or through the one it chains to.
	 */
	private final int code;
	/**
	 * Stays null when no field is named; it is not final because the chaining constructors assign
	 * it after this(...) returns.
	 */
	private List<String> fields;

	public SDPAPIException(int code) {
		super(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(code));
		this.code = code;
	}

	public SDPAPIException(int code, List<String> fields) {
		this(code);
		this.fields = fields;
	}

	/**
	 * The code's message, about the named field.
	 */
	public SDPAPIException(int code, String field) {
		this(code, Arrays.asList(field));
	}

	/**
	 * The message is the English text of the resource key.
	 */
	public SDPAPIException(String messageKey, int code) {
		super(SDPAPIUtil.getI18NString(messageKey));
		this.code = code;
	}

	public SDPAPIException(String messageKey, int code, String field) {
		this(messageKey, code);
		this.fields = Arrays.asList(field);
	}

	/**
	 * The message of the resource key with its arguments ({0}, {1} ...), about the named field.
	 */
	public SDPAPIException(String messageKey, String field, int code, List<Object> messageArgs) {
		// With null or empty arguments the key's text is used unchanged, so it never passes
		// through MessageFormat; with arguments, a text such as "Field {0} too long" and args
		// ["name"] gives "Field name too long".
		super(messageArgs == null || messageArgs.isEmpty() ? SDPAPIUtil.getI18NString(messageKey) : java.text.MessageFormat.format(SDPAPIUtil.getI18NString(messageKey), messageArgs.toArray()));
		this.code = code;
		// A null field leaves fields null rather than a one-element list holding null, so toJSON
		// writes no field key.
		this.fields = field == null ? null : Arrays.asList(field);
	}

	public int getCode() {
		return code;
	}

	public List<String> getFields() {
		return fields;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("status_code", code);
		json.put("type", "failed");
		json.put("message", getMessage());
		if (fields != null && !fields.isEmpty()) {
			// One field is written as a plain string under "field"; two or more go into an array
			// under "fields", so [a, b] gives "fields":["a","b"].
			json.put(fields.size() == 1 ? "field" : "fields", fields.size() == 1 ? fields.get(0) : new JSONArray(fields));
		}
		return json;
	}
}
