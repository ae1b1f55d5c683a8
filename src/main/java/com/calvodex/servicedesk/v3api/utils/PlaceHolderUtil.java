/*
 * Recognises $(name) placeholders and turns one into a value/display pair, falling back to the
 * bare name when no resource text exists.
 */
package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONObject;

/**
 * Placeholders in criteria values, written $(name) (for example $(current_user) or $(today)):
 * they stand for a value known only when the criteria is used.
 */
public class PlaceHolderUtil {

	private PlaceHolderUtil() {
	}

	public static boolean isPlaceholder(String value) {
		// length > 3 rejects the empty "$()"; "$(x)" is the shortest value accepted.
		return value != null && value.startsWith("$(") && value.endsWith(")") && value.length() > 3;
	}

	/**
	 * {"value": the placeholder, "display_value": its text (resource key sdp.placeholder.name)}.
	 */
	public static JSONObject getDisplayJSON(String placeholder) {
		// Expects a value isPlaceholder accepts; "$(today)" gives the name today.
		String name = placeholder.substring(2, placeholder.length() - 1);
		String text = SDPAPIUtil.getI18NString("sdp.placeholder." + name);
		// getI18NString returns the key itself when it cannot resolve it, so equality with the key
		// means there is no text and the bare name is shown.
		return new JSONObject().put("value", placeholder).put("display_value", text.equals("sdp.placeholder." + name) ? name : text);
	}
}
