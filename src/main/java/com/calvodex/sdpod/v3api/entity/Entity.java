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
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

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
	private static final String DEFAULT_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler";
	private static final String DEFAULT_TRANSFORMER = "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer";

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
	protected final Map<String, Field> fields = new LinkedHashMap<>();
	private APIHandler handler;
	private EntityTransformer transformer;

	protected Entity() {
	}

	private static synchronized Map<String, Entity> getEntities() {
		if (entities == null) {
			Map<String, Entity> loaded = new LinkedHashMap<>();
			try (InputStream in = Entity.class.getClassLoader().getResourceAsStream(METADATA_FILE)) {
				JSONObject metadata = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				for (String entityName : metadata.keySet()) {
					JSONObject entityJSON = metadata.getJSONObject(entityName);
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
		if (name == null) {
			return null;
		}
		Entity entity = getEntities().get(name);
		if (entity != null) {
			return entity.isAbstract ? null : entity;
		}
		return getDynamicEntity("API_NAME", name);
	}

	/**
	 * The entity whose plural name is this path segment.
	 */
	public static Entity getByPath(String path) {
		for (Entity entity : getEntities().values()) {
			if (!entity.isAbstract && entity.pluralName.equals(path)) {
				return entity;
			}
		}
		return getDynamicEntity("API_PLURAL_NAME", path);
	}

	/**
	 * Custom modules are read from EntityDefinition and its category (EntityCategories: the
	 * BASE_TABLE holding the records, the TEMPLATE_ENTITY whose fields they share), and cached
	 * until either table changes.
	 */
	private static Entity getDynamicEntity(String column, String value) {
		String cacheKey = column + ":" + value;
		Entity cached = (Entity) CacheUtil.getFromCache(DYNAMIC_ENTITY_CACHE, cacheKey);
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
			if (dob.isEmpty() || !dob.containsTable("EntityCategories")) {
				return null;
			}
			Row definition = dob.getFirstRow("EntityDefinition");
			Row category = dob.getFirstRow("EntityCategories");
			Entity template = getEntities().get(category.getString("TEMPLATE_ENTITY"));
			if (template == null || category.getString("BASE_TABLE") == null) {
				return null;
			}
			Long moduleId = definition.getLong("ENTITY_ID");
			Long parentId = definition.getLong("PARENT_ID");
			DynamicEntity entity = new DynamicEntity(parentId == null ? moduleId : getRootModuleId(parentId), parentId == null ? null : moduleId);
			entity.name = definition.getString("API_NAME");
			entity.pluralName = definition.getString("API_PLURAL_NAME");
			entity.displayKey = definition.getString("DISPLAY_NAME");
			entity.tableName = category.getString("BASE_TABLE");
			entity.parentEntityName = template.parentEntityName;
			entity.handlerClass = template.handlerClass;
			entity.transformerClass = template.transformerClass;
			entity.beanClass = template.beanClass;
			entity.history = template.history;
			entity.roles = template.roles;
			entity.writeProtected = template.writeProtected;
			entity.cacheTables = Arrays.asList(entity.tableName);
			entity.partialFields = template.partialFields;
			for (Field field : template.fields.values()) {
				entity.fields.put(field.getName(), field.copyFor(entity, entity.tableName));
			}
			CacheUtil.addToCache(DYNAMIC_ENTITY_CACHE, cacheKey, entity, Arrays.asList("EntityDefinition", "EntityCategories"));
			return entity;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not read the custom module " + value, e);
			return null;
		}
	}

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
	 * The roles allowed the operation ("get", "add", "update", "delete"); null when the operation
	 * is open to every signed-in user.
	 */
	public JSONArray getRoles(EntityOperation operation) {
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
		return new ArrayList<>(fields.values());
	}

	public Field getIdentifierField() {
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
		for (int depth = 0; parent != null && depth < 20; depth++) {
			if (parent.equals(ancestor.getName())) {
				return true;
			}
			Entity parentEntity = getEntities().get(parent);
			parent = parentEntity != null ? parentEntity.parentEntityName : null;
		}
		return false;
	}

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
