/*
 * Tests the migration of additional asset fields from one shared table into per-portal tables and
 * entity definitions. Setup creates the asset tables and two portals, the field aliases and their
 * pick-list options, and a report column on UDF_CHAR1. The first test runs the full migration and
 * checks the moved rows, option ids, aliases, entity mappings, field counts and report joins. The
 * other tests call the single steps directly: the multi-select split, the handling of unknown
 * tables and inactive fields, and the report-module changes for a second portal.
 */
package com.calvodex.udfmigration;

import static com.calvodex.servicedesk.test.TestData.exec;
import static com.calvodex.servicedesk.test.TestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.test.TestData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The additional fields of assets kept in one table (AssetUDF) for two portals: portal 1 uses a
 * colour pick list (UDF_CHAR1) and a number, portal 2 a text field (UDF_CHAR1) and a size pick list
 * (UDF_CHAR3) with a value ("Teal") that is no option.
 */
class UDFMigrationUtilTest {

	/**
	 * One shared utility instance is used by every test.
	 */
	private static final UDFMigrationUtil UTIL = UDFMigrationUtil.getInstance();
	/**
	 * Alias ids kept for building the expected API names and report sub-module names.
	 */
	private static Long colour, size;

	@BeforeAll
	static void data() throws Exception {
		TestData.boot("udfmigration");
		insert("HelpDeskDetails", null, "ID", 2L, "NAME", "Second");
		exec("CREATE TABLE AssetInfo (ID BIGINT PRIMARY KEY, HELPDESKID BIGINT NOT NULL)");
		// Each additional field has its own column, and UDF_CHAR2 has no alias in either portal,
		// so it has no field behind it.
		exec("CREATE TABLE AssetUDF (ID BIGINT PRIMARY KEY, UDF_CHAR1 VARCHAR(250), UDF_CHAR2 VARCHAR(250), UDF_CHAR3 VARCHAR(250), UDF_LONG1 BIGINT)");
		// An almost empty target table for the second portal, holding only the key column.
		exec("CREATE TABLE AssetUDF_2 (ID BIGINT PRIMARY KEY)");
		exec("INSERT INTO AssetInfo VALUES (101, 1), (102, 1), (201, 2), (202, 2), (203, 2)");
		// 101 and 102 belong to portal 1 and 201 to 203 to portal 2. Rows 202 and 203 hold "Teal",
		// which is not an option of the size field.
		exec("INSERT INTO AssetUDF VALUES (101, 'Red', 'x', NULL, 5), (102, 'Blue', NULL, NULL, NULL), (201, 'serial 1', NULL, 'Large', NULL), (202, NULL, NULL, 'Teal', NULL), (203, NULL, NULL, 'Teal', NULL)");
		// Portal 1's colour pick list defaults to "Red"; a later assertion expects portal 2's size
		// default of "Large" to become the id of its option.
		colour = alias(1L, "Colour", "Pick List", "UDF_CHAR1", "Red");
		alias(1L, "Weight", "Numeric", "UDF_LONG1", null);
		alias(2L, "Serial", "Single Line", "UDF_CHAR1", null);
		size = alias(2L, "Size", "Pick List", "UDF_CHAR3", "Large");
		option(colour, "UDF_CHAR1", "Red", 1L);
		option(colour, "UDF_CHAR1", "Blue", 1L);
		option(size, "UDF_CHAR3", "Large", 2L);
		// A report sub-module over AssetUDF with alias audf; its UDF_CHAR1 column should later
		// point at the new pick-list join.
		Long assets = insert("ReportSubModules", "SUBMODULE_ID", "MODULE_ID", 1L, "SUBMODULE_NAME", "Asset Fields", "TABLE_NAME", "AssetUDF", "TABLE_ALIAS", "audf");
		insert("ReportColumnDetails", null, "SUBMODULE_ID", assets, "COLUMN_NAME", "UDF_CHAR1", "DISPLAY_NAME", "Colour", "DATA_TYPE", 1L, "MAP2SUBMODULE", assets);
	}

	private static Long alias(Long portal, String label, String type, String column, String defaultValue) throws Exception {
		// The API name is the lowercased label, and the migration is expected to rewrite it for
		// pick-list fields.
		return insert("ColumnAliases", "COLUMNALIASESID", "API_NAME", label.toLowerCase(), "ADMINLABEL", label, "ALIASNAME", label, "FIELD_TYPE", type, "TABLENAME", "AssetUDF",
				"COLUMNNAME", column, "DEFAULT_VALUE", defaultValue, "HELPDESKID", portal);
	}

	private static void option(Long field, String column, String value, Long portal) throws Exception {
		insert("UDF_PickListValues", null, "TABLENAME", "AssetUDF", "COLUMNNAME", column, "VALUE", value, "FIELD_ID", field, "HELPDESKID", portal);
	}

	private static Row row(String table, String column, Object value) throws Exception {
		// Reads the first row matching one equality criterion, for fetching rows by a unique
		// value.
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL)).getFirstRow(table);
	}

	private static Long optionId(String value) throws Exception {
		// Looks up the generated option id of a value so stored cells can be compared with it.
		return row("UDF_PickListValues", "VALUE", value).getLong("PICKLISTID");
	}

	@Test
	void migrationOfTwoPortals() throws Exception {
		// Column values for the new entity category, its definition and its configuration rows,
		// keyed as table.column.
		HashMap<String, String> entries = new HashMap<>();
		entries.put("ENTITYCATEGORIES.NAME", "asset_fields");
		entries.put("ENTITYCATEGORIES.MAX_COLUMNS", "40");
		entries.put("ENTITYDEFINITION.API_NAME", "asset_fields");
		entries.put("ENTITYDEFINITION.API_PLURAL_NAME", "asset_fields_list");
		entries.put("ENTITYDEFINITION.DISPLAY_NAME", "Asset Fields");
		entries.put("ENTITYCATEGORYCONFIG.TABLE_NAME", "AssetUDF");
		entries.put("ENTITYCATEGORYCONFIG.MAX_FIELDS", "40");
		UTIL.UDFMigration("asset", "AssetUDF", "AssetInfo", "ID", "ID", "Asset Fields", "audf", entries, 1L, true, false);

		// Only portal 1's rows 101 and 102 stay in AssetUDF; portal 2's rows are moved to
		// AssetUDF_2.
		assertEquals(2, DataAccess.get("AssetUDF", null).size("AssetUDF"));
		// Pick-list cells now hold option ids instead of text: "Red" in row 101 becomes the id of
		// the Red option.
		assertEquals(optionId("Red"), row("AssetUDF", "ID", 101L).getLong("UDF_CHAR1"));
		// Columns without a portal 1 field (UDF_CHAR2, and UDF_CHAR3 that only portal 2 uses) are
		// dropped from the shared table.
		assertEquals(new HashSet<>(Arrays.asList("ID", "UDF_CHAR1", "UDF_LONG1")), new HashSet<>(MetaDataUtil.getTableDefinitionByName("AssetUDF").getColumnNames()));
		assertEquals("serial 1", row("AssetUDF_2", "ID", 201L).getString("UDF_CHAR1"));
		assertEquals(optionId("Large"), row("AssetUDF_2", "ID", 201L).getLong("UDF_CHAR3"));
		// The unknown value "Teal" gets one option row, marked deleted, and both 202 and 203 point
		// to it, so no duplicate option is created.
		Row teal = row("UDF_PickListValues", "VALUE", "Teal");
		assertTrue(teal.getBoolean("IS_DELETED"));
		assertEquals(teal.getLong("PICKLISTID"), row("AssetUDF_2", "ID", 202L).getLong("UDF_CHAR3"));
		assertEquals(teal.getLong("PICKLISTID"), row("AssetUDF_2", "ID", 203L).getLong("UDF_CHAR3"));
		assertEquals(1, DataAccess.get("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), "Teal", QueryConstants.EQUAL)).size("UDF_PickListValues"));
		// The options of portal 2 are moved to the portal's new table.
		assertEquals("AssetUDF_2", row("UDF_PickListValues", "VALUE", "Large").getString("TABLENAME"));

		Row sizeAlias = row("ColumnAliases", "COLUMNALIASESID", size);
		assertEquals("AssetUDF_2", sizeAlias.getString("TABLENAME"));
		// A pick-list alias is renamed to "udf_pick_" plus its alias id, and its text default
		// becomes the option id written as a string.
		assertEquals("udf_pick_" + size, sizeAlias.getString("API_NAME"));
		assertEquals(optionId("Large").toString(), sizeAlias.getString("DEFAULT_VALUE"));
		Long category = row("EntityCategories", "NAME", "asset_fields").getLong("CATEGORY_ID");
		assertEquals(category, sizeAlias.getLong("CATEGORY_ID"));
		Long entity = row("EntityDefinition", "API_NAME", "asset_fields").getLong("ENTITY_ID");
		// All four aliases (colour, weight, serial, size) are mapped to the new entity.
		assertEquals(4, DataAccess.get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entity, QueryConstants.EQUAL)).size("EntityFieldMapping"));
		// Each table ends up with two fields: colour and weight in AssetUDF, serial and size in
		// AssetUDF_2.
		assertEquals(2, row("EntityCategoryConfig", "CURRENT_TABLE", "AssetUDF_2").getInt("TOTAL_FIELDS"));
		assertEquals(2, row("EntityCategoryConfig", "CURRENT_TABLE", "AssetUDF").getInt("TOTAL_FIELDS"));

		// Each pick-list field gets a report join named "Report_" plus the portal and alias id;
		// its criteria joins audf's column to the option table's PickListID.
		Row join = row("ReportSubModules", "SUBMODULE_NAME", "Report_1_" + colour);
		assertEquals("audf.UDF_CHAR1=udf_char1.PickListID", join.getString("CRITERIA"));
		// There are two joins to the option table, one for colour and one for size.
		assertEquals(2, DataAccess.get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "UDF_PickListValues", QueryConstants.EQUAL)).size("ReportSubModules"));
		Row oldColumn = row("ReportColumnDetails", "COLUMN_NAME", "UDF_CHAR1");
		assertEquals(join.getLong("SUBMODULE_ID"), oldColumn.getLong("MAP2SUBMODULE"));
		// The old report column is pointed at the new join and hidden.
		assertFalse(oldColumn.getBoolean("DISPLAY_STATUS"));
	}

	@Test
	void multiSelectAndSteps() throws Exception {
		exec("CREATE TABLE AssetTags (ID BIGINT NOT NULL, UDF_CHAR5 VARCHAR(250))");
		// Multi-select cells hold values separated by semicolons, and the table has no primary
		// key, so one record can span rows.
		exec("INSERT INTO AssetTags VALUES (101, 'a;b'), (102, 'b;c'), (103, NULL), (104, 'c')");
		Long tags = insert("ColumnAliases", "COLUMNALIASESID", "API_NAME", "tags", "ADMINLABEL", "Tags", "FIELD_TYPE", "Multi Select", "TABLENAME", "AssetTags", "COLUMNNAME", "UDF_CHAR5");
		insert("UDF_PickListValues", null, "TABLENAME", "AssetTags", "COLUMNNAME", "UDF_CHAR5", "VALUE", "a");
		insert("UDF_PickListValues", null, "TABLENAME", "AssetTags", "COLUMNNAME", "UDF_CHAR5", "VALUE", "b");
		// The arguments after the table name are the key column, a portal id and two flags, passed
		// as shown.
		UTIL.updateUDFField(UTIL.getUDFRows("AssetTags"), "AssetTags", "ID", 1L, true, true);
		List<String> stored = new ArrayList<>();
		DataAccess.get("AssetTags", null).getRows("AssetTags").forEachRemaining(r -> stored.add(r.get("ID") + "=" + r.get("UDF_CHAR5")));
		stored.sort(null);
		// Each value becomes its own row of option ids: 101 "a;b" gives two rows and 102 "b;c"
		// two, 103's null is dropped and 104 gives one. "c" gets an option created, since optionId
		// finds it. The strings are sorted before comparing.
		assertEquals(Arrays.asList("101=" + optionId("a"), "101=" + optionId("b"), "102=" + optionId("b"), "102=" + optionId("c"), "104=" + optionId("c")), stored);
		Row alias = row("ColumnAliases", "COLUMNALIASESID", tags);
		// A multi-select alias is renamed to "udf_multiselect_" plus its id, and the existing
		// options are linked to the field.
		assertEquals("udf_multiselect_" + tags, alias.getString("API_NAME"));
		assertEquals(tags, row("UDF_PickListValues", "VALUE", "b").getLong("FIELD_ID"));

		// A table that does not exist gives false instead of an exception.
		assertFalse(UTIL.addDynamicRow("NoSuchTable", "TEMP"));
		exec("CREATE TABLE AssetOld (ID BIGINT PRIMARY KEY, UDF_CHAR9 VARCHAR(250))");
		Long gone = insert("ColumnAliases", "COLUMNALIASESID", "API_NAME", "gone", "ADMINLABEL", "Gone", "FIELD_TYPE", "Pick List", "TABLENAME", "AssetOld", "COLUMNNAME", "UDF_CHAR9");
		insert("UDF_PickListValues", null, "TABLENAME", "AssetOld", "COLUMNNAME", "UDF_CHAR9", "VALUE", "old", "IS_DELETED", true);
		// With an empty table and the field's only option already deleted, the alias is expected
		// to be marked inactive.
		UTIL.updateUDFField(UTIL.getUDFRows("AssetOld"), "AssetOld", "ID", 1L, false, false);
		assertTrue(row("ColumnAliases", "COLUMNALIASESID", gone).getBoolean("INACTIVE"));
	}

	@Test
	void reportModuleOfEachPortal() throws Exception {
		Long entity = insert("EntityDefinition", "ENTITY_ID", "API_NAME", "asset_report", "API_PLURAL_NAME", "asset_reports", "DISPLAY_NAME", "Assets", "CATEGORY_ID", 1L);
		Long sub = insert("ReportSubModules", "SUBMODULE_ID", "MODULE_ID", 2L, "SUBMODULE_NAME", "Asset Extra", "TABLE_NAME", "AssetExtra", "TABLE_ALIAS", "aex");
		insert("ReportColumnDetails", null, "SUBMODULE_ID", sub, "COLUMN_NAME", "UDF_CHAR7", "DISPLAY_NAME", "Extra", "DATA_TYPE", 1L, "MAP2SUBMODULE", sub, "HELPDESKID", 2L);
		// With the base table name and the last argument 1, the report module row is written with
		// no HELPDESKID.
		UTIL.handleReportRelatedChanges(entity, 2L, "Asset Extra", "AssetExtra", 1L);
		assertNull(row("EntityReportModule", "ENTITY_ID", entity).get("HELPDESKID"));
		// With the portal table AssetExtra_2 and 2, the sub-module is cloned for the new table
		// with the same alias, and portal 2's column detail is moved to the clone.
		UTIL.handleReportRelatedChanges(entity, 2L, "Asset Extra", "AssetExtra_2", 2L);
		Row clone = row("ReportSubModules", "TABLE_NAME", "AssetExtra_2");
		assertEquals("aex", clone.getString("TABLE_ALIAS"));
		assertEquals(clone.getLong("SUBMODULE_ID"), row("ReportColumnDetails", "HELPDESKID", 2L).getLong("SUBMODULE_ID"));
	}
}
