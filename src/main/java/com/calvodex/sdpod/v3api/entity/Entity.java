/*
 * Loads the entity metadata once from the classpath into a static map, and answers lookups by name
 * or path from it. When the map has no match, it falls back to custom modules read from the
 * database and cached. Each Entity holds its settings and a map of Fields in insertion order. It
 * creates its handler and transformer on first use by reflection, passing itself to their
 * constructors. A custom module copies a template entity's settings and fields onto a
 * DynamicEntity using the category's base table, then gets its association fields; an association
 * module is built from AssociationUtil's field definitions instead.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API: its name, plural name (its path), table, fields, handler and
 * transformer. The entities come from the metadata file v3api/entities.json; the custom modules
 * stored in EntityDefinition are entities too (see DynamicEntity).
 */
public class Entity {

	private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
	private static final String METADATA_FILE = "v3api/entities.json";
	private static final String DYNAMIC_ENTITY_CACHE = "V3_DYNAMIC_ENTITY";
	private static final List<String> DYNAMIC_ENTITY_TABLES = Arrays.asList("EntityDefinition", "EntityCategories", "ModuleRelationship", "ColumnAliases", "EntityFieldMapping");
	private static final String DEFAULT_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler";
	private static final String DEFAULT_TRANSFORMER = "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer";

	/**
	 * Null until the first getEntities call. It is assigned only after the whole file is read, so
	 * a failed read leaves it null and the next call tries again.
	 */
	private static Map<String, Entity> entities = null;

	protected String name;
	protected String pluralName;
	protected String tableName;
	protected String parentEntityName;
	protected String displayKey;
	protected String handlerClass;
	protected String transformerClass;
	protected String beanClass;
	protected boolean history;
	protected boolean isAbstract;
	protected JSONObject roles;
	protected JSONObject writeProtected;
	protected List<String> cacheTables;
	protected List<String> partialFields;
	/**
	 * Keeps insertion order, which getFields, getAllTables and getIdentifierField (first
	 * identifier wins) follow.
	 */
	protected final Map<String, Field> fields = new LinkedHashMap<>();
	/**
	 * Created on the first getHandlerInstance call and then reused for every request on this
	 * entity.
	 */
	private APIHandler handler;
	private EntityTransformer transformer;

	protected Entity() {
	}

	private static synchronized Map<String, Entity> getEntities() {
		if (entities == null) {
			Map<String, Entity> loaded = new LinkedHashMap<>();
			try (InputStream in = Entity.class.getClassLoader().getResourceAsStream(METADATA_FILE)) {
				// A missing resource leaves in null, so this read throws and ends in the
				// IllegalStateException below.
				JSONObject metadata = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				for (String entityName : metadata.keySet()) {
					JSONObject entityJSON = metadata.getJSONObject(entityName);
					// Entities whose parent is "template" are built as TemplateEntity; all others
					// are plain Entity.
					Entity entity = "template".equals(entityJSON.optString("parent")) ? new TemplateEntity() : new Entity();
					entity.read(entityName, entityJSON);
					loaded.put(entityName, entity);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Could not read the entity metadata " + METADATA_FILE, e);
				throw new IllegalStateException(e);
			}
			entities = loaded;
		}
		return entities;
	}

	protected void read(String entityName, JSONObject json) {
		name = entityName;
		// Defaults: the plural name adds "s" ("request" gives "requests"), the display key is the
		// name itself, and the handler and transformer fall back to the default classes.
		pluralName = json.optString("plural_name", entityName + "s");
		tableName = json.optString("table", null);
		parentEntityName = json.optString("parent", null);
		displayKey = json.optString("display_key", entityName);
		handlerClass = json.optString("handler", DEFAULT_HANDLER);
		transformerClass = json.optString("transformer", DEFAULT_TRANSFORMER);
		beanClass = json.optString("bean", null);
		history = json.optBoolean("history");
		isAbstract = json.optBoolean("abstract");
		roles = json.optJSONObject("roles");
		writeProtected = json.optJSONObject("write_protected");
		// Without cache_tables, the entity's own table is its one cache table; with neither, the
		// list is empty.
		cacheTables = new ArrayList<>();
		JSONArray tables = json.optJSONArray("cache_tables");
		if (tables != null) {
			for (Object table : tables) {
				cacheTables.add(table.toString());
			}
		} else if (tableName != null) {
			cacheTables.add(tableName);
		}
		partialFields = new ArrayList<>();
		JSONArray partial = json.optJSONArray("partial_fields");
		if (partial != null) {
			for (Object fieldName : partial) {
				partialFields.add(fieldName.toString());
			}
		}
		JSONObject fieldsJSON = json.optJSONObject("fields");
		if (fieldsJSON != null) {
			for (String fieldName : fieldsJSON.keySet()) {
				fields.put(fieldName, Field.fromJSON(this, fieldName, fieldsJSON.getJSONObject(fieldName)));
			}
		}
	}

	/**
	 * The entity of the metadata file with this name, else the custom module with this API name;
	 * null when there is neither. Abstract entities (the field templates of custom modules) are
	 * not found.
	 */
	public static Entity getByName(String name) {
		// A null name gives null without loading the metadata.
		if (name == null) {
			return null;
		}
		Entity entity = getEntities().get(name);
		if (entity != null) {
			// An abstract entity found by name gives null directly, without a custom-module
			// lookup.
			return entity.isAbstract ? null : entity;
		}
		return getDynamicEntity("API_NAME", name);
	}

	/**
	 * The entity whose plural name is this path segment.
	 */
	public static Entity getByPath(String path) {
		for (Entity entity : getEntities().values()) {
			// A linear scan over the loaded entities; the first non-abstract match wins.
			if (!entity.isAbstract && entity.pluralName.equals(path)) {
				return entity;
			}
		}
		return getDynamicEntity("API_PLURAL_NAME", path);
	}

	/**
	 * Custom modules are read from EntityDefinition and its category (EntityCategories: the
	 * BASE_TABLE holding the records, the TEMPLATE_ENTITY whose fields they share) plus their
	 * association fields; an Association module is the entity of its relationship's records. They
	 * are cached until one of the tables they are read from changes.
	 */
	private static Entity getDynamicEntity(String column, String value) {
		// The key carries the column, so "API_NAME:x" and "API_PLURAL_NAME:x" are cached
		// separately even when they point to the same module.
		String cacheKey = column + ":" + value;
		Entity cached = (Entity) CacheUtil.getFromCache(DYNAMIC_ENTITY_CACHE, cacheKey);
		// Only found entities are cached, so an unknown name queries the database on every call.
		if (cached != null) {
			return cached;
		}
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
			query.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
			query.addSelectColumn(Column.getColumn("EntityCategories", "*"));
			query.addJoin(new Join("EntityDefinition", "EntityCategories", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("EntityDefinition", column), value, QueryConstants.EQUAL));
			DataObject dob = DataAccess.get(query);
			// No definition, or a definition without a category row, gives null.
			if (dob.isEmpty() || !dob.containsTable("EntityCategories")) {
				return null;
			}
			Row definition = dob.getFirstRow("EntityDefinition");
			Row category = dob.getFirstRow("EntityCategories");
			// Association modules are checked before the template lookup, because they are built
			// without a template.
			if (CustomModuleConstants.CustomEntityType.ASSOCIATION.getTypeName().equals(definition.getString("ENTITY_TYPE"))) {
				Entity entity = getAssociationEntity(definition);
				CacheUtil.addToCache(DYNAMIC_ENTITY_CACHE, cacheKey, entity, DYNAMIC_ENTITY_TABLES);
				return entity;
			}
			Entity template = getEntities().get(category.getString("TEMPLATE_ENTITY"));
			// An unknown template entity or a missing base table gives null, and nothing is
			// cached.
			if (template == null || category.getString("BASE_TABLE") == null) {
				return null;
			}
			Long moduleId = definition.getLong("ENTITY_ID");
			Long parentId = definition.getLong("PARENT_ID");
			// A top module 5 gives moduleId 5 and subModuleId null; a sub module 9 whose chain
			// ends at 5 gives moduleId 5 and subModuleId 9.
			DynamicEntity entity = new DynamicEntity(parentId == null ? moduleId : getRootModuleId(parentId), parentId == null ? null : moduleId);
			entity.name = definition.getString("API_NAME");
			entity.pluralName = definition.getString("API_PLURAL_NAME");
			entity.displayKey = definition.getString("DISPLAY_NAME");
			entity.tableName = category.getString("BASE_TABLE");
			// Settings are copied from the template, but isAbstract keeps its default of false, so
			// the module is found even though its template is abstract.
			entity.parentEntityName = template.parentEntityName;
			entity.handlerClass = template.handlerClass;
			entity.transformerClass = template.transformerClass;
			entity.beanClass = template.beanClass;
			entity.history = template.history;
			entity.roles = template.roles;
			entity.writeProtected = template.writeProtected;
			// Only the base table is listed, whatever cache tables the template has.
			entity.cacheTables = Arrays.asList(entity.tableName);
			entity.partialFields = template.partialFields;
			for (Field field : template.fields.values()) {
				// Each template field is re-created through copyFor with this entity and the base
				// table, keeping the template's field order.
				entity.fields.put(field.getName(), field.copyFor(entity, entity.tableName));
			}
			addAssociationFields(entity, moduleId);
			CacheUtil.addToCache(DYNAMIC_ENTITY_CACHE, cacheKey, entity, DYNAMIC_ENTITY_TABLES);
			return entity;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not read the custom module " + value, e);
			return null;
		}
	}

	/**
	 * The records of an association are the rows of its relationship's table, with the fields
	 * AssociationUtil.appendAssociationFieldsIntoMap describes ("relational_mapping" TABLE.COLUMN,
	 * "entity" the referred entity, "editable" false for a read-only field, "nullable" false for a
	 * mandatory one, "partial_field" shown where the record is referred to).
	 */
	private static Entity getAssociationEntity(Row definition) throws Exception {
		Long moduleId = definition.getLong("ENTITY_ID");
		Map<String, JSONObject> definitions = AssociationUtil.getInstance().appendAssociationFieldsIntoMap(null, CustomModuleUtil.getModuleDetails(moduleId), new LinkedHashMap<>());
		DynamicEntity entity = new DynamicEntity(moduleId, null);
		entity.name = definition.getString("API_NAME");
		entity.pluralName = definition.getString("API_PLURAL_NAME");
		entity.displayKey = definition.getString("DISPLAY_NAME");
		// The id definition's TABLE.COLUMN mapping gives the table: "T.ID" gives "T".
		String idMapping = definitions.get("id").getString("relational_mapping");
		entity.tableName = idMapping.substring(0, idMapping.indexOf('.'));
		entity.handlerClass = DEFAULT_HANDLER;
		entity.transformerClass = DEFAULT_TRANSFORMER;
		entity.cacheTables = Arrays.asList(entity.tableName);
		entity.partialFields = new ArrayList<>();
		for (Map.Entry<String, JSONObject> entry : definitions.entrySet()) {
			JSONObject fieldDef = entry.getValue();
			JSONObject json = new JSONObject();
			String mapping = fieldDef.optString("relational_mapping", null);
			if (mapping != null) {
				// The mapping is split at its first dot, so "T.C" gives table T and column C. A
				// definition without a mapping gets neither and can never be a partial field.
				json.put("table", mapping.substring(0, mapping.indexOf('.')));
				json.put("column", mapping.substring(mapping.indexOf('.') + 1));
				if (fieldDef.optBoolean("partial_field")) {
					entity.partialFields.add(entry.getKey());
				}
			}
			// Any definition naming an entity becomes a refered_field whatever its type; the
			// others keep their type or default to "string".
			json.put("type", fieldDef.has("entity") ? "refered_field" : fieldDef.optString("type", "string"));
			json.put("ref_entity", fieldDef.opt("entity"));
			json.put("identifier", fieldDef.optBoolean("identifier"));
			// editable and nullable default to true, so an unmarked field is neither read-only nor
			// mandatory.
			json.put("read_only", !fieldDef.optBoolean("editable", true));
			json.put("mandatory", !fieldDef.optBoolean("nullable", true));
			entity.fields.put(entry.getKey(), Field.fromJSON(entity, entry.getKey(), json));
		}
		return entity;
	}

	/**
	 * A module's association fields: its ColumnAliases rows (mapped to it in EntityFieldMapping)
	 * that are not additional fields and refer to an association module. Each lists the
	 * association's records holding the record on its side: SOURCE_INSTANCE_ID for the field named
	 * after the relationship's SOURCE_API_PLURAL_NAME, else DESTINATION_INSTANCE_ID.
	 */
	private static void addAssociationFields(DynamicEntity entity, Long moduleId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.addSelectColumn(Column.getColumn("ModuleRelationship", "*"));
		query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" }, new String[] { "FIELD_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ColumnAliases", "ModuleRelationship", new String[] { "REFERENCE_ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.FALSE, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), Boolean.FALSE, QueryConstants.EQUAL)));
		DataObject dob = DataAccess.get(query);
		Iterator<Row> aliases = dob.getRows("ColumnAliases");
		while (aliases.hasNext()) {
			Row alias = aliases.next();
			// Finds this alias's relationship among the rows joined into the same result.
			Row relationship = dob.getRow("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), alias.get("REFERENCE_ENTITY_ID"), QueryConstants.EQUAL));
			String name = alias.getString("API_NAME");
			boolean sourceSide = name.equals(relationship.getString("SOURCE_API_PLURAL_NAME"));
			// Each field is a read-only collection referring to the association module, named by
			// the alias's API_NAME and displayed by its ALIASNAME.
			JSONObject json = new JSONObject().put("type", "association").put("ref_entity", CustomModuleUtil.getEntityName(alias.getLong("REFERENCE_ENTITY_ID")))
					.put("collection", true).put("table", alias.getString("TABLENAME")).put("column", alias.getString("COLUMNNAME"))
					.put("referring_column", sourceSide ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID").put("read_only", true).put("standalone_crud", true)
					.put("display_key", alias.getString("ALIASNAME"));
			entity.fields.put(name, Field.fromJSON(entity, name, json));
		}
	}

	/**
	 * Walks PARENT_ID upward: 9 with parent 5, and 5 with no parent, gives 5. An id with no
	 * EntityDefinition row also ends the walk, and after 20 steps the id reached so far is
	 * returned.
	 */
	private static Long getRootModuleId(Long moduleId) throws Exception {
		Long current = moduleId;
		for (int depth = 0; depth < 20; depth++) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
			query.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
			query.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), current, QueryConstants.EQUAL));
			DataObject dob = DataAccess.get(query);
			Long parent = dob.isEmpty() ? null : dob.getFirstRow("EntityDefinition").getLong("PARENT_ID");
			if (parent == null) {
				return current;
			}
			current = parent;
		}
		return current;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return pluralName;
	}

	/**
	 * The path segment of the entity under /api/v3.
	 */
	public String getPath() {
		return pluralName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getParentEntityName() {
		return parentEntityName;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	public boolean isHistoryEnabled() {
		return history;
	}

	public List<String> getCacheTables() {
		return cacheTables;
	}

	/**
	 * The entity's table and the link tables of its collection fields.
	 */
	public List<String> getAllTables() {
		// The entity's own table comes first, then each distinct link table of a collection field,
		// in field order.
		List<String> tables = new ArrayList<>();
		if (tableName != null) {
			tables.add(tableName);
		}
		for (Field field : fields.values()) {
			if (field.isCollection() && field.getTableName() != null && !tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		return tables;
	}

	/**
	 * The roles allowed the operation ("get", "add", "update", "delete"); null when the operation
	 * is open to every signed-in user.
	 */
	public JSONArray getRoles(EntityOperation operation) {
		// The operation's lowercased name is the key, so ADD reads "add"; a roles object without
		// that key also gives null.
		return roles == null ? null : roles.optJSONArray(operation.name().toLowerCase());
	}

	/**
	 * The rule matching the records that may not be updated or deleted; null when none.
	 */
	public JSONObject getWriteProtectedRule() {
		return writeProtected;
	}

	/**
	 * The fields shown with the id where a record is referred to: those the metadata file lists
	 * under partial_fields, else "name" when the entity has it.
	 */
	public List<Field> getPartialFields() {
		List<Field> partial = new ArrayList<>();
		// "name" is the fallback only when partial_fields is empty; listed names that are not
		// fields are skipped.
		if (partialFields.isEmpty() && fields.containsKey("name")) {
			partial.add(fields.get("name"));
		}
		for (String fieldName : partialFields) {
			if (fields.containsKey(fieldName)) {
				partial.add(fields.get(fieldName));
			}
		}
		return partial;
	}

	public Field getFieldByName(String fieldName) {
		return fieldName == null ? null : fields.get(fieldName);
	}

	public List<Field> getFields() {
		// Returns a copy, so callers cannot change the entity's field map.
		return new ArrayList<>(fields.values());
	}

	public Field getIdentifierField() {
		// The first identifier field in insertion order wins; null when there is none.
		for (Field field : fields.values()) {
			if (field.isIdentifier()) {
				return field;
			}
		}
		return null;
	}

	public boolean isDynamicEntity() {
		return false;
	}

	/**
	 * True when the entity's parent chain (the "parent" of the metadata file) reaches the given
	 * entity.
	 */
	public boolean isDescendantOf(Entity ancestor) {
		if (ancestor == null) {
			return false;
		}
		String parent = parentEntityName;
		// Follows parent names through the loaded metadata only, for at most 20 steps. A parent
		// name that is not in the metadata ends the walk with false.
		for (int depth = 0; parent != null && depth < 20; depth++) {
			if (parent.equals(ancestor.getName())) {
				return true;
			}
			Entity parentEntity = getEntities().get(parent);
			parent = parentEntity != null ? parentEntity.parentEntityName : null;
		}
		return false;
	}

	/**
	 * Synchronized, so concurrent first calls still create exactly one handler per entity.
	 */
	public synchronized APIHandler getHandlerInstance() {
		if (handler == null) {
			handler = (APIHandler) newInstance(handlerClass);
		}
		return handler;
	}

	public synchronized EntityTransformer getTransformer() {
		if (transformer == null) {
			transformer = (EntityTransformer) newInstance(transformerClass);
		}
		return transformer;
	}

	private Object newInstance(String className) {
		try {
			// The class needs a public constructor taking an Entity; any failure becomes an
			// IllegalStateException naming the class and the entity.
			return Class.forName(className).getConstructor(Entity.class).newInstance(this);
		} catch (Exception e) {
			throw new IllegalStateException("Could not create " + className + " for the entity " + name, e);
		}
	}

	/**
	 * An empty bean of the entity, of the bean class the metadata file names.
	 */
	public EntityBeanObject newBean() {
		if (beanClass == null) {
			return new EntityBeanObject(this);
		}
		// The named bean class is built through the same Entity constructor, so it must accept
		// this entity.
		return (EntityBeanObject) newInstance(beanClass);
	}

	/**
	 * The JSON as a bean of the entity: objects under reference fields become beans of the
	 * referred entity, arrays under them arrays of such beans.
	 */
	public EntityBeanObject getBeanObject(JSONObject json) {
		EntityBeanObject bean = newBean();
		for (String key : json.keySet()) {
			Object value = json.get(key);
			Field field = fields.get(key);
			Entity refEntity = field != null ? field.getRefEntity() : null;
			// Only keys whose field refers to an entity are converted, recursively. Other keys,
			// and array items that are not objects, are copied unchanged.
			if (refEntity != null && value instanceof JSONObject) {
				value = refEntity.getBeanObject((JSONObject) value);
			} else if (refEntity != null && value instanceof JSONArray) {
				JSONArray beans = new JSONArray();
				for (Object item : (JSONArray) value) {
					beans.put(item instanceof JSONObject ? refEntity.getBeanObject((JSONObject) item) : item);
				}
				value = beans;
			}
			bean.put(key, value);
		}
		return bean;
	}

	public String toString() {
		return name;
	}
}
