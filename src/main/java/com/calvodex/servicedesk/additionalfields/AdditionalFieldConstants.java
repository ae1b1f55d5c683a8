/*
 * Holds fixed values for additional fields. The list is unmodifiable, so add or remove on it
 * throws UnsupportedOperationException.
 */
package com.calvodex.servicedesk.additionalfields;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the additional fields.
 */
public class AdditionalFieldConstants {

	/**
	 * The field types whose value is chosen from the field's options.
	 */
	public static final List<String> SELECTABLE_FIELD_TYPES = Collections.unmodifiableList(Arrays.asList("Pick List", "Multi Select"));

	private AdditionalFieldConstants() {
	}
}
