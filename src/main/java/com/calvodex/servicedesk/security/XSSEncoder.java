/*
 * Gives one shared instance whose encodeHTML replaces the five HTML-significant characters with
 * entities, one character at a time.
 */
package com.calvodex.servicedesk.security;

/**
 * Encodes text for safe output into HTML.
 */
public class XSSEncoder {
	private static XSSEncoder instance = null;

	private XSSEncoder() {
	}

	public static synchronized XSSEncoder getInstance() {
		if (instance == null) {
			instance = new XSSEncoder();
		}
		return instance;
	}

	/**
	 * Replaces the characters that carry meaning in HTML by their entities. Null stays null.
	 */
	public String encodeHTML(String value) {
		if (value == null) {
			return null;
		}
		// Sixteen extra characters of room hold a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			// Everything is encoded in a single pass, so the entities written here are never
			// encoded again. Text that already holds an entity is encoded once more: "&lt;"
			// becomes "&amp;lt;".
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
