/*
 * Moves one module's user-defined fields from a single shared additional-field table into one
 * table per helpdesk portal, then registers those fields as entity fields with report support.
 * UDFMigration drives the whole flow. It first makes sure category, entity and per-portal config
 * rows exist. It then copies each non-default portal's used columns and rows into a table named
 * base + "_" + helpdesk id. Next, for each portal, it converts pick list and multi select values,
 * maps fields to the entity, refreshes the field count and adds report submodules. Last, it drops
 * the base table columns that the default portal no longer uses. While the per-portal loop runs,
 * the current helpdesk id lives in MDHThreadLocal and is restored afterwards. Values are converted
 * to option ids by filling a TEMP column, dropping the original column and renaming TEMP to the
 * original name.
 */
package com.calvodex.udfmigration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDFMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(UDFMigrationUtil.class.getName());
    /**
     * Shared instance, created by the first getInstance call and reused by every later call.
     */
    private static UDFMigrationUtil udfMigrationUtil = null;

    public static UDFMigrationUtil getInstance() {
        if (udfMigrationUtil == null) {
            udfMigrationUtil = new UDFMigrationUtil();
        }
        return udfMigrationUtil;
    }

    /**
     * Runs the migration for one module. dbEntries holds values keyed as "TABLE.COLUMN" for the
     * category, entity and config rows; if it is null or empty, an existing category named by
     * module is used instead. saveOptionAsId stores option ids in place of text, and
     * hasMultiselect enables splitting of multi select values. The steps run in a fixed order:
     * column usage is read before migrateToPortalBased renames alias rows, and unused base columns
     * are dropped only after every portal has been processed.
     */
    public void UDFMigration(String module, String additionalFieldTable, String identifierFieldTable, String additionalFieldTablePKColumn, String idFieldTablePkColumn, String submoduleName, String additionalFieldTableAlias, HashMap<String, String> dbEntries, Long reportModuleId, boolean saveOptionAsId, boolean hasMultiselect) throws Exception {

        LOGGER.log(Level.INFO, "UDF Migration Started {0}", module);

        // Every helpdesk id is processed, in the order the query returns them.
        ArrayList<Long> ids = getHelpDeskIds();

        // Returns the newly built rows, or an empty data object when dbEntries is null or empty,
        // which triggers the lookup below.
        DataObject udfEntriesData = UDFEntriesDataPopulation(dbEntries, ids);

        if (udfEntriesData.isEmpty()) {
            // Looks up the module's existing category by name, joined to its entity definition, so
            // that both ids can be read the same way as for freshly built rows.
            SelectQuery squery = new SelectQueryImpl(Table.getTable("EntityCategories"));
            squery.addJoin(new Join("EntityCategories", "EntityDefinition", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            squery.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), module, QueryConstants.EQUAL));
            squery.addSelectColumn(Column.getColumn("EntityCategories", "CATEGORY_ID"));
            squery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            udfEntriesData = DataAccess.get(squery);
        }

        Long categoryID = udfEntriesData.getRow("EntityCategories").getLong("CATEGORY_ID");
        Long entityID = udfEntriesData.getRow("EntityDefinition").getLong("ENTITY_ID");

        // Taken before migrateToPortalBased runs, because that step rewrites TABLENAME on the
        // alias rows of non-default portals and a later query by base table name would no longer
        // find them.
        HashMap usedColsForEachPortal = getUsedColsForEachPortal(additionalFieldTable, ids);

        migrateToPortalBased(additionalFieldTable, usedColsForEachPortal, identifierFieldTable, additionalFieldTablePKColumn, idFieldTablePkColumn);

        // Saved because the loop below switches the thread-local helpdesk for each portal.
        Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();

        for (Long id : ids) {
            MDHThreadLocal.setHelpdeskId(id);
            // Helpdesk 1 keeps the base table; any other helpdesk uses the suffixed table, so base
            // table X with id 5 gives X_5, matching the names built in migrateToPortalBased and
            // UDFEntriesDataPopulation.
            String portalSpecificUDFTable = id == 1L ? additionalFieldTable : additionalFieldTable + "_" + id;

            DataObject udfRowsDO = getUDFRows(portalSpecificUDFTable);

            if (udfRowsDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No rows found for {0} table", portalSpecificUDFTable);
                continue;
            }

            // Field values and alias rows are converted first; the mapping, count and report steps
            // then work on the same udfRowsDO rows.
            updateUDFField(udfRowsDO, portalSpecificUDFTable, additionalFieldTablePKColumn, categoryID, saveOptionAsId, hasMultiselect);

            entityFieldMapping(udfRowsDO, entityID);

            // Counts after updateUDFField has persisted the alias rows, so TOTAL_FIELDS reflects
            // this portal's table.
            entityCategoryConfigTotalCount(portalSpecificUDFTable);

            reportForPickList(udfRowsDO, reportModuleId, submoduleName, additionalFieldTableAlias, id);
        }
        MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
        // Column usage is read again now that non-default portal aliases name their own tables;
        // deleteUnusedColumn consults only the default helpdesk's entry.
        deleteUnusedColumn(additionalFieldTable, getUsedColsForEachPortal(additionalFieldTable, ids), additionalFieldTablePKColumn);

        LOGGER.log(Level.INFO, "UDF Migration Ended {0}", module);
    }

    /**
     * Builds one EntityCategories row, one EntityDefinition row and one EntityCategoryConfig row
     * per helpdesk, and persists them in a single update. Nothing is written when data is null or
     * empty, and the empty data object is returned.
     */
    public DataObject UDFEntriesDataPopulation(HashMap<String, String> data, ArrayList<Long> helpDeskIds) throws Exception {

        LOGGER.log(Level.INFO, "UDF Data population Started");


        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();

        if (data != null && (!data.isEmpty())) {
            Row categoryRow = new Row("EntityCategories");
            categoryRow.set("NAME", data.get("ENTITYCATEGORIES.NAME"));
            categoryRow.set("BASE_TABLE", data.get("ENTITYCATEGORIES.BASE_TABLE"));
            categoryRow.set("PK_COLUMN", data.get("ENTITYCATEGORIES.PK_COLUMN"));
            categoryRow.set("TEMPLATE_ENTITY", data.get("ENTITYCATEGORIES.TEMPLATE_ENTITY"));
            categoryRow.set("MAX_COLUMNS", data.get("ENTITYCATEGORIES.MAX_COLUMNS"));

            dataObject.addRow(categoryRow);


            Row entityDefinition = new Row("EntityDefinition");
            entityDefinition.set("API_NAME", data.get("ENTITYDEFINITION.API_NAME"));
            entityDefinition.set("API_PLURAL_NAME", data.get("ENTITYDEFINITION.API_PLURAL_NAME"));
            entityDefinition.set("DISPLAY_NAME", data.get("ENTITYDEFINITION.DISPLAY_NAME"));
            entityDefinition.set("DISPLAY_PLURAL_NAME", data.get("ENTITYDEFINITION.DISPLAY_PLURAL_NAME"));
            entityDefinition.set("CREATED_BY", 1);
            entityDefinition.set("CREATED_TIME", System.currentTimeMillis());
            // CATEGORY_ID comes from the category row in the same data object, which links the
            // definition to that category when the object is persisted.
            entityDefinition.set("CATEGORY_ID", dataObject.getRow("EntityCategories").get("CATEGORY_ID"));

            dataObject.addRow(entityDefinition);

            for (Long id : helpDeskIds) {
                // Uses the same naming as the per-portal tables: id 1 gets the plain name, and id
                // 5 with name X gets X_5.
                String tableName = (id == 1L) ? data.get("ENTITYCATEGORYCONFIG.TABLE_NAME") : data.get("ENTITYCATEGORYCONFIG.TABLE_NAME") + "_" + id;
                // No multiselect table is recorded at this point, so CURRENT_MULTISELECT_TABLE is
                // written as null for every portal.
                String multiselectTableName = null;

                Row categoryConfigRow = new Row("EntityCategoryConfig");
                categoryConfigRow.set("CATEGORY_ID", dataObject.getRow("EntityCategories").get("CATEGORY_ID"));
                categoryConfigRow.set("CURRENT_TABLE", tableName);
                categoryConfigRow.set("MAX_FIELDS", data.get("ENTITYCATEGORYCONFIG.MAX_FIELDS"));
                categoryConfigRow.set("CURRENT_MULTISELECT_TABLE", multiselectTableName);
                categoryConfigRow.set("HELPDESKID", id);

                dataObject.addRow(categoryConfigRow);
            }

            // One update persists the category, definition and all config rows together.
            DataAccess.update(dataObject);
            LOGGER.log(Level.INFO, "UDF Data population Completed");
        }
        return dataObject;
    }

    /**
     * Walks every ColumnAliases row. Pick list fields, and multi select fields when hasMultiselect
     * is set, have their stored values converted. Each row then gets its API name, category and
     * field type rewritten. One update persists the alias rows together with any option rows
     * merged in by the handlers. Nothing happens on an empty data object.
     */
    public void updateUDFField(DataObject udfRowsDO, String udfTableName, String additionalFieldTablePKColumn, Long categoryID, boolean saveAsId, boolean hasMultiselect) throws Exception {

        LOGGER.log(Level.INFO, "Updating UDF ");

        if (!udfRowsDO.isEmpty()) {
            Iterator i = udfRowsDO.getRows("ColumnAliases");

            while (i.hasNext()) {
                Row udfRow = (Row) i.next();

                if("Pick List".equals(udfRow.getString("FIELD_TYPE"))) {
                    handlePickList(udfRow, udfTableName, udfRowsDO,
                            saveAsId);
                }
                // Multi select conversion runs only when the caller enables it; otherwise these
                // fields keep their text values and only the alias row is rewritten.
                if (hasMultiselect && "Multi Select".equals(udfRow.getString("FIELD_TYPE"))) {
                    handleMultiSelect(udfRow, udfTableName,
                            udfRowsDO, additionalFieldTablePKColumn,
                            saveAsId);
                }

                // Must run after the handlers above, because they match on the original FIELD_TYPE
                // strings that updateColumnAlias replaces with the new field name.
                udfRowsDO.updateRow(updateColumnAlias(udfRow, categoryID));
            }
            DataAccessUtil.getInstance().update(udfRowsDO);
        }
    }

    /**
     * Converts one pick list field. It loads the field's option rows, marks the field inactive
     * when no active option remains, and otherwise stamps the options with the field id and merges
     * them into udfField. When saveAsId is set and option rows exist, each stored text value is
     * replaced by its option id. The default value is then switched to its option id.
     */
    public void handlePickList(Row udfRow, String udfTableName, DataObject udfField,
                               boolean saveAsId) throws Exception {
        LOGGER.log(Level.INFO, "Updating UDF PickList");

        Long udfId = udfRow.getLong("COLUMNALIASESID");
        String columnName = udfRow.getString("COLUMNNAME");

        DataObject options = getOptions(udfTableName, columnName);

        // mark the field inactive when all of its options are deleted
        if (isOptionsEmpty(options)) {
            // isOptionsEmpty also returns true when there are no option rows at all, so a field
            // with no options is treated the same as one whose options are all deleted.
            udfRow.set("INACTIVE", true);
        } else {
            options = updateOptions(udfId, options); //NO I18N
            udfField.merge(options);
        }

        // isEmpty counts every option row, deleted or not, so a field whose options are all
        // deleted is still converted to ids.
        if (saveAsId && !options.isEmpty()) { //NO I18N
            // Adds a BIGINT TEMP column with a foreign key to PickListID; any failure is swallowed
            // inside addDynamicRow.
            addDynamicRow(udfTableName, "TEMP"); //NO I18N
            DataObject UDFValues = getUdfValues(udfTableName);
            Iterator j = UDFValues.getRows(udfTableName);

            while (j.hasNext()) {
                Row row = (Row) j.next();
                String value = row.getString(columnName);

                // Null or empty values leave TEMP unset, so those records hold null in the column
                // after the rename.
                if (value != null && !value.isEmpty()) { //NO I18N
                    // Exact text match against VALUE; for example, stored text "High" and an
                    // option "High" with id 12 gives TEMP = 12.
                    Long optionId = getOptionId(value, options);
                    if (optionId == null) {
                        // Text with no matching option becomes a new option row. Options are then
                        // reloaded so that later records with the same text reuse that id instead
                        // of adding another.
                        optionId = addNewOption(udfTableName, columnName, value, udfId);
                        options = getOptions(udfTableName, columnName);
                    }
                    row.set("TEMP", optionId);
                    UDFValues.updateRow(row);
                }
            }
            // The values are saved before the original column is dropped and TEMP takes its name,
            // so the column keeps its name but now holds option ids.
            DataAccessUtil.getInstance().update(UDFValues);
            CustomModuleUtil.removeColumn(udfTableName, columnName);
            renameColumn(udfTableName, columnName);
        }

        // Uses the latest options, which include any added during conversion.
        udfField.updateRow(updateDefaultOption(udfRow, options));
    }

    /**
     * Returns false as soon as one option row has IS_DELETED false, and true when every row is
     * deleted or there are no rows.
     */
    public boolean isOptionsEmpty(DataObject options) throws Exception {
        Iterator i = options.getRows("UDF_PickListValues");

        while (i.hasNext()) {
            Row row = (Row) i.next();
            if (!row.getBoolean("IS_DELETED")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts one multi select field. A record holding "A;B" is replaced by two new rows in the
     * same table, one per part, each carrying the record's key column and, in TEMP, either the
     * part's option id (saveAsId) or the part's text. The original record row is removed, the
     * original column is dropped and TEMP is renamed to it.
     */
    public void handleMultiSelect(Row udfRow, String udfTableName, DataObject udfField,
                                  String additionalFieldTablePKColumn, boolean saveAsId) throws Exception {
        Long udfId = udfRow.getLong("COLUMNALIASESID");
        String columnName = udfRow.getString("COLUMNNAME");
        DataObject options = getOptions(udfTableName, columnName);

        // TEMP is BIGINT with a foreign key to the options when ids are stored, and CHAR when the
        // text itself is kept.
        if (saveAsId) {
            addDynamicRow(udfTableName, "TEMP"); //NO I18N
        } else {
            CustomModuleUtil.addDynamicColumn(udfTableName, "TEMP", "CHAR", -1); //NO I18N
        }

        DataObject UDFValues = getUdfValues(udfTableName);
        // The iterator walks only the table's rows, so option rows merged into UDFValues below are
        // not visited.
        Iterator j = UDFValues.getRows(udfTableName);

        // Unlike handlePickList, the field is marked inactive only when no option rows exist at
        // all; deleted options still count here.
        if (options.isEmpty()) {
            udfRow.set("INACTIVE", true);
        } else {
            options = updateOptions(udfId, options); //NO I18N
            // Merged into UDFValues so the FIELD_ID changes are persisted by the same update as
            // the value rows.
            UDFValues.merge(options);
        }

        while (j.hasNext()) {
            Row row = (Row) j.next();
            String value = row.getString(columnName);
            // A null value yields no parts. "A;B" splits into "A" and "B", while an empty string
            // yields one empty part that the check below skips.
            List<String> multiSelectList = value == null ? Collections.<String>emptyList() : Arrays.asList(value.split(";")); //NO I18N

            for (String opt : multiSelectList) {
                Row multiSelect = new Row(udfTableName);
                if (value != null && !value.isEmpty()) { 
                Long optionId = getOptionId(opt, options);
                if (optionId == null) {
                    optionId = addNewOption(udfTableName, columnName, opt, udfId);
                    // Reloaded so that a later part with the same text finds the option just
                    // added.
                    options = getOptions(udfTableName, columnName);
                }
                if (saveAsId) {
                    multiSelect.set("TEMP", optionId); //NO I18N
                } else {
                    multiSelect.set("TEMP", opt); //NO I18N
                }
                multiSelect.set(additionalFieldTablePKColumn, row.get(additionalFieldTablePKColumn)); //To Tell which multiselect we are talking about
                UDFValues.addRow(multiSelect);
            }
        }
        // The source record is dropped; its data now lives only in the per-part rows added above.
        UDFValues.deleteRow(row);

    }

    // The default value text is swapped for the matching option id, if one exists.
    udfField.updateRow(updateDefaultOption(udfRow, options));
        // As in handlePickList, values are persisted before the original column is removed and
        // TEMP is renamed to its name.
        DataAccessUtil.getInstance().update(UDFValues);
        CustomModuleUtil.removeColumn(udfTableName, columnName);
        renameColumn(udfTableName, columnName);


}

    /**
     * Reads the ID column of every HelpDeskDetails row into a list, which is empty when there are
     * none.
     */
    public ArrayList<Long> getHelpDeskIds() throws Exception {
        SelectQuery helpdeskQuery = new SelectQueryImpl(Table.getTable("HelpDeskDetails")); //NO I18N
        helpdeskQuery.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        DataObject helpdeskDao = DataAccessUtil.getInstance().get(helpdeskQuery); //NO I18N
        Iterator<Row> itrHD = helpdeskDao.getRows("HelpDeskDetails"); //NO I18N
        ArrayList<Long> ids = new ArrayList<>();
        while (itrHD.hasNext()) {
            Row row = itrHD.next();
            ids.add((Long) row.get("ID")); //NO I18N
        }
        return ids;
    }

    /**
     * Replaces a non-empty default value with its option id in text form; for example, "Low" with
     * option id 7 becomes "7". A value with no matching option is left unchanged.
     */
    public Row updateDefaultOption(Row row, DataObject options) throws Exception {
        String defaultValue = row.getString("DEFAULT_VALUE");
        if (defaultValue != null && !defaultValue.equals("")) {
            Long optionId = getOptionId(defaultValue, options);
            if (optionId != null) {
                row.set("DEFAULT_VALUE", optionId.toString());
            }
        }
        return row;
    }

    /**
     * Rewrites the alias row for the entity model. If the field type's API name is P and
     * COLUMNALIASESID is 42, API_NAME becomes P_42. The row is also given the category id, and its
     * FIELD_TYPE is replaced by the type's field name. The same row object is changed in place and
     * returned.
     */
    public Row updateColumnAlias(Row row, Long categoryId) {

        String fieldType = row.getString("FIELD_TYPE");
        CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);

        Long columnAliasesId = row.getLong("COLUMNALIASESID");
        String apiName = customFieldType.getApiName();

        row.set("API_NAME", apiName + "_" + columnAliasesId);
        row.set("CATEGORY_ID", categoryId);
        row.set("FIELD_TYPE", customFieldType.getFieldName());

        return row;
    }

    /**
     * Adds one EntityFieldMapping row per alias row, linking each field id to the entity, and
     * persists them all in one update; an empty input writes nothing.
     */
    public void entityFieldMapping(DataObject udfField, Long entityId) throws Exception {

        LOGGER.log(Level.INFO, "Entry in entityFieldMapping for : {0}", entityId);

        if (!udfField.isEmpty()) {
            Iterator i = udfField.getRows("ColumnAliases");
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();

            while (i.hasNext()) {
                Row udfRow = (Row) i.next();

                Long udfId = udfRow.getLong("COLUMNALIASESID");
                Row row = new Row("EntityFieldMapping");
                row.set("ENTITY_ID", entityId);
                row.set("FIELD_ID", udfId);
                dob.addRow(row);
            }
            DataAccessUtil.getInstance().update(dob);
        }
    }

    /**
     * Counts the UDF alias rows for the table and stores that number as TOTAL_FIELDS on the config
     * row whose CURRENT_TABLE has the same name, as created by UDFEntriesDataPopulation.
     */
    public void entityCategoryConfigTotalCount(String tableName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases")); //NO I18N
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);  //NO OI18N
        // Only rows flagged IS_UDF are counted, although getUDFRows loads alias rows without this
        // filter.
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        long totalFields = executeAndGetCountFromDB(selectQuery);

        UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
        updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CURRENT_TABLE"), tableName, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Counts by fetching the rows and iterating them. Only ColumnAliases rows are counted, so it
     * suits queries on that table alone; it returns 0 when nothing matches.
     */
    public long executeAndGetCountFromDB(SelectQuery sql) throws Exception {
        long count = 0;
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator i = dob.getRows("ColumnAliases");
        while (i.hasNext()) {
            i.next();
            count++;
        }
        return count; //returns the row count
    }

    /**
     * Runs one query per helpdesk. The map holds an entry for every given id, with an empty list
     * when that helpdesk has no alias rows for the table. Each row carries only the id, column
     * name and field type.
     */
    public HashMap<Long, ArrayList<Row>> getUsedColsForEachPortal(String baseTable, ArrayList<Long> helpdeskIds) throws Exception { //the baseTable here is additionalFieldTable for example - requestudfs

        HashMap<Long, ArrayList<Row>> helpdeskIDUDFColsMap = new HashMap<>();
        for (Long helpdeskID : helpdeskIds) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases")); //NO I18N
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), baseTable, QueryConstants.EQUAL));
            sql.setCriteria(crit);
            DataObject dob = DataAccess.get(sql);

            ArrayList<Row> udfCols = new ArrayList<>();
            Iterator<Row> itr = dob.getRows("ColumnAliases");
            while (itr.hasNext()) {
                udfCols.add(itr.next());
            }

            helpdeskIDUDFColsMap.put(helpdeskID, udfCols);
        }
        return helpdeskIDUDFColsMap;
    }


    /**
     * For each non-default helpdesk, this adds the used columns to base_id and copies that
     * helpdesk's rows there with one INSERT ... SELECT. It then repoints the helpdesk's alias and
     * option rows to the new table. Finally, one delete removes every base table row whose
     * identifier row belongs to a non-default helpdesk. The per-portal table must already exist,
     * since only columns are added to it.
     */
    public void migrateToPortalBased(String additionalFieldTable, HashMap<Long, ArrayList<Row>> helpdeskIDUDFColsMap, String identifierFieldTable, String additionalFieldTablePKColumn, String idFieldTablePkColumn) throws Exception {
        LOGGER.log(Level.INFO, "Migrating UDF values to portal based Started");
        ArrayList<Row> colsUsed;
        //----------create the columns and copy the portal's rows into the table <udf table>_helpdeskid ----------------------
        for (Map.Entry<Long, ArrayList<Row>> entry : helpdeskIDUDFColsMap.entrySet()) {
            Long helpDeskID = entry.getKey();
            colsUsed = entry.getValue();
            // The default helpdesk's data stays in the base table.
            if (helpDeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
                continue;
            }
            createNewColsInOtherPortalTables(helpDeskID, colsUsed, additionalFieldTable);

            // With no used columns nothing is copied, yet this helpdesk's base rows are still
            // removed by the delete at the end.
            if (!colsUsed.isEmpty()) {
                String newTableName = additionalFieldTable + "_" + helpDeskID;
                String insertQry = "INSERT into " + newTableName + " ( " + additionalFieldTablePKColumn + ","; //NO OI18N
                String selectQry = "SELECT " + additionalFieldTable + "." + additionalFieldTablePKColumn + ",";//NO OI18N

                int i = 0;
                for (i = 0; i < colsUsed.size(); i++) {
                    String colName = (String) colsUsed.get(i).get("COLUMNNAME");
                    insertQry = insertQry + colName + " ";
                    selectQry = selectQry + additionalFieldTable + "." + colName + " ";
                    if (i != (colsUsed.size() - 1)) {
                        insertQry = insertQry + ",";
                        selectQry = selectQry + ",";
                    }
                }

                insertQry = insertQry + " )";
                selectQry = selectQry + "from " + additionalFieldTable + " INNER JOIN " + identifierFieldTable + " on " + additionalFieldTable + "." + additionalFieldTablePKColumn + "=" + identifierFieldTable + "." + idFieldTablePkColumn + " WHERE " + identifierFieldTable + ".HELPDESKID = " + helpDeskID + " ;";

                String insertFullQuery = insertQry + selectQry;
                SDQueryExecutor.execUpdate(insertFullQuery);

            }




            //--------Now move the COLUMNALIASES table and PicklistValues table rows to be corresponding to the portal based tables -----------
            if (!helpDeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
                // Renaming TABLENAME lets later lookups by table name, such as getUDFRows and
                // getOptions, find this helpdesk's fields and options under base_id.
                String updateFullQuery = "UPDATE COLUMNALIASES set tablename = '" + additionalFieldTable + "_" + helpDeskID.toString() + "' WHERE COLUMNALIASES.helpdeskid = " + helpDeskID.toString() + " and COLUMNALIASES.tablename='" + additionalFieldTable + "'";
                String updateFullQuery1 = "UPDATE UDF_PICKLISTVALUES set tablename = '" + additionalFieldTable + "_" + helpDeskID.toString() + "' where UDF_PICKLISTVALUES.helpdeskid = " + helpDeskID.toString() + " and UDF_PICKLISTVALUES.tablename='" + additionalFieldTable + "'";

                SDQueryExecutor.execUpdate(updateFullQuery);
                SDQueryExecutor.execUpdate(updateFullQuery1);

            }

        }

        //delete those rows which were moved to respecive new tables.

        DeleteQuery delQuery = new DeleteQueryImpl(additionalFieldTable);
        // Runs only after every helpdesk has been copied; deleting earlier would leave the INSERT
        // ... SELECT statements with nothing to copy.
        delQuery.addJoin(new Join(additionalFieldTable, identifierFieldTable, new String[]{additionalFieldTablePKColumn}, new String[]{idFieldTablePkColumn}, Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn(identifierFieldTable, "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.NOT_EQUAL);
        delQuery.setCriteria(crit);
        DataAccess.delete(delQuery);

        LOGGER.log(Level.INFO, "Migrating UDF values to portal based Ended");
    }

    /**
     * Drops from the base table every column that the default helpdesk's alias rows do not name,
     * keeping only the key column. If the default helpdesk uses no columns, every column except
     * the key is dropped. Each column is removed with its own ALTER.
     */
    public void deleteUnusedColumn(String baseTable, HashMap<Long, ArrayList<Row>> helpdeskIDUDFColsMap, String baseTableFKColumn) throws Exception {//the baseTable here is additionalFieldTable for example - requestudfs

        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(baseTable);
        List<String> colsInTable = tableDef.getColumnNames();

        ArrayList<Row> columnsUsed = helpdeskIDUDFColsMap.get(MDHSettings.getInstance().getDefaultHelpdeskId());
        if (!columnsUsed.isEmpty()) {
            List<String> usedCols = new ArrayList<>();
            for (Row row : columnsUsed) {
                usedCols.add((String) row.get("COLUMNNAME"));
            }
            colsInTable.removeAll(usedCols);
        }

        colsInTable.remove(baseTableFKColumn);  //keep the key column out of the columns to drop
        ArrayList<String> colsToDrop = new ArrayList<>(colsInTable);
        if (!colsToDrop.isEmpty()) {
            for (String colName : colsToDrop) {
                AlterTableQuery alterTableQuery = new AlterTableQueryImpl(baseTable);
                alterTableQuery.removeColumn(colName);
                DataAccessUtil.getInstance().alterTable(alterTableQuery);

            }
        }

        LOGGER.log(Level.INFO, "Migrating UDF : unused columns are deleted");


    }

    /**
     * Adds each used column to base_id with one ALTER per column. A name containing LONG or DATE
     * becomes BIGINT of length 19, so UDF_DATE1 is BIGINT; any other name becomes CHAR of length
     * 5000.
     */
    public void createNewColsInOtherPortalTables(Long helpDeskID, ArrayList<Row> colsUsed, String additionalFieldTable) throws Exception {
        String newTableName = additionalFieldTable + "_" + helpDeskID;

        Iterator itr = colsUsed.iterator();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String columnName = (String) row.get("COLUMNNAME");
            String dataType = "CHAR";
            int maxSize = 5000;

            if (columnName.contains("LONG") || columnName.contains("DATE")) {
                dataType = "BIGINT";
                maxSize = 19;
            }
            ColumnDefinition columnDef = new ColumnDefinition();
            columnDef.setColumnName(columnName);
            columnDef.setDataType(dataType);
            columnDef.setDisplayName(columnName);
            columnDef.setMaxLength(maxSize);

            AlterTableQueryImpl alterTable = new AlterTableQueryImpl(newTableName);
            alterTable.addColumn(columnDef);
            DataAccessUtil.getInstance().alterTable(alterTable);
        }

    }

    /**
     * Sets FIELD_ID on every option row to the given field id and returns the same data object.
     */
    public DataObject updateOptions(Long udfId, DataObject dobj) throws DataAccessException {

        Iterator i = dobj.getRows("UDF_PickListValues");//No I18N

        while (i.hasNext()) {
            Row r = (Row) i.next();
            r.set("FIELD_ID", udfId);//No I18N
            dobj.updateRow(r);
        }
        return dobj;
    }

    /**
     * The column named columnName must already be gone, because TEMP takes over its name.
     */
    public void renameColumn(String tableName, String columnName) throws Exception {
        AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);

        // Rename column name
        alterTableQuery.renameColumn("TEMP", columnName);
        DataAccessUtil.getInstance().alterTable(alterTableQuery);
    }

    /**
     * Loads every row and column of the table, the key column included, so that changed rows can
     * be written back.
     */
    public DataObject getUdfValues(String tableName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Inserts an option with VALUE_INDEX -1 and IS_DELETED set to true, so values found only in
     * stored data become deleted options. The generated PickListID is read from the data object
     * returned by the update.
     */
    public long addNewOption(String tableName, String columName, String value, Long fieldId) throws Exception {

        Row r = new Row("UDF_PickListValues");
        r.set("TABLENAME", tableName);
        r.set("COLUMNNAME", columName);
        r.set("VALUE", value);
        r.set("IS_DELETED", true);
        r.set("FIELD_ID", fieldId);
        r.set("VALUE_INDEX", -1);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(r);

        Row newRow = DataAccessUtil.getInstance().update(dobj).getRow("UDF_PickListValues");

        return newRow.getLong("PickListID");//NO I18N
    }

    /**
     * Searches only the given data object for a row whose VALUE equals the text, and returns its
     * PickListID or null when no row matches.
     */
    public Long getOptionId(String value, DataObject dobj) throws DataAccessException {
        Criteria c = new Criteria(new Column("UDF_PickListValues", "VALUE"), value, QueryConstants.EQUAL);
        Row r = dobj.getRow("UDF_PickListValues", c);
        if (r == null) {
            return null;
        }

        return r.getLong("PickListID");//NO I18N
    }

    /**
     * Returns every option row of the table and column, deleted ones included.
     */
    public DataObject getOptions(String tableName, String columnName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));//NO I18N
        sq.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));//NO I18N
        Criteria c = new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
        Criteria c1 = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
        sq.setCriteria(c.and(c1));

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Adds a BIGINT column with a foreign key to UDF_PickListValues.PickListID; returns false if
     * either step throws.
     */
    public boolean addDynamicRow(String tableName, String columnName) { //NO I18N
        try {
            CustomModuleUtil.addDynamicColumn(tableName, columnName, "BIGINT", -1);//NO I18N
            CustomModuleUtil.addForeignKey(tableName, "UDF_PickListValues", columnName, "PickListID", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches on table name alone, so the result holds alias rows of every helpdesk and is not
     * limited to rows flagged IS_UDF.
     */
    public DataObject getUDFRows(String udfTableName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));//NO I18N
        sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));//NO I18N

        Criteria c = new Criteria(new Column("ColumnAliases", "TABLENAME"), udfTableName, QueryConstants.EQUAL);

        sq.setCriteria(c);

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * For the default helpdesk, this adds only an EntityReportModule row with a null helpdesk. For
     * any other helpdesk, it copies the named report submodule with tableName as its table, copies
     * the submodule's first column row onto the copy, and then moves this helpdesk's column rows
     * from the old submodule id to the new one.
     */
    public void handleReportRelatedChanges(Long entityId, Long reportModuleId, String submoduleName, String tableName, Long helpdeskId) throws Exception {
        if (helpdeskId.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();
            Row reportModuleRow = new Row("EntityReportModule");
            reportModuleRow.set("ENTITY_ID", entityId);
            reportModuleRow.set("REPORT_ID", reportModuleId);
            reportModuleRow.set("HELPDESKID", null);
            dob.addRow(reportModuleRow);
            DataAccess.update(dob);
            return;
        }
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();

        SelectQuery sq = new SelectQueryImpl(new Table("ReportSubModules")); //NO I18N
        sq.addSelectColumn(Column.getColumn("ReportSubModules", "*")); //NO I18N
        Criteria c1 = new Criteria(new Column("ReportSubModules", "SUBMODULE_NAME"), submoduleName, QueryConstants.EQUAL); //NO I18N
        Criteria c2 = new Criteria(new Column("ReportSubModules", "MODULE_ID"), reportModuleId, QueryConstants.EQUAL); //NO I18N
        sq.setCriteria(c1.and(c2));
        DataObject data = DataAccessUtil.getInstance().get(sq);

        // Only the first matching submodule is copied, and only the first of its column rows is
        // copied below.
        Row subModuleRow = data.getFirstRow("ReportSubModules"); //NO I18N

        Row newSubModuleRow = new Row("ReportSubModules");
        newSubModuleRow.set("MODULE_ID", reportModuleId);
        newSubModuleRow.set("SUBMODULE_NAME", subModuleRow.get("SUBMODULE_NAME"));
        newSubModuleRow.set("TABLE_NAME", tableName);
        newSubModuleRow.set("TABLE_ALIAS", subModuleRow.get("TABLE_ALIAS"));
        newSubModuleRow.set("CRITERIA", subModuleRow.get("CRITERIA"));
        newSubModuleRow.set("JOIN_TYPE", subModuleRow.get("JOIN_TYPE"));
        newSubModuleRow.set("ONE2MANYRELATION", subModuleRow.get("ONE2MANYRELATION"));
        newSubModuleRow.set("CUSTOM_CRITERIA", subModuleRow.get("CUSTOM_CRITERIA"));
        newSubModuleRow.set("ISMULTIVALUE", subModuleRow.get("ISMULTIVALUE"));
        dob.addRow(newSubModuleRow);

        SelectQuery sq1 = new SelectQueryImpl(new Table("ReportColumnDetails")); //NO I18N
        sq1.addSelectColumn(Column.getColumn("ReportColumnDetails", "*")); //NO I18N
        Criteria c3 = new Criteria(new Column("ReportColumnDetails", "MAP2SUBMODULE"), subModuleRow.get("SUBMODULE_ID"), QueryConstants.EQUAL); //NO I18N
        sq1.setCriteria(c3);
        DataObject data1 = DataAccessUtil.getInstance().get(sq1);
        Row columnRow = data1.getFirstRow("ReportColumnDetails"); //NO I18N

        Row newColumnRow = new Row("ReportColumnDetails");
        newColumnRow.set("SUBMODULE_ID", columnRow.get("SUBMODULE_ID"));
        newColumnRow.set("COLUMN_NAME", columnRow.get("COLUMN_NAME"));
        newColumnRow.set("COLUMN_ALIAS", columnRow.get("COLUMN_ALIAS"));
        newColumnRow.set("DISPLAY_NAME", columnRow.get("DISPLAY_NAME"));
        newColumnRow.set("APIDISPLAY_NAME", columnRow.get("APIDISPLAY_NAME"));
        newColumnRow.set("APIDISPLAY_STATUS", columnRow.get("APIDISPLAY_STATUS"));
        newColumnRow.set("DISPLAY_STATUS", columnRow.get("DISPLAY_STATUS"));
        // Points the copied column at the new submodule row in the same data object, which links
        // the two when they are persisted together.
        newColumnRow.set("MAP2SUBMODULE", newSubModuleRow.get("SUBMODULE_ID"));
        newColumnRow.set("DATA_TYPE", columnRow.get("DATA_TYPE"));
        newColumnRow.set("ORDERID", columnRow.get("ORDERID"));
        newColumnRow.set("PICKSTATUS", columnRow.get("PICKSTATUS"));
        newColumnRow.set("HREFID", columnRow.get("HREFID"));
        dob.addRow(newColumnRow);

        DataObject reportDob = DataAccessUtil.getInstance().update(dob);

        UpdateQuery uq = new UpdateQueryImpl("ReportColumnDetails");
        // The helpdesk id is compared as an int value.
        Criteria c = new Criteria(new Column("ReportColumnDetails", "HELPDESKID"), helpdeskId.intValue(), QueryConstants.EQUAL); //NO I18N
        Criteria c5 = new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), subModuleRow.getLong("SUBMODULE_ID"), QueryConstants.EQUAL); //NO I18N
        uq.setCriteria(c.and(c5));
        // The new submodule id is read from the data object returned by the update.
        uq.setUpdateColumn("SUBMODULE_ID", reportDob.getRow("ReportSubModules").get("SUBMODULE_ID"));
        DataAccessUtil.getInstance().update(uq);
    }

    /**
     * Adds report support for each alias row whose FIELD_TYPE is still "Pick List"; other types
     * are skipped, and an empty input does nothing.
     */
    public void reportForPickList(DataObject udfField, Long reportModuleId, String additionalFieldSubModuleName, String additionalFieldTableAlias, Long helpDeskId) throws Exception {
        if (!udfField.isEmpty()) {
            Iterator i = udfField.getRows("ColumnAliases");
            while (i.hasNext()) {
                Row udfRow = (Row) i.next();
                if ("Pick List".equals(udfRow.getString("FIELD_TYPE"))) { //NO I18N
                    handleReportForPickList(reportModuleId, udfRow, additionalFieldSubModuleName, additionalFieldTableAlias, helpDeskId);
                }
            }
        }
    }

    /**
     * Creates a report submodule that LEFT joins UDF_PickListValues under an alias equal to the
     * lowercased column name. With table alias ru and column UDF_LONG1, the criteria is
     * "ru.UDF_LONG1=udf_long1.PickListID". A column row shows the option VALUE under the field's
     * display name and is hidden when the field is inactive. It then finds the module's existing
     * submodule for the UDF table and repoints that field's column row to the new submodule as
     * hidden with DATA_TYPE 2.
     */
    public void handleReportForPickList
            (Long reportModuleId, Row udfRow, String subModuleName, String additionalFieldTableAlias, long helpdeskId
            ) throws Exception {
        String tableAlias = udfRow.getString("COLUMNNAME").toLowerCase(Locale.ROOT); //NO OI18N
        String criteria = additionalFieldTableAlias + "." + udfRow.getString("COLUMNNAME") + "=" + tableAlias + ".PickListID"; //NO OI18N

        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row reportSubModule = new Row("ReportSubModules");
        reportSubModule.set("MODULE_ID", reportModuleId);
        // The name joins the report module id and field id; for example, module 3 and field 42
        // give Report_3_42.
        reportSubModule.set("SUBMODULE_NAME", "Report_" + reportModuleId.toString() + "_" + udfRow.getLong("COLUMNALIASESID")); //NO OI18N
        reportSubModule.set("TABLE_NAME", "UDF_PickListValues"); //NO OI18N
        reportSubModule.set("TABLE_ALIAS", tableAlias);
        reportSubModule.set("CRITERIA", criteria); //NO OI18N
        reportSubModule.set("JOIN_TYPE", "LEFT"); //NO OI18N
        reportSubModule.set("ONE2MANYRELATION", false); //NO OI18N
        reportSubModule.set("ISMULTIVALUE", false);  //NO OI18N
        dataObject.addRow(reportSubModule);

        Row reportColumn = new Row("ReportColumnDetails");
        // Links the column to the new submodule row in the same data object, so both are created
        // by one update.
        reportColumn.set("SUBMODULE_ID", reportSubModule.get("SUBMODULE_ID"));
        reportColumn.set("COLUMN_NAME", "VALUE"); //NO OI18N
        reportColumn.set("DISPLAY_NAME", udfRow.getString("ALIASNAME"));
        reportColumn.set("APIDISPLAY_STATUS", false); //NO OI18N
        reportColumn.set("DISPLAY_STATUS", !udfRow.getBoolean("INACTIVE"));
        reportColumn.set("MAP2SUBMODULE", "-1"); //NO OI18N
        reportColumn.set("DATA_TYPE", 4); //NO OI18N
        reportColumn.set("ORDERID", 999); //NO OI18N
        reportColumn.set("PICKSTATUS", true); //NO OI18N
        dataObject.addRow(reportColumn);

        DataAccessUtil.getInstance().update(dataObject);

        SelectQuery sq = new SelectQueryImpl(new Table("ReportSubModules")); //NO I18N
        sq.addSelectColumn(Column.getColumn("ReportSubModules", "*")); //NO I18N
        Criteria c1 = new Criteria(new Column("ReportSubModules", "SUBMODULE_NAME"), subModuleName, QueryConstants.EQUAL); //NO I18N
        Criteria c2 = new Criteria(new Column("ReportSubModules", "MODULE_ID"), reportModuleId, QueryConstants.EQUAL); //NO I18N
        sq.setCriteria(c1.and(c2));
        DataObject submoduleDO = DataAccessUtil.getInstance().get(sq);

        // When the module has no submodule with that name, only the new submodule and its column
        // are added and nothing is repointed.
        Row subModuleRow = submoduleDO.isEmpty() ? null : submoduleDO.getFirstRow("ReportSubModules"); //NO I18N

        if (subModuleRow != null) {
            UpdateQuery uq = new UpdateQueryImpl("ReportColumnDetails");
            Criteria c4 = new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), udfRow.getString("COLUMNNAME"), QueryConstants.EQUAL); //NO I18N
            Criteria c5 = new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), subModuleRow.getLong("SUBMODULE_ID"), QueryConstants.EQUAL); //NO I18N
            uq.setCriteria(c4.and(c5));
            uq.setUpdateColumn("MAP2SUBMODULE", reportSubModule.getLong("SUBMODULE_ID"));//NO I18N
            uq.setUpdateColumn("DATA_TYPE", 2); //NO I18N
            uq.setUpdateColumn("DISPLAY_STATUS", false); //NO I18N
            DataAccessUtil.getInstance().update(uq);
        }
    }
}
