/*
 * Runs the standard operations of an entity whose records live in one main table. Each operation
 * hook of PreDefaultEntityHandler checks the navigation path and authorization, builds a
 * SelectQuery or DataObject, runs it through DataAccess and renders rows with the entity's
 * transformer. Writes go through convertToDO, which validates input with getValidatedValues and
 * toColumnValue; after a successful write the record is read back and history is added. Update
 * must store the old rows under OLD_DO before convertToDO runs. Subclasses narrow behaviour
 * through the protected hooks for scope, allowed values, collection links and history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default handler: get, list (list_info paging, sort and search), add, update and delete
 * over the entity's table through the persistence layer, plus metainfo, allowed values, total
 * count and history. Entities marked "history" in the metadata file get an AdminAuditHistory row
 * (with AdminAuditHistoryDiff rows) and a system log line for each add, update and delete.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	/**
	 * Key of the transient request value carrying the stored rows from update to convertToDO,
	 * which clones them; an update that reaches convertToDO without it cannot build its rows.
	 */
	private static final String OLD_DO = "V3_OLD_DO";
	/**
	 * One generator shared by every handler and thread for image tokens.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Main table of every record query, count and write here; rows of fields stored in other
	 * tables are not read from it.
	 */
	protected String getTableName() {
		return entity.getTableName();
	}

	/**
	 * Column of the identifier field, used for id criteria, tie-break sorting and reading ids back
	 * from rows.
	 */
	protected String getIdColumn() {
		return entity.getIdentifierField().getColumnName();
	}

	// ------------------------------------------------------------------ scoping hooks

	/**
	 * Restricts every query of the entity (get, list, search); called on a query without
	 * criteria of its own.
	 */
	public void applyEntityScope(SelectQuery query) {
	}

	/**
	 * Restricts the records a list shows to the requesting user; called after applyEntityScope.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/**
	 * The entity the criteria fields of a record refer to.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		// The handled entity itself unless a subclass answers otherwise.
		return entity;
	}

	// ------------------------------------------------------------------ reading

	protected SelectQuery newSelectQuery() {
		// Every column of the main table; callers add scope, criteria, joins, sorting and range.
		SelectQuery query = new SelectQueryImpl(Table.getTable(getTableName()));
		query.addSelectColumn(Column.getColumn(getTableName(), "*"));
		return query;
	}

	/**
	 * The stored rows of the record (with entity scope), or null when there is none.
	 */
	protected DataObject getRecordDO(Long id) throws Exception {
		SelectQuery query = newSelectQuery();
		applyEntityScope(query);
		// The id condition is merged with whatever criteria the scope set, so the scope still
		// applies to a lookup by id.
		query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn(getTableName(), getIdColumn()), id, QueryConstants.EQUAL)));
		DataObject dob = DataAccess.get(query);
		// Without the table no row matched; null lets callers report 4001.
		return dob.containsTable(getTableName()) ? dob : null;
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		DataObject dob = getRecordDO(id);
		// Used after writes to return the stored state; the request comes from the thread's
		// APIContext.
		return dob == null ? null : (EntityBeanObject) convertToJSON(APIContext.getAPIRequest(), dob);
	}

	/**
	 * The first record (by id) the rule matches, as stored; null when none does.
	 */
	public EntityBeanObject searchAndGet(Rule rule) throws Exception {
		List<Join> joins = new ArrayList<>();
		// The rule becomes criteria over the entity and may add joins to the list, which are put
		// on the query before the criteria are set.
		Criteria criteria = rule.getExpression().toCriteria(entity, joins);
		SelectQuery query = newSelectQuery();
		applyEntityScope(query);
		joins.forEach(query::addJoin);
		query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
		// Ascending id with a one-row range returns the lowest matching id, e.g. matches 8 and 3
		// give 3.
		query.addSortColumn(new SortColumn(Column.getColumn(getTableName(), getIdColumn()), true));
		query.setRange(new Range(1, 1));
		DataObject dob = DataAccess.get(query);
		if (!dob.containsTable(getTableName())) {
			return null;
		}
		// Only the first main-table row is passed on for conversion.
		return (EntityBeanObject) convertToJSON(APIContext.getAPIRequest(), dob.getDataObject(Arrays.asList(getTableName()), dob.getFirstRow(getTableName())));
	}

	/**
	 * The first record of the entity's table in the DataObject as a bean.
	 */
	protected JSONObject convertToJSON(APIRequest apiRequest, DataObject dob) throws Exception {
		// A DataObject holding several records still renders one bean, from its first main-table
		// row.
		return rowToBean(dob.getFirstRow(getTableName()), null, null);
	}

	private EntityBeanObject rowToBean(Row row, ListInfo listInfo, Map<String, Map<Long, JSONObject>> partials) throws Exception {
		EntityTransformer transformer = entity.getTransformer();
		EntityBeanObject bean = entity.newBean();
		Long id = row.getLong(getIdColumn());
		for (Field field : entity.getFields()) {
			// Skipped: fields without a column, UDF holders and single-valued fields of other
			// tables, whose values this row does not hold; collection fields pass, since their
			// values come from the link table.
			if (field.getColumnName() == null || field.isUDFHolder() || (!field.isCollection() && !getTableName().equalsIgnoreCase(field.getTableName()))) {
				continue;
			}
			if (field.isCollection()) {
				// One link-table query per collection field and record.
				transformer.putInJSONArray(bean, field, getCollectionIds(field, id), listInfo);
				continue;
			}
			Object value = row.get(field.getColumnName());
			// In a list the referred record is built from the preloaded map, id first, then each
			// partial field, so rows cost no query; a referred record no longer stored gets null
			// partial fields.
			if (partials != null && field.getRefEntity() != null && value != null) {
				Long refId = ((Number) value).longValue();
				Entity refEntity = field.getRefEntity();
				transformer.putRefObjectForListView(bean, field, refEntity, refEntity.getIdentifierField(), refId, listInfo);
				JSONObject partial = partials.get(field.getName()).get(refId);
				for (Field partialField : refEntity.getPartialFields()) {
					transformer.putRefObjectForListView(bean, field, refEntity, partialField, partial != null ? partial.opt(partialField.getName()) : null, listInfo);
				}
			} else {
				// Outside a list, or for fields that refer to nothing, the transformer converts
				// the value itself and reads any referred record on its own.
				transformer.putInJSONObject(bean, field, value, listInfo);
			}
		}
		return bean;
	}

	/**
	 * The referred ids of a collection field of a record, from its link table.
	 */
	protected List<Long> getCollectionIds(Field field, Long id) throws Exception {
		// Link rows whose referring column holds the record id, narrowed by
		// getCriteriaForCollectionField; e.g. link rows (5, 11), (5, 12), (6, 11) and id 5 give
		// [11, 12].
		Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), getReferringColumnName(field)), id, QueryConstants.EQUAL);
		criteria = SDPAPIUtil.mergeCriteria(criteria, getCriteriaForCollectionField(field, id));
		DataObject dob = DataAccess.get(field.getTableName(), criteria);
		List<Long> ids = new ArrayList<>();
		Iterator<Row> rows = dob.getRows(field.getTableName());
		while (rows.hasNext()) {
			Long refId = rows.next().getLong(field.getColumnName());
			// Link rows with a null referred id are left out.
			if (refId != null) {
				ids.add(refId);
			}
		}
		return ids;
	}

	/**
	 * The link table column that holds the record's id, for a collection field.
	 */
	public String getReferringColumnName(Field field) {
		// Every collection read through getCollectionIds uses this; delete and write use the
		// field's referring column directly.
		return field.getReferringColumn();
	}

	/**
	 * More criteria on the link table rows of a collection field; none by default.
	 */
	public Criteria getCriteriaForCollectionField(Field field, Long id) {
		// Its result is merged with the referring-column criteria, so null leaves only that
		// criteria.
		return null;
	}

	@Override
	protected APIResult get(APIRequest apiRequest) throws Exception {
		// The parent link is checked before the read, so an id not linked to its parent fails with
		// 4007 even when the record exists.
		validateNavigation(apiRequest);
		DataObject dob = getRecordDO(apiRequest.entityId);
		if (dob == null) {
			// Also given when the entity scope hides the record.
			throw new SDPAPIException(4001, Arrays.asList("id"));
		}
		EntityBeanObject bean = (EntityBeanObject) convertToJSON(apiRequest, dob);
		// Authorization runs after the read and receives the rendered bean.
		authorize(new AuthInfo(EntityOperation.GET, null, false, apiRequest.navigationInfo), bean, apiRequest);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName(), false);
		List<String> include = apiRequest.inputData.getInclude();
		// fillAllowedValues sees the bean before transformEntityJSON runs on it.
		if (include != null && include.contains("allowed_values")) {
			fillAllowedValues(apiRequest.inputData, er, bean);
		}
		entity.getTransformer().transformEntityJSON(bean, null, null, apiRequest.navigationInfo);
		er.setData(bean);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * Adds allowed values to a single record's response; nothing by default.
	 */
	protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
	}

	/**
	 * A record reached through a parent (/parent/id/field/child_id) must be one the parent
	 * refers to; the parent's handler checks it (given the navigation of the request, whose
	 * field is the parent's).
	 */
	private void validateNavigation(APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		// Only a path naming both a parent record and a child id is checked here; lists through a
		// parent are narrowed by getNavigationCriteria instead.
		if (nav != null && nav.getParentEntityId() != null && apiRequest.entityId != null) {
			// The parent's handler must be a DefaultEntityHandler, or the cast throws
			// ClassCastException.
			DefaultEntityHandler parentHandler = (DefaultEntityHandler) nav.getParentEntity().getHandlerInstance();
			parentHandler.validateRelationship(nav.getParentEntity(), nav.getParentEntityId(), nav.getRefField(), new Long[] { apiRequest.entityId }, nav);
		}
	}

	/**
	 * For a list reached through a parent record: only the records it refers to.
	 */
	protected Criteria getNavigationCriteria(NavigationInfo nav) throws Exception {
		// Top-level requests, or a path without a parent id, get no extra criteria.
		if (nav == null || nav.getParentEntityId() == null) {
			return null;
		}
		Field refField = nav.getRefField();
		Column idColumn = Column.getColumn(getTableName(), getIdColumn());
		List<Long> ids = new ArrayList<>();
		// A collection takes its ids through the parent handler's getCollectionIds, so that
		// handler's link hooks apply; a single field takes the value in the parent's row.
		if (refField.isCollection()) {
			ids.addAll(((DefaultEntityHandler) nav.getParentEntity().getHandlerInstance()).getCollectionIds(refField, nav.getParentEntityId()));
		} else {
			String parentIdColumn = nav.getParentEntity().getIdentifierField().getColumnName();
			DataObject dob = DataAccess.get(refField.getTableName(), new Criteria(Column.getColumn(refField.getTableName(), parentIdColumn), nav.getParentEntityId(), QueryConstants.EQUAL));
			Long refId = dob.isEmpty() ? null : dob.getFirstRow(refField.getTableName()).getLong(refField.getColumnName());
			if (refId != null) {
				ids.add(refId);
			}
		}
		// No linked id gives an id-equals-null criteria rather than none, so the list is not left
		// unrestricted; ids [4, 9] give id IN (4, 9).
		return ids.isEmpty() ? new Criteria(idColumn, null, QueryConstants.EQUAL) : new Criteria(idColumn, ids.toArray(), QueryConstants.IN);
	}

	/**
	 * The list query: entity scope, the user's scoping rules, then the navigation and search
	 * criteria of the request.
	 */
	protected SelectQuery getListQuery(APIRequest apiRequest, ListInfo listInfo) throws Exception {
		SelectQuery query = newSelectQuery();
		applyEntityScope(query);
		// A request policy with skipScoping bypasses the user's scoping rules but never the entity
		// scope.
		if (!apiRequest.requestPolicy.skipScoping) {
			applyScopingRulesForSelectQuery(query, apiRequest);
		}
		List<Join> joins = new ArrayList<>();
		Criteria criteria = getNavigationCriteria(apiRequest.navigationInfo);
		// Navigation and search criteria are merged first, their joins added, then the result
		// merged with the scope criteria already on the query.
		criteria = SDPAPIUtil.mergeCriteria(criteria, getSearchCriteria(listInfo, entity, joins));
		joins.forEach(query::addJoin);
		query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
		return query;
	}

	/**
	 * search_criteria as a rule; search_fields as "contains" for text fields and "is" for the
	 * others.
	 */
	protected Criteria getSearchCriteria(ListInfo listInfo, Entity searchEntity, List<Join> joins) throws Exception {
		Criteria criteria = null;
		// search_criteria and every search_fields entry are merged into one criteria.
		if (listInfo.getSearchCriteria() != null) {
			criteria = RuleParser.fromJSON(listInfo.getSearchCriteria()).toCriteria(searchEntity, joins);
		}
		JSONObject searchFields = listInfo.getSearchFields();
		if (searchFields != null) {
			for (String fieldName : searchFields.keySet()) {
				Field field = searchEntity.getFieldByName(fieldName);
				// With name a string field and priority a long field, {"name": "mail", "priority":
				// 2} gives name contains "mail" and priority is 2; a name that is no field of the
				// entity gets "is" and is left to RuleParser.
				int comparator = field != null && (field.getFieldType() == FieldType.STRING || field.getFieldType() == FieldType.HTML) ? QueryConstants.CONTAINS : QueryConstants.EQUAL;
				JSONObject rule = RuleParser.getCriteriaObject(fieldName, searchFields.get(fieldName), comparator);
				criteria = SDPAPIUtil.mergeCriteria(criteria, RuleParser.fromJSONObject(rule).toCriteria(searchEntity, joins));
			}
		}
		return criteria;
	}

	@Override
	protected APIResult list(APIRequest apiRequest) throws Exception {
		ListInfo listInfo = new ListInfo(apiRequest.inputData.getListInfoJSON(), entity);
		// A list is authorized with no bean; the third AuthInfo argument is true only here.
		authorize(new AuthInfo(EntityOperation.GET, null, true, apiRequest.navigationInfo), null, apiRequest);
		SelectQuery query = getListQuery(apiRequest, listInfo);
		// Counted before sort and range are added, so the total covers every match; getCount
		// reuses only the joins and criteria.
		Long totalCount = listInfo.isTotalCountNeeded() ? getCount(query) : null;
		if (listInfo.getSortField() != null) {
			Field sortField = entity.getFieldByName(listInfo.getSortField());
			// The sort column is named with the sort field's own table, which may differ from the
			// main table.
			query.addSortColumn(new SortColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()), listInfo.isAscending()));
		}
		// The id is the last sort column, in the same direction, so rows with equal sort values
		// keep one order from page to page.
		query.addSortColumn(new SortColumn(Column.getColumn(getTableName(), getIdColumn()), listInfo.isAscending()));
		// One row more than asked tells whether there are more rows.
		query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
		DataObject dob = DataAccess.get(query);
		List<Row> rows = new ArrayList<>();
		Iterator<Row> it = dob.getRows(getTableName());
		while (it.hasNext()) {
			rows.add(it.next());
		}
		// row_count 10 asks for 11 rows; getting 11 sets hasMoreRows and only the first 10 are
		// rendered.
		boolean hasMoreRows = rows.size() > listInfo.getRowCount();
		if (hasMoreRows) {
			rows = rows.subList(0, listInfo.getRowCount());
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPluralName(), true);
		// Each bean is added to the list response by its own setData call.
		for (EntityBeanObject bean : rowsToBeans(rows, listInfo)) {
			entity.getTransformer().transformEntityJSON(bean, listInfo, null, apiRequest.navigationInfo);
			er.setData(bean);
		}
		er.setListInfo(listInfo.toJSON(hasMoreRows, totalCount));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * Beans of list rows; the records they refer to are read with one query per field.
	 */
	protected List<EntityBeanObject> rowsToBeans(List<Row> rows, ListInfo listInfo) throws Exception {
		Map<String, Map<Long, JSONObject>> partials = new HashMap<>();
		// For each single-valued reference field of the main table, the distinct non-null ids of
		// the page are read in one query; rows referring to 4, 4 and 7 give [4, 7].
		for (Field field : entity.getFields()) {
			if (field.getRefEntity() == null || field.isCollection() || field.getColumnName() == null || !getTableName().equalsIgnoreCase(field.getTableName())) {
				continue;
			}
			List<Long> ids = new ArrayList<>();
			for (Row row : rows) {
				Long refId = row.getLong(field.getColumnName());
				if (refId != null && !ids.contains(refId)) {
					ids.add(refId);
				}
			}
			// Stored under the field name rowToBean looks up; every field passing the test above
			// gets an entry, possibly empty, so that lookup finds a map.
			partials.put(field.getName(), entity.getTransformer().getRefEntityPartialData(field.getRefEntity(), ids));
		}
		List<EntityBeanObject> beans = new ArrayList<>();
		for (Row row : rows) {
			beans.add(rowToBean(row, listInfo, partials));
		}
		return beans;
	}

	protected long getCount(SelectQuery listQuery) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(getTableName()));
		// Counts id values under the alias TOTAL_COUNT, with the list query's joins and criteria
		// but no sort or range.
		Column count = Column.getColumn(getTableName(), getIdColumn()).count();
		count.setColumnAlias("TOTAL_COUNT");
		query.addSelectColumn(count);
		listQuery.getJoins().forEach(query::addJoin);
		query.setCriteria(listQuery.getCriteria());
		DataObject dob = DataAccess.get(query);
		Object total = dob.isEmpty() ? null : dob.getFirstRow(getTableName()).get("TOTAL_COUNT");
		// No row or a null count gives 0.
		return total == null ? 0 : ((Number) total).longValue();
	}

	// ------------------------------------------------------------------ writing

	@Override
	protected APIResult add(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		if (input == null) {
			// A missing body fails with 4012 naming the entity.
			throw new SDPAPIException(4012, Arrays.asList(entity.getName()));
		}
		// Authorization precedes conversion, so a refused caller runs no validation queries.
		authorize(new AuthInfo(EntityOperation.ADD, null, false, apiRequest.navigationInfo), input, apiRequest);
		DataObject dob = convertToDO(apiRequest);
		DataAccess.add(dob);
		// The id is read from the row after DataAccess.add, then the record is read back through
		// get so the response shows stored values such as auto fields and defaults.
		Long id = dob.getFirstRow(getTableName()).getLong(getIdColumn());
		EntityBeanObject bean = get(id);
		if (!apiRequest.requestPolicy.skipHistory) {
			// Add history gets no diffs and no old bean.
			addHistory("add", apiRequest.userId, bean, dob, null, null);
		}
		return respond(bean, apiRequest);
	}

	@Override
	protected APIResult update(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		if (input == null) {
			throw new SDPAPIException(4012, Arrays.asList(entity.getName()));
		}
		// Checks run in order: body, id, parent link, existence, authorization, write protection;
		// any failure stops the update before a write.
		if (apiRequest.entityId == null) {
			throw new SDPAPIException(4003, Arrays.asList("id"));
		}
		validateNavigation(apiRequest);
		DataObject oldDO = getRecordDO(apiRequest.entityId);
		if (oldDO == null) {
			throw new SDPAPIException(4001, Arrays.asList("id"));
		}
		AuthInfo info = new AuthInfo(EntityOperation.UPDATE, null, false, apiRequest.navigationInfo);
		// The stored record is rendered once and passed to authorization and to history as the old
		// bean.
		info.oldBean = (EntityBeanObject) convertToJSON(apiRequest, oldDO);
		authorize(info, input, apiRequest);
		// The write_protected rule is tested against the stored rows, not the input.
		checkWriteProtected("update", oldDO, apiRequest.entityId);
		// Must come before convertToDO, which clones this DataObject for the new rows.
		apiRequest.setTransientValue(OLD_DO, oldDO);
		DataObject newDO = convertToDO(apiRequest);
		// Taken before the update because getDiff reads a collection's ids from the database as
		// the before side; after the write they would equal the new ones.
		List<FieldDiff> diffs = getDiff(oldDO, newDO);
		DataAccess.update(newDO);
		EntityBeanObject bean = get(apiRequest.entityId);
		// An update that changes nothing writes no history.
		if (!apiRequest.requestPolicy.skipHistory && !diffs.isEmpty()) {
			addHistory("update", apiRequest.userId, bean, newDO, diffs, info.oldBean);
		}
		return respond(bean, apiRequest);
	}

	private APIResult respond(EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// Same final shaping as get: transformer, then a single-record response.
		entity.getTransformer().transformEntityJSON(bean, null, null, apiRequest.navigationInfo);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName(), false);
		er.setData(bean);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * Deletes the record of the path, or each record of input_data's "ids" (a bulk delete; each
	 * gets its own status).
	 */
	@Override
	protected APIResult delete(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName(), false);
		// A path id deletes one record and any failure propagates; without one, each id of "ids"
		// is tried in turn.
		if (apiRequest.entityId != null) {
			deleteRecord(apiRequest, apiRequest.entityId);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONArray ids = input != null ? input.optJSONArray("ids") : null;
		if (ids == null || ids.isEmpty()) {
			throw new SDPAPIException(4012, Arrays.asList("ids"));
		}
		for (int i = 0; i < ids.length(); i++) {
			EntityMessages em = new EntityMessages();
			// Only SDPAPIException is recorded per id and the loop goes on: ids [3, 99] with 99
			// absent delete 3 and report 4001 for 99; any other exception ends the loop with
			// earlier ids already deleted.
			try {
				deleteRecord(apiRequest, ids.getLong(i));
			} catch (SDPAPIException e) {
				em.addFailure(e);
			}
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	protected void deleteRecord(APIRequest apiRequest, Long id) throws Exception {
		DataObject dob = getRecordDO(id);
		if (dob == null) {
			throw new SDPAPIException(4001, Arrays.asList("id"));
		}
		AuthInfo info = new AuthInfo(EntityOperation.DELETE, null, false, apiRequest.navigationInfo);
		info.oldBean = (EntityBeanObject) convertToJSON(apiRequest, dob);
		authorize(info, null, apiRequest);
		checkWriteProtected("delete", dob, id);
		// Link rows are added to a clone, so dob keeps only the record for the history call.
		DataObject deleteDO = (DataObject) dob.clone();
		for (Field field : entity.getFields()) {
			// Link rows of each collection field are found by its referring column holding the
			// record id and join the delete.
			if (field.isCollection() && field.getReferringColumn() != null) {
				deleteDO.merge(DataAccess.get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getReferringColumn()), id, QueryConstants.EQUAL)));
			}
		}
		List<Row> rows = new ArrayList<>();
		// All rows are collected before any is deleted, so deleting does not disturb the table
		// iteration.
		for (String table : deleteDO.getTableNames()) {
			deleteDO.getRows(table).forEachRemaining(rows::add);
		}
		// Link rows go before the record they refer to.
		for (int i = rows.size() - 1; i >= 0; i--) {
			deleteDO.deleteRow(rows.get(i));
		}
		try {
			DataAccess.update(deleteDO);
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Could not delete " + entity.getName() + " " + id, e);
			throw new SDPAPIException(APICodes.CodeEnum.CANNOT_DELETE.getCode(), Arrays.asList("id"));
		}
		if (!apiRequest.requestPolicy.skipHistory) {
			// The bean from before the delete stands in for the result, since the record can no
			// longer be read.
			addHistory("delete", apiRequest.userId, info.oldBean, dob, null, info.oldBean);
		}
	}

	private void checkWriteProtected(String operation, DataObject dob, Long id) throws Exception {
		// Compares the record id with the ids the rule matches; a match fails with 4005.
		JSONArray protectedIds = getWriteProtectedRecordsByRule(operation, dob);
		for (int i = 0; i < protectedIds.length(); i++) {
			if (id.equals(protectedIds.getLong(i))) {
				throw new SDPAPIException(4005, Arrays.asList("id"));
			}
		}
	}

	/**
	 * The ids of the records in the DataObject that the entity's write_protected rule matches.
	 */
	protected JSONArray getWriteProtectedRecordsByRule(String operation, DataObject obj) throws Exception {
		JSONArray ids = new JSONArray();
		JSONObject rule = entity.getWriteProtectedRule();
		// No rule, or no main-table rows, gives an empty array.
		if (rule == null || !obj.containsTable(getTableName())) {
			return ids;
		}
		Criteria criteria = RuleParser.fromJSONObject(rule).toCriteria(entity, new ArrayList<>());
		// The rule criteria filter the rows the DataObject already holds.
		Iterator<Row> rows = obj.getRows(getTableName(), criteria);
		while (rows.hasNext()) {
			ids.put(rows.next().getLong(getIdColumn()));
		}
		return ids;
	}

	/**
	 * The rows to write for an ADD (a new row, plus link rows of collection fields) or an UPDATE
	 * (the stored rows with the changes). Input is checked here: unknown fields, values of the
	 * wrong type, too long, missing when mandatory, already used when unique, or referring to
	 * records that are not allowed are refused; read-only fields are left alone.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		boolean isAdd = apiRequest.operation == EntityOperation.ADD;
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		// Input is validated first, so a bad value fails before any row is built.
		Map<Field, Object> values = getValidatedValues(input, isAdd, apiRequest.entityId);
		DataObject dob;
		Row row;
		if (isAdd) {
			dob = new WritableDataObject();
			row = new Row(getTableName());
			dob.addRow(row);
		} else {
			// An update works on a clone of the stored rows, so the OLD_DO copy keeps the before
			// state for getDiff.
			dob = (DataObject) ((DataObject) apiRequest.getTransientValue(OLD_DO)).clone();
			row = dob.getFirstRow(getTableName());
		}
		// One timestamp for every auto time field of this write.
		long now = System.currentTimeMillis();
		for (Field field : entity.getFields()) {
			String auto = field.getAuto();
			// created_* fields are set only on add, the others on every write; a value ending in
			// _by takes the user id and any other the time, so created_time on add gets now.
			if (auto == null || field.getColumnName() == null || (!isAdd && auto.startsWith("created"))) {
				continue;
			}
			row.set(field.getColumnName(), auto.endsWith("_by") ? apiRequest.userId : (Object) now);
		}
		List<Field> collections = new ArrayList<>();
		for (Map.Entry<Field, Object> entry : values.entrySet()) {
			Field field = entry.getKey();
			if (field.isCollection()) {
				collections.add(field);
			} else {
				// A null value is written too, clearing the column.
				row.set(field.getColumnName(), entry.getValue());
			}
		}
		if (!isAdd) {
			// The changed row is marked for update; on add the row is already new.
			dob.updateRow(row);
		}
		for (Field field : collections) {
			if (!isAdd) {
				// On update the stored link rows are loaded and marked deleted before the given
				// ids are added, so the collection is replaced whole: stored {1, 2} and input [2,
				// 3] delete links 1 and 2 and add 2 and 3.
				DataObject links = DataAccess.get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getReferringColumn()), apiRequest.entityId, QueryConstants.EQUAL));
				dob.merge(links);
				List<Row> old = new ArrayList<>();
				dob.getRows(field.getTableName()).forEachRemaining(old::add);
				for (Row link : old) {
					dob.deleteRow(link);
				}
			}
			for (Object refId : (List<?>) values.get(field)) {
				Row link = new Row(field.getTableName());
				// On add the referring column takes the id value the new row holds at this point.
				link.set(field.getReferringColumn(), isAdd ? row.get(getIdColumn()) : apiRequest.entityId);
				link.set(field.getColumnName(), refId);
				dob.addRow(link);
			}
		}
		return dob;
	}

	/**
	 * The input as column values by field (a collection field gives a list of ids).
	 */
	protected Map<Field, Object> getValidatedValues(EntityBeanObject input, boolean isAdd, Long id) throws Exception {
		Map<Field, Object> values = new LinkedHashMap<>();
		for (String key : input.keySet()) {
			Field field = entity.getFieldByName(key);
			// Unknown keys fail with 4009.
			if (field == null) {
				throw new SDPAPIException(4009, Arrays.asList(key));
			}
			// Read-only, auto, UDF holder and column-less fields are skipped without error, so
			// sending them changes nothing.
			if (field.isReadOnly() || field.getAuto() != null || field.isUDFHolder() || field.getColumnName() == null) {
				continue;
			}
			Object value = input.get(key);
			// Null, JSON null and blank text count as empty, but blank text is kept for string
			// fields: "  " empties a long field yet is stored as given in a string field. Empty
			// mandatory fields fail with 4012; others become null, or an empty list for a
			// collection.
			if (value == null || JSONObject.NULL.equals(value) || (value instanceof String && ((String) value).trim().isEmpty() && field.getFieldType() != FieldType.STRING)) {
				if (field.isMandatory()) {
					throw new SDPAPIException(4012, Arrays.asList(key));
				}
				values.put(field, field.isCollection() ? new ArrayList<Long>() : null);
				continue;
			}
			values.put(field, toColumnValue(field, value, id));
		}
		// On add, fields not given take their default, converted and checked like input, and a
		// mandatory one without default fails with 4012; an update leaves unsent fields as stored.
		if (isAdd) {
			for (Field field : entity.getFields()) {
				if (values.containsKey(field) || field.isReadOnly() || field.getAuto() != null || field.getColumnName() == null) {
					continue;
				}
				if (field.getDefaultValue() != null) {
					values.put(field, toColumnValue(field, field.getDefaultValue(), id));
				} else if (field.isMandatory()) {
					throw new SDPAPIException(4012, Arrays.asList(field.getName()));
				}
			}
		}
		// Uniqueness is checked last, one query per non-null unique value.
		for (Map.Entry<Field, Object> entry : values.entrySet()) {
			Field field = entry.getKey();
			if (field.isUnique() && entry.getValue() != null && isValueUsed(field, entry.getValue(), id)) {
				throw new SDPAPIException(4008, Arrays.asList(field.getName()));
			}
		}
		return values;
	}

	private boolean isValueUsed(Field field, Object value, Long id) throws Exception {
		SelectQuery query = newSelectQuery();
		applyEntityScope(query);
		// The trailing flag is false only for text values.
		Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL, !(value instanceof String));
		// On update the record's own id is excluded, so keeping a value does not collide with
		// itself; on add every record counts.
		if (id != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(getTableName(), getIdColumn()), id, QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
		// One row is enough to show the value is used.
		query.setRange(new Range(1, 1));
		return DataAccess.get(query).containsTable(getTableName());
	}

	private Object toColumnValue(Field field, Object value, Long id) throws Exception {
		List<String> name = Arrays.asList(field.getName());
		try {
			switch (field.getFieldType()) {
				case STRING:
				case HTML:
					String text = value.toString();
					// Length counts chars: with max_length 5, "abcdef" fails with 4015.
					if (field.getMaxLength() != null && text.length() > field.getMaxLength()) {
						throw new SDPAPIException(4015, name);
					}
					return text;
				case LONG:
				case DATE:
				case DATETIME:
					// Accepts the {value, display_value} form dates are returned in, using its
					// value, e.g. {"value": "1000"} gives 1000.
					if (value instanceof JSONObject) {
						value = ((JSONObject) value).get("value");
					}
					// Numbers are narrowed with longValue, so 2.7 becomes 2; text is trimmed and
					// parsed, and "x" ends in 4001 through the NumberFormatException handler.
					return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
				case INTEGER:
					return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
				case DOUBLE:
					return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
				case BOOLEAN:
					if (value instanceof Boolean) {
						return value;
					}
					// Only a Boolean, or true or false in any case, passes; "yes" fails with 4001.
					if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
						return Boolean.valueOf(value.toString());
					}
					throw new SDPAPIException(4001, name);
				case CRITERIA:
					// Stored as the JSON's text, after checking it is an object or array.
					if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
						throw new SDPAPIException(4001, name);
					}
					return value.toString();
				case JSON:
					if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
						throw new SDPAPIException(4001, name);
					}
					return value.toString();
				case REFERED_FIELD:
					if (field.isCollection()) {
						if (!(value instanceof JSONArray)) {
							throw new SDPAPIException(4001, name);
						}
						// A collection wants an array and gives the list of resolved ids.
						return checkAllowedValuesAndGetIDs(entity, field, id, (JSONArray) value);
					}
					// A single reference becomes a bean and resolves to one allowed id.
					return checkAllowedValueAndGetID(entity, field, id, toRefBean(field, value), null);
				default:
					return value;
			}
		} catch (NumberFormatException e) {
			// Every failed number parse above is answered with 4001 for the field.
			throw new SDPAPIException(4001, name);
		}
	}

	/**
	 * Accepts a bean, an object copied key by key, or a bare id, e.g. 12 becomes {"id": "12"};
	 * anything else fails with 4001.
	 */
	private EntityBeanObject toRefBean(Field field, Object value) throws SDPAPIException {
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(field.getRefEntity());
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			for (String key : json.keySet()) {
				bean.put(key, json.get(key));
			}
		} else if (value instanceof Number || value instanceof String) {
			bean.put("id", value.toString());
		} else {
			throw new SDPAPIException(4001, Arrays.asList(field.getName()));
		}
		return bean;
	}

	/**
	 * The id of the referred record a value ({id} or {name}) names, among the allowed values of
	 * the field for the record id; 4001 when it names none.
	 */
	protected Long checkAllowedValueAndGetID(Entity entity, Field field, Long id, EntityBeanObject value, Object currentValueInDB) throws Exception {
		Entity refEntity = field.getRefEntity();
		List<Join> joins = new ArrayList<>();
		// The hook's criteria bound the records the field may refer to; the id or name condition
		// is merged onto them.
		Criteria criteria = modifyCriteriaForReferEntityAllowedValues(null, refEntity, id, field, value, currentValueInDB, joins, APIContext.getAPIRequest());
		Long refId = value.getId();
		Field nameField = refEntity.getFieldByName("name");
		Criteria match;
		// An id wins over a name when both are given; a name is matched, with the trailing flag
		// false, only when the referred entity has a name field.
		if (refId != null) {
			match = new Criteria(Column.getColumn(refEntity.getTableName(), refEntity.getIdentifierField().getColumnName()), refId, QueryConstants.EQUAL);
		} else if (nameField != null && value.has("name") && !value.isNull("name")) {
			match = new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), value.get("name").toString(), QueryConstants.EQUAL, false);
		} else {
			throw new SDPAPIException(4001, Arrays.asList(field.getName()));
		}
		// At most one id comes back, so of several records sharing a name the first returned is
		// used.
		List<Long> ids = findAllowedIds(refEntity, SDPAPIUtil.mergeCriteria(criteria, match), joins, 1);
		if (ids.isEmpty()) {
			throw new SDPAPIException(4001, Arrays.asList(field.getName()));
		}
		return ids.get(0);
	}

	private List<Long> checkAllowedValuesAndGetIDs(Entity entity, Field field, Long id, JSONArray values) throws Exception {
		Entity refEntity = field.getRefEntity();
		JSONArray beans = new JSONArray();
		for (Object value : values) {
			beans.put(toRefBean(field, value));
		}
		List<Join> joins = new ArrayList<>();
		// The hook sees all given values at once, as one array of beans.
		Criteria criteria = modifyCriteriaForReferEntityAllowedValues(null, refEntity, id, field, beans, null, joins, APIContext.getAPIRequest());
		List<Long> ids = new ArrayList<>();
		Column idColumn = Column.getColumn(refEntity.getTableName(), refEntity.getIdentifierField().getColumnName());
		for (int i = 0; i < beans.length(); i++) {
			EntityBeanObject bean = (EntityBeanObject) beans.getJSONObject(i);
			Criteria match;
			Field nameField = refEntity.getFieldByName("name");
			if (bean.getId() != null) {
				match = new Criteria(idColumn, bean.getId(), QueryConstants.EQUAL);
			} else if (nameField != null && bean.has("name")) {
				match = new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), bean.get("name").toString(), QueryConstants.EQUAL, false);
			} else {
				throw new SDPAPIException(4001, Arrays.asList(field.getName()));
			}
			List<Long> found = findAllowedIds(refEntity, SDPAPIUtil.mergeCriteria(criteria, match), joins, 1);
			if (found.isEmpty()) {
				throw new SDPAPIException(4001, Arrays.asList(field.getName()));
			}
			// Duplicates collapse in first-seen order: [{"id": 3}, {"name": "x"}] where x is
			// record 3 gives [3].
			if (!ids.contains(found.get(0))) {
				ids.add(found.get(0));
			}
		}
		return ids;
	}

	private List<Long> findAllowedIds(Entity refEntity, Criteria criteria, List<Join> joins, int max) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(refEntity.getTableName()));
		String idColumn = refEntity.getIdentifierField().getColumnName();
		// Only the id column is selected; max bounds the range.
		query.addSelectColumn(Column.getColumn(refEntity.getTableName(), idColumn));
		joins.forEach(query::addJoin);
		query.setCriteria(criteria);
		query.setRange(new Range(1, max));
		DataObject dob = DataAccess.get(query);
		List<Long> ids = new ArrayList<>();
		Iterator<Row> rows = dob.getRows(refEntity.getTableName());
		while (rows.hasNext()) {
			ids.add(rows.next().getLong(idColumn));
		}
		return ids;
	}

	/**
	 * The criteria on the referred entity's records a field may refer to (joins may be added);
	 * id is the record being written, referEntData the value given. All records by default.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	private Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, List<Join> joins, APIRequest apiRequest) throws Exception {
		ArrayList<Join> added = new ArrayList<>();
		// The overridable hook takes an ArrayList, so callers holding a List get the joins it adds
		// copied into their own list.
		Criteria criteria = modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, added, apiRequest);
		joins.addAll(added);
		return criteria;
	}

	// ------------------------------------------------------------------ default operations

	@Override
	protected APIResult handleDefaultOperation(DefaultOperations operation, APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er;
		switch (operation) {
			case METAINFO:
				er = new EntityOrRelationshipResponse("metainfo", false);
				er.setData(getMetaInfoFor(apiRequest));
				break;
			case ALLOWED_VALUES:
				return getAllowedValues(apiRequest);
			case ALLOWED_VALUES_FOR_FIELDS:
				er = new EntityOrRelationshipResponse("allowed_values", false);
				er.setData(getAllowedValuesForFields(apiRequest));
				break;
			case IMPORT:
				return com.calvodex.servicedesk.imports.SheetImport.getInstance().importRecords(apiRequest);
			case UPLOAD:
				return com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil.getInstance().uploadTmpFiles(apiRequest);
			case TOTAL_COUNT:
				ListInfo listInfo = new ListInfo(apiRequest.inputData.getListInfoJSON(), entity);
				// The count is keyed by the navigation field's name when reached through a parent,
				// else by the entity's plural name.
				String key = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField().getName() : entity.getPluralName();
				er = new EntityOrRelationshipResponse("_total_count", false);
				// Counts the full list query, scoping and navigation included, without paging.
				er.setData(new JSONObject().put(key, getCount(getListQuery(apiRequest, listInfo))));
				break;
			default:
				// Every other operation is answered as history.
				return getHistory(apiRequest);
		}
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * {name, display_name, fields: {field name: field object}}.
	 */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields()) {
			// Each field in full scope, UDF holders with their additional fields for no module ids
			// and no category.
			fields.put(field.getName(), getFieldObject(field, true, "all", apiRequest, null, null));
		}
		return new JSONObject().put("name", entity.getName()).put("display_name", SDPAPIUtil.getI18NString(entity.getDisplayKey())).put("fields", fields);
	}

	/**
	 * A field's description. The scope "all" gives every attribute, any other only name, type
	 * and display name. With includeDynamicFields, a UDF holder lists its additional fields (of
	 * the given modules, else of the category).
	 */
	protected JSONObject getFieldObject(Field field, boolean includeDynamicFields, String scope, APIRequest apiRequest, List<Long> moduleIds, Long categoryId) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("name", field.getName());
		obj.put("type", field.getType());
		obj.put("display_name", SDPAPIUtil.getI18NString(field.getDisplayValue()));
		if (field.getDisplayKey() != null) {
			obj.put("display_key", field.getDisplayKey());
		}
		if (!"all".equals(scope)) {
			return obj;
		}
		obj.put("mandatory", field.isMandatory());
		// Auto fields are reported read-only even when read_only is not set.
		obj.put("read_only", field.isReadOnly() || field.getAuto() != null);
		obj.put("is_collection", field.isCollection());
		if (field.getMaxLength() != null) {
			obj.put("max_length", field.getMaxLength());
		}
		if (field.getDefaultValue() != null) {
			obj.put("default_value", field.getDefaultValue());
		}
		if (field.getRefEntityName() != null) {
			obj.put("lookup_entity", field.getRefEntityName());
			// href joins the owning entity's path and the field name.
			obj.put("href", field.getEntity().getPath() + "/" + field.getName());
		}
		if (includeDynamicFields && field.isUDFHolder()) {
			// A category id, when given, is used instead of the module ids.
			Map<String, Field> dynamicFields = categoryId != null ? getDynamicFields(field, categoryId) : getDynamicFields(field, moduleIds);
			JSONObject udfs = new JSONObject();
			for (Field udf : dynamicFields.values()) {
				// Additional fields are described without their own dynamic fields, so the nesting
				// stops at one level.
				udfs.put(udf.getName(), getFieldObject(udf, false, scope, apiRequest, null, null));
			}
			obj.put("fields", udfs);
		}
		return obj;
	}

	protected Map<String, Field> getDynamicFields(Field udfHolder, List<Long> moduleIds) throws Exception {
		return UDFValueHandler.getDynamicFields(udfHolder, moduleIds);
	}

	protected Map<String, Field> getDynamicFields(Field udfHolder, Long categoryId) throws Exception {
		return UDFValueHandler.getDynamicFields(udfHolder, categoryId);
	}

	/**
	 * True for handlers whose additional fields are kept per module.
	 */
	protected boolean isNewUDFFlow() {
		return false;
	}

	/**
	 * The records a field may refer to (/parent[/id]/field/allowed_values): the referred
	 * entity's records within the parent handler's allowed-values criteria and the list_info.
	 */
	protected APIResult getAllowedValues(APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		// Only a path through a parent's reference field can list allowed values; anything else
		// fails with 4003.
		if (nav == null || nav.getRefField() == null || nav.getRefField().getRefEntity() == null) {
			throw new SDPAPIException(4003, Arrays.asList("allowed_values"));
		}
		DefaultEntityHandler parentHandler = (DefaultEntityHandler) nav.getParentEntity().getHandlerInstance();
		ListInfo listInfo = new ListInfo(apiRequest.inputData.getListInfoJSON(), nav.getRefField().getRefEntity());
		// The parent's handler answers, so the parent's allowed-values hook applies.
		return parentHandler.getAllowedValues(nav.getRefField(), nav.getParentEntityId(), listInfo, apiRequest);
	}

	protected APIResult getAllowedValues(Field field, Long id, ListInfo listInfo, APIRequest apiRequest) throws Exception {
		Entity refEntity = field.getRefEntity();
		List<Join> joins = new ArrayList<>();
		// id is the parent record, null when the path names none; no given value is passed to the
		// hook.
		Criteria criteria = modifyCriteriaForReferEntityAllowedValues(null, refEntity, id, field, null, null, joins, apiRequest);
		criteria = SDPAPIUtil.mergeCriteria(criteria, getSearchCriteria(listInfo, refEntity, joins));
		String refTable = refEntity.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(refTable));
		query.addSelectColumn(Column.getColumn(refTable, "*"));
		joins.forEach(query::addJoin);
		query.setCriteria(criteria);
		Field sortField = listInfo.getSortField() != null ? refEntity.getFieldByName(listInfo.getSortField()) : null;
		if (sortField != null) {
			query.addSortColumn(new SortColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()), listInfo.isAscending()));
		}
		// Id ascending after any requested sort keeps page order stable.
		query.addSortColumn(new SortColumn(Column.getColumn(refTable, refEntity.getIdentifierField().getColumnName()), true));
		// Same paging as list.
		query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
		DataObject dob = DataAccess.get(query);
		List<Long> ids = new ArrayList<>();
		Iterator<Row> rows = dob.getRows(refTable);
		while (rows.hasNext()) {
			ids.add(rows.next().getLong(refEntity.getIdentifierField().getColumnName()));
		}
		boolean hasMoreRows = ids.size() > listInfo.getRowCount();
		if (hasMoreRows) {
			ids = ids.subList(0, listInfo.getRowCount());
		}
		// Partial data of the page comes from one query; each id above was just read from that
		// table.
		Map<Long, JSONObject> partials = refEntity.getTransformer().getRefEntityPartialData(refEntity, ids);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(field.getName(), true);
		for (Long refId : ids) {
			EntityBeanObject bean = EntityBeanObject.getNewBeanObject(refEntity);
			JSONObject partial = partials.get(refId);
			for (String key : partial.keySet()) {
				bean.put(key, partial.get(key));
			}
			er.setData(bean);
		}
		er.setListInfo(listInfo.toJSON(hasMoreRows, null));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * The first page (up to 100) of allowed values of each reference field that may be written.
	 */
	protected JSONObject getAllowedValuesForFields(APIRequest apiRequest) throws Exception {
		JSONObject allowedValues = new JSONObject();
		// Each field's page size comes from ListInfo.MAX_ROW_COUNT as this ListInfo reads it back.
		ListInfo listInfo = new ListInfo(new JSONObject().put("row_count", ListInfo.MAX_ROW_COUNT), entity);
		for (Field field : EntityFields.getRefEntityFields(entity)) {
			// Fields the input cannot set, and those whose referred entity is unknown, are left
			// out.
			if (field.isReadOnly() || field.getAuto() != null || field.getRefEntity() == null) {
				continue;
			}
			ListInfo refListInfo = new ListInfo(new JSONObject().put("row_count", listInfo.getRowCount()), field.getRefEntity());
			APIResult result = getAllowedValues(field, apiRequest.entityId, refListInfo, apiRequest);
			// The request's record id is given, so per-record allowed-value hooks apply.
			allowedValues.put(field.getName(), result.er.getData());
		}
		return allowedValues;
	}

	// ------------------------------------------------------------------ history and system log

	private void addHistory(String operation, Long userId, EntityBeanObject bean, DataObject entityDO, List<FieldDiff> diffs, EntityBeanObject oldBean) throws Exception {
		// Entities without history write nothing; callers skip this call too when the request
		// policy sets skipHistory.
		if (!entity.isHistoryEnabled()) {
			return;
		}
		Long id = bean.getId();
		DataObject historyDO = new WritableDataObject();
		Row historyRow = new Row("AdminAuditHistory");
		Map<String, Long> entityIDMap = new HashMap<>();
		entityIDMap.put(entity.getName(), id);
		Field nameField = entity.getFieldByName("name");
		// The description is the record's name when the entity has a name field and the bean a
		// non-null name; otherwise null.
		String desc = nameField != null && bean.has("name") && !bean.isNull("name") ? bean.get("name").toString() : null;
		fillHistoryRow(historyRow, operation, userId, desc, entityDO, null, entityIDMap, null);
		historyDO.addRow(historyRow);
		Map<String, FieldDiff> diffMap = new LinkedHashMap<>();
		if (diffs != null) {
			for (FieldDiff diff : diffs) {
				// diffMap keys feed the changed line of the system log.
				diffMap.put(diff.getFieldOrColName(), diff);
				Row diffRow = new Row("AdminAuditHistoryDiff");
				// Diff rows take HISTORYID from the history row as it stands before the add; both
				// are written by the one DataAccess.add below.
				diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				diffRow.set("FIELDNAME", diff.getFieldOrColName());
				diffRow.set("PREVVALUE", diff.getPreviousValue() == null ? null : diff.getPreviousValue().toString());
				diffRow.set("CURRENTVALUE", diff.getCurrentValue() == null ? null : diff.getCurrentValue().toString());
				historyDO.addRow(diffRow);
			}
		}
		DataAccess.add(historyDO);
		// The operation text is mapped back; anything but add and update counts as DELETE.
		EntityOperation entityOperation = "add".equals(operation) ? EntityOperation.ADD : ("update".equals(operation) ? EntityOperation.UPDATE : EntityOperation.DELETE);
		HashMap<String, String> sysLog = getSysLogInfo(bean, entityOperation, diffMap);
		if (sysLog != null) {
			StringBuilder message = new StringBuilder();
			// One "key: value" line per entry in the map's order, trailing newline trimmed;
			// entity, operation and id give three lines.
			sysLog.forEach((key, value) -> message.append(key).append(": ").append(value).append('\n'));
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", SDPAPIUtil.getI18NString(entity.getDisplayKey()), message.toString().trim(), entity.getName() + " " + operation, 2, 1);
		}
	}

	/**
	 * The history row of an operation on the record (entityIDMap gives its id under the entity's
	 * name).
	 */
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		historyRow.set("ENTITYNAME", entity.getName());
		// ENTITYID is the record id stored under the entity's name in entityIDMap; MODULE repeats
		// the entity name.
		historyRow.set("ENTITYID", entityIDMap.get(entity.getName()));
		historyRow.set("MODULE", entity.getName());
		historyRow.set("OPERATION", operation);
		historyRow.set("USERID", userId);
		historyRow.set("AUDITTIME", System.currentTimeMillis());
		historyRow.set("DESCRIPTION", desc);
		historyRow.set("ISSUCCESS", Boolean.TRUE);
		// The helpdesk comes from MDHThreadLocal for the current thread.
		historyRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
	}

	/**
	 * What the system log says of an operation: the entity, the operation, the record's id and
	 * name and the changed fields.
	 */
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// A LinkedHashMap keeps the line order: entity, operation, id, then name and changed when
		// present.
		HashMap<String, String> sysLog = new LinkedHashMap<>();
		sysLog.put("entity", entity.getName());
		sysLog.put("operation", operation.name().toLowerCase());
		sysLog.put("id", String.valueOf(resultJSON.getId()));
		if (resultJSON.has("name")) {
			sysLog.put("name", String.valueOf(resultJSON.get("name")));
		}
		if (fieldDiff != null && !fieldDiff.isEmpty()) {
			// Diffs of name and status give "changed: name, status".
			sysLog.put("changed", String.join(", ", fieldDiff.keySet()));
		}
		return sysLog;
	}

	/**
	 * The changed single-valued fields of the record's row (and changed collections).
	 */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		Row oldRow = olddo.getFirstRow(getTableName());
		Row newRow = newdo.getFirstRow(getTableName());
		// The record id is read from the old row for the collection lookups below.
		Long id = oldRow.getLong(getIdColumn());
		for (Field field : entity.getFields()) {
			if (field.getColumnName() == null || field.isUDFHolder()) {
				continue;
			}
			if (field.isCollection()) {
				// A collection counts only when either DataObject holds its link table, that is
				// when the write touched it; before comes from the database, so this must run
				// before the write.
				if (newdo.containsTable(field.getTableName()) || olddo.containsTable(field.getTableName())) {
					List<Long> before = getCollectionIds(field, id);
					List<Long> after = new ArrayList<>();
					newdo.getRows(field.getTableName()).forEachRemaining(row -> after.add(row.getLong(field.getColumnName())));
					// Lists are compared in order, so [1, 2] against [2, 1] is reported as a
					// change.
					if (!before.equals(after)) {
						diffs.add(new FieldDiff(field.getName(), before, after));
					}
				}
				continue;
			}
			// Single-valued fields of other tables are not compared.
			if (!getTableName().equalsIgnoreCase(field.getTableName())) {
				continue;
			}
			Object before = oldRow.get(field.getColumnName());
			Object after = newRow.get(field.getColumnName());
			// Values are compared as text, so an Integer 5 and a Long 5 are equal.
			if (!Objects.equals(before == null ? null : before.toString(), after == null ? null : after.toString())) {
				diffs.add(new FieldDiff(field.getName(), before, after));
			}
		}
		return diffs;
	}

	/**
	 * A history select over the first table, the others joined on HISTORYID; no columns yet.
	 */
	protected SelectQuery buildHistorySelectQuery(List<String> tableNames, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
		for (int i = 1; i < tableNames.size(); i++) {
			// Left joins keep history rows that have no rows in the joined tables.
			query.addJoin(new Join(tableNames.get(0), tableNames.get(i), new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN));
		}
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return query;
	}

	/**
	 * The entity's history rows (of the record when the path names one), restricted to the
	 * records getCriteriaForHistoryRecords matches.
	 */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYNAME"), entity.getName(), QueryConstants.EQUAL);
		// The record id comes from the thread's request, not from navigationInfo.
		if (apiRequest != null && apiRequest.entityId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), apiRequest.entityId, QueryConstants.EQUAL));
		}
		Criteria recordCriteria = getCriteriaForHistoryRecords();
		if (recordCriteria != null) {
			// The hook's records are read from the main table and their ids restrict the history;
			// no matching record gives ENTITYID = null rather than dropping the restriction.
			DataObject dob = DataAccess.get(getTableName(), recordCriteria);
			List<Long> ids = new ArrayList<>();
			dob.getRows(getTableName()).forEachRemaining(row -> ids.add(row.getLong(getIdColumn())));
			criteria = criteria.and(ids.isEmpty() ? new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), null, QueryConstants.EQUAL) : new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), ids.toArray(), QueryConstants.IN));
		}
		return criteria;
	}

	/**
	 * The records whose history the user may see; null for all.
	 */
	protected Criteria getCriteriaForHistoryRecords() {
		return null;
	}

	/**
	 * One diff of a history entry as {field, display_name, previous_value, current_value};
	 * referred ids are shown by name. Null leaves the diff out.
	 */
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		Field field = entity.getFieldByName(fieldOrColumnName);
		JSONObject diff = new JSONObject().put("field", fieldOrColumnName);
		diff.put("display_name", field != null ? SDPAPIUtil.getI18NString(field.getDisplayValue()) : fieldOrColumnName);
		if (isEncrypted) {
			// Encrypted values are masked while a null stays null.
			previousValue = previousValue == null ? null : "******";
			currentValue = currentValue == null ? null : "******";
		} else if (field != null && field.getRefEntity() != null && !field.isCollection()) {
			previousValue = previousValue == null ? null : getNameForReferEntity(previousValue, field);
			currentValue = currentValue == null ? null : getNameForReferEntity(currentValue, field);
		}
		diff.put("previous_value", previousValue == null ? JSONObject.NULL : previousValue);
		diff.put("current_value", currentValue == null ? JSONObject.NULL : currentValue);
		return diff;
	}

	/**
	 * The name of the referred record an id names; the value itself when it has none.
	 */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		Long refId;
		try {
			// A value that is not one number, such as a stored list "[1, 2]", is returned as it
			// is.
			refId = Long.valueOf(value.toString());
		} catch (NumberFormatException e) {
			return value;
		}
		JSONObject partial = entity.getTransformer().getRefEntityPartialData(field.getRefEntity(), refId);
		// Also returned unchanged when the record is gone or has no name among its partial fields.
		return partial != null && partial.has("name") ? partial.get("name") : value;
	}

	protected APIResult getHistory(APIRequest apiRequest) throws Exception {
		ListInfo listInfo = new ListInfo(apiRequest.inputData.getListInfoJSON(), entity);
		SelectQuery query = buildHistorySelectQuery(Arrays.asList("AdminAuditHistory"), getHistoryScopeCriteria(apiRequest.navigationInfo));
		query.addSelectColumn(Column.getColumn("AdminAuditHistory", "*"));
		// Newest first, HISTORYID breaking ties between entries of the same time.
		query.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "AUDITTIME"), false));
		query.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), false));
		query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
		DataObject dob = DataAccess.get(query);
		List<Row> rows = new ArrayList<>();
		dob.getRows("AdminAuditHistory").forEachRemaining(rows::add);
		boolean hasMoreRows = rows.size() > listInfo.getRowCount();
		if (hasMoreRows) {
			rows = rows.subList(0, listInfo.getRowCount());
		}
		List<Long> historyIds = new ArrayList<>();
		rows.forEach(row -> historyIds.add(row.getLong("HISTORYID")));
		// Diffs of the whole page come from one query; an empty page uses an empty DataObject
		// instead of an IN with no values.
		DataObject diffDO = historyIds.isEmpty() ? new WritableDataObject() : DataAccess.get("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "HISTORYID"), historyIds.toArray(), QueryConstants.IN));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", true);
		Entity userEntity = Entity.getByName("user");
		for (Row row : rows) {
			JSONObject entry = new JSONObject();
			entry.put("id", String.valueOf(row.get("HISTORYID")));
			entry.put("entity_id", String.valueOf(row.get("ENTITYID")));
			entry.put("operation", row.get("OPERATION"));
			entry.put("description", row.get("DESCRIPTION") == null ? JSONObject.NULL : row.get("DESCRIPTION"));
			entry.put("time", row.get("AUDITTIME") == null ? JSONObject.NULL : SDPAPIUtil.getDateObject(row.getLong("AUDITTIME")));
			Long userId = row.getLong("USERID");
			// performed_by is the user's partial data, cached per request, so one user's entries
			// read it once.
			JSONObject user = userId != null && userEntity != null ? entity.getTransformer().getRefEntityPartialData(userEntity, userId) : null;
			entry.put("performed_by", user == null ? JSONObject.NULL : user);
			JSONArray diffs = new JSONArray();
			// Diffs of this entry are picked from the page's DataObject by HISTORYID, without a
			// query.
			Iterator<Row> diffRows = diffDO.getRows("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
			while (diffRows.hasNext()) {
				Row diffRow = diffRows.next();
				// Values read here are passed as not encrypted.
				Object diff = transformHistoryDiffRow(diffRow, row.getString("OPERATION"), diffRow.getString("FIELDNAME"), diffRow.get("PREVVALUE"), diffRow.get("CURRENTVALUE"), false);
				if (diff != null) {
					diffs.put(diff);
				}
			}
			entry.put("diff", diffs);
			er.setData(entry);
		}
		er.setListInfo(listInfo.toJSON(hasMoreRows, null));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	// ------------------------------------------------------------------ image token

	/**
	 * The token that lets the inline images of a record be read; one per record and user, kept
	 * until the record's table changes or a new one is asked for.
	 */
	public String generateImageToken(String entityName, Long id, APIRequest apiRequest, boolean renew) {
		String key = entityName + ":" + id + ":" + apiRequest.userId;
		// renew skips the cached token so a new one replaces it.
		String token = renew ? null : (String) CacheUtil.getFromCache("V3_IMAGE_TOKEN", key);
		if (token == null) {
			// 16 random bytes as 32 lower-case hex digits.
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b));
			}
			token = hex.toString();
			// Cached with the entity's cache tables, so a change to any of them drops the token.
			CacheUtil.addToCache("V3_IMAGE_TOKEN", key, token, entity.getCacheTables());
		}
		return token;
	}
}
