/*
 * Reads every EntityDefinition row once, pairs each with the NAME of its EntityCategories row, and
 * keeps the result in the shared cache under SD_MODULE_DETAILS, tied to both tables. Every lookup
 * by id, name, parent, child, category or predicate then walks this one map instead of the
 * database. getCategoryId and getDefaultLayout query their tables directly, so they see current
 * rows. addDynamicColumn, removeColumn and addForeignKey change table schemas through
 * DataAccess.alterTable. Failures while reading the modules become an unchecked
 * IllegalStateException.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * The modules of EntityDefinition (system modules and custom ones) and their categories, read
 * once and kept until either table changes.
 */
public class CustomModuleUtil {

	private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());
	/**
	 * Cache key for the map of all modules; any other code that stores under this key would
	 * replace the map.
	 */
	private static final String CACHE_KEY = "SD_MODULE_DETAILS";

	private CustomModuleUtil() {
	}

	/**
	 * Every module by id, in id order.
	 */
	@SuppressWarnings("unchecked")
	private static Map<Long, SDModuleDetail> getModules() {
		Map<Long, SDModuleDetail> modules = (Map<Long, SDModuleDetail>) CacheUtil.getFromCache(CACHE_KEY);
		// Null when nothing is cached yet or when the entry was dropped after either table
		// changed; the map is then rebuilt from the database.
		if (modules == null) {
			// LinkedHashMap keeps rows in the order they were read, so name lookups, child walks
			// and filtered lists follow that order.
			modules = new LinkedHashMap<>();
			try {
				// Both tables are read whole (null criteria), and categories are matched in memory
				// with one getRow per definition instead of one query per module.
				DataObject categories = DataAccess.get("EntityCategories", null);
				DataObject definitions = DataAccess.get("EntityDefinition", null);
				Iterator<Row> rows = definitions.getRows("EntityDefinition");
				while (rows.hasNext()) {
					Row row = rows.next();
					Row category = categories.getRow("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL));
					// A definition whose category row is missing still becomes a module, with a
					// null category name; since ENTITY_ID is the key, a repeated id would keep
					// only the later row.
					modules.put(row.getLong("ENTITY_ID"), new SDModuleDetail(row, category != null ? category.getString("NAME") : null));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Could not read the modules", e);
				// Nothing is cached after a failure, so the next call reads the tables again.
				throw new IllegalStateException(e);
			}
			// Cached only after a full read; listing both tables means a change to either one
			// drops the entry.
			CacheUtil.addToCache(CACHE_KEY, modules, Arrays.asList("EntityDefinition", "EntityCategories"));
		}
		return modules;
	}

	public static SDModuleDetail getModuleDetails(Long entityId) {
		return getModules().get(entityId);
	}

	/**
	 * The module with this API name; null when there is none.
	 */
	public static SDModuleDetail getModuleDetails(String entityName) {
		// Linear scan with a case-sensitive comparison; when two modules share a name, the one
		// earlier in map order is returned.
		for (SDModuleDetail module : getModules().values()) {
			if (module.getName().equals(entityName)) {
				return module;
			}
		}
		return null;
	}

	public static String getEntityName(Long entityId) {
		SDModuleDetail module = getModuleDetails(entityId);
		return module == null ? null : module.getName();
	}

	public static Long getEntityID(String entityName) {
		SDModuleDetail module = getModuleDetails(entityName);
		return module == null ? null : module.getId();
	}

	/**
	 * The id of the category with this name; null when there is none.
	 */
	public static Long getCategoryId(String categoryName) {
		if (categoryName == null) {
			return null;
		}
		try {
			// Reads the table, not the cached map; when several categories share the name, the
			// first row's id is returned.
			DataObject dob = DataAccess.get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, QueryConstants.EQUAL));
			return dob.isEmpty() ? null : dob.getFirstRow("EntityCategories").getLong("CATEGORY_ID");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The ancestors of a module, the top one first.
	 */
	public static ArrayList<Long> getParentModules(Long moduleId) {
		ArrayList<Long> parents = new ArrayList<>();
		SDModuleDetail module = getModuleDetails(moduleId);
		// The contains check ends the walk on a cycle: if A's parent is B and B's parent is A,
		// starting from A gives [B], then [A, B], then B is already present and the loop stops.
		while (module != null && module.getParentId() != null && !parents.contains(module.getParentId())) {
			// Inserting at index 0 puts the top ancestor first: for C under B under A, the list
			// becomes [B], then [A, B].
			parents.add(0, module.getParentId());
			module = getModuleDetails(module.getParentId());
		}
		return parents;
	}

	/**
	 * Every descendant of a module (children, their children ...).
	 */
	public static ArrayList<Long> getChildModules(Long moduleId) {
		ArrayList<Long> children = new ArrayList<>();
		// Breadth-first walk: pending holds modules whose children are still to be found, so
		// descendants come out level by level. Each step scans every module.
		List<Long> pending = new ArrayList<>(Arrays.asList(moduleId));
		while (!pending.isEmpty()) {
			Long parent = pending.remove(0);
			for (SDModuleDetail module : getModules().values()) {
				// The contains check keeps a module from being queued twice, so parent ids that
				// form a cycle can not loop forever.
				if (parent.equals(module.getParentId()) && !children.contains(module.getId())) {
					children.add(module.getId());
					pending.add(module.getId());
				}
			}
		}
		return children;
	}

	/**
	 * The modules of these categories.
	 */
	public static List<SDModuleDetail> getSubEntities(List<Long> categoryIds) {
		// Keeps a module whenever the list holds its category id, in map order; a module with a
		// null category matches only if the list itself holds null.
		return getModules().values().stream().filter(m -> categoryIds.contains(m.getCategoryId())).collect(Collectors.toList());
	}

	/**
	 * Every module (system and custom) the predicate keeps.
	 */
	public static List<SDModuleDetail> getAllModuleListByPredicate(Predicate<SDModuleDetail> predicate) {
		return getModules().values().stream().filter(predicate).collect(Collectors.toList());
	}

	/**
	 * The custom modules (not the system ones) the predicate keeps.
	 */
	public static List<SDModuleDetail> getModuleListByPredicate(Predicate<SDModuleDetail> predicate) {
		// System modules (isDefault) are dropped before the caller's predicate runs, so the
		// predicate never sees them.
		return getModules().values().stream().filter(m -> !m.isDefault()).filter(predicate).collect(Collectors.toList());
	}

	/**
	 * "draft", "published" or "unpublished"; null for another id.
	 */
	public static String getStatusName(Long statusId) {
		// Compares each ModuleStatus id with equals, so a null statusId matches none and gives
		// null.
		for (CustomModuleConstants.ModuleStatus status : CustomModuleConstants.ModuleStatus.values()) {
			if (status.getId().equals(statusId)) {
				return status.getStatusName();
			}
		}
		return null;
	}

	/**
	 * The default layout of a module (EntityDefinition.LAYOUT); null when it has none.
	 */
	public static JSONObject getDefaultLayout(Entity moduleEntity, Long moduleId) throws Exception {
		// Reads the row directly rather than the cached map, so the current LAYOUT is returned;
		// only moduleId selects the row.
		DataObject dob = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
		String layout = dob.isEmpty() ? null : dob.getFirstRow("EntityDefinition").getString("LAYOUT");
		// LAYOUT text that is not a JSON object throws JSONException.
		return layout == null ? null : new JSONObject(layout);
	}

	/**
	 * Adds a column to a table of additional fields; dataType is a SQL type name ("BIGINT", or
	 * "CHAR" for text), maxLength -1 for the type's own length.
	 */
	public static void addDynamicColumn(String tableName, String columnName, String dataType, int maxLength) throws Exception {
		ColumnDefinition columnDef = new ColumnDefinition();
		columnDef.setColumnName(columnName);
		columnDef.setDataType(dataType);
		// The column's display name is simply its column name.
		columnDef.setDisplayName(columnName);
		columnDef.setMaxLength(maxLength);
		AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
		alterTable.addColumn(columnDef);
		DataAccess.alterTable(alterTable);
	}

	public static void removeColumn(String tableName, String columnName) throws Exception {
		AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
		alterTable.removeColumn(columnName);
		DataAccess.alterTable(alterTable);
	}

	/**
	 * Makes the column of the table refer to refColumn of refTable. deleteRule 0: a referred row
	 * can not be deleted while it is referred to.
	 */
	public static void addForeignKey(String tableName, String refTable, String columnName, String refColumn, int deleteRule) throws Exception {
		AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
		// The key is named from table and column, e.g. table T with column C gives T_C_FK; it maps
		// exactly one column onto one column of refTable.
		alterTable.addForeignKey(new ForeignKeyDefinition(tableName + "_" + columnName + "_FK", tableName, refTable, Collections.singletonList(columnName), Collections.singletonList(refColumn)));
		DataAccess.alterTable(alterTable);
	}
}
