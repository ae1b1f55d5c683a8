/*
 * Holds the enums that map stored codes for custom modules and fields to named constants, with
 * lookups from the stored text back to the constant. Nothing here reads the database; callers pass
 * in the stored value.
 */
package com.calvodex.common.util;

/**
 * Kinds and statuses of the modules stored in EntityDefinition.
 */
public class CustomModuleConstants {

	/**
	 * Only a holder for the nested enums; it is never instantiated.
	 */
	private CustomModuleConstants() {
	}

	/**
	 * The ENTITY_TYPE of a module: a web tab of its own, a sub entity or sub form shown within
	 * another module, a configuration (admin) module, or an association between two modules.
	 */
	public enum CustomEntityType {
		/**
		 * ASSOCIATION's stored name is capitalised, unlike the rest, and getType compares exactly,
		 * so "association" finds nothing.
		 */
		WEB_TAB("web_tab"), SUB_ENTITY("sub_entity"), SUB_FORM("sub_form"), CONFIGURATION("configuration"), ASSOCIATION("Association");

		private final String typeName;

		CustomEntityType(String typeName) {
			this.typeName = typeName;
		}

		public String getTypeName() {
			return typeName;
		}

		/**
		 * The kind of this ENTITY_TYPE; null for none or an unknown one.
		 */
		public static CustomEntityType getType(String typeName) {
			// A linear scan; null matches no name, so it returns null.
			for (CustomEntityType type : values()) {
				if (type.typeName.equals(typeName)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * The STATUS_ID of a module: 1 draft, 2 published, 3 unpublished.
	 */
	public enum ModuleStatus {
		/**
		 * No lookup by id is provided here; callers compare against getId.
		 */
		DRAFT(1L, "draft"), PUBLISHED(2L, "published"), UNPUBLISHED(3L, "unpublished");

		private final Long id;
		private final String statusName;

		ModuleStatus(Long id, String statusName) {
			this.id = id;
			this.statusName = statusName;
		}

		public Long getId() {
			return id;
		}

		public String getStatusName() {
			return statusName;
		}
	}

	/**
	 * The kinds of additional fields: the FIELD_TYPE of their ColumnAliases row (fieldName) and the
	 * start of their API_NAME (apiName, followed by "_" and the row's id).
	 */
	public enum CustomFieldType {
		SINGLE_LINE("Single Line", "udf_sline"), MULTI_LINE("Multi Line", "udf_mline"), PICK_LIST("Pick List", "udf_pick"),
		MULTI_SELECT("Multi Select", "udf_multiselect"), NUMERIC("Numeric", "udf_long"), DECIMAL("Decimal", "udf_double"),
		/**
		 * For example, a Numeric field whose row id is 12 has the API_NAME udf_long_12.
		 */
		DATE_TIME("Date/Time", "udf_date"), CHECKBOX("Checkbox", "udf_boolean");

		private final String fieldName;
		private final String apiName;

		CustomFieldType(String fieldName, String apiName) {
			this.fieldName = fieldName;
			this.apiName = apiName;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getApiName() {
			return apiName;
		}

		/**
		 * The kind of this FIELD_TYPE, matched ignoring case; null for an unknown one.
		 */
		public static CustomFieldType getFieldType(String fieldName) {
			for (CustomFieldType type : values()) {
				// Because case is ignored, "date/time" finds DATE_TIME; null matches nothing and
				// returns null.
				if (type.fieldName.equalsIgnoreCase(fieldName)) {
					return type;
				}
			}
			return null;
		}
	}
}
