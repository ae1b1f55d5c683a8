/*
 * Post-processes the JSON of an entity before the API returns it. For callers that are not
 * internal it adds display names to criteria fields and resolves the ids in them to objects, adds
 * an image token when an HTML field has a value, and reshapes attachment references. For report
 * requests it also loads collection fields. The put hooks first let the parent class store a
 * value, then add a content-url to each media object that value holds. Every step reads the
 * current request from APIContext and skips its work when there is no request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This is the default implementation of {@code EntityTransformer}
 *
 */
public class DefaultEntityTransformer extends EntityTransformer {

    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityTransformer.class.getName());


    /**
     * Maps a referenced entity's name to the names of its image fields. putInJSONObject uses it to
     * give nested media objects a content-url, for example the profile_pic of a user held in a
     * field.
     */
    private static final Map<String, List<String>> ENTITY_VS_IMG_FIELDS = new HashMap<>();

    static {
        ENTITY_VS_IMG_FIELDS.put("user", Arrays.asList(new String[]{"profile_pic"}));
        ENTITY_VS_IMG_FIELDS.put("orguser", Arrays.asList(new String[]{"profile_pic"}));
        ENTITY_VS_IMG_FIELDS.put("technician", Arrays.asList(new String[]{"profile_pic"}));
        ENTITY_VS_IMG_FIELDS.put("space_amenity", Arrays.asList(new String[]{"icon_name"}));
        ENTITY_VS_IMG_FIELDS.put("product_type", Arrays.asList(new String[]{"icon_name"}));
        ENTITY_VS_IMG_FIELDS.put("space_criticality", Arrays.asList(new String[]{"icon_name"}));
        ENTITY_VS_IMG_FIELDS.put("room_layout", Arrays.asList(new String[]{"icon_name"}));
        ENTITY_VS_IMG_FIELDS.put("module", Arrays.asList(new String[]{"icon"}));

    }

    /**
     * Constructor which accepts the entity for which the operations has to be performed
     * @param entity
     */
    public DefaultEntityTransformer(Entity entity) {
        super(entity);
    }

    /**
     * Method to transform the EntityBeanObject before it is returned
     * @param entityJSON
     * @param listInfo
     * @param additionalInfo
     * @param navInfo
     * @throws Exception
     */
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // A null request skips every step below, so the bean is left as the parent class built it.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            // Internal requests skip criteria display values and the parent transformation, but
            // still go through the later steps.
            if (!apiRequest.isInternalReq) {
                List<Field> criteriaFields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
                criteriaFields.forEach(field -> transformCriteriaField(field, entityJSON));
                super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
            }
            // With no auth info the request counts as a single-entity request.
            boolean isGetList = (apiRequest.authInfo != null) ? apiRequest.authInfo.isGetList : false;
            // && binds tighter than ||. The token is therefore added for external, non-import,
            // non-list requests, or for list requests whose include names image_token. The second
            // branch does not check the import or internal flags.
            if (!apiRequest.requestPolicy.isImport && !apiRequest.isInternalReq && !isGetList || (isGetList && apiRequest.inputData != null && apiRequest.inputData.getInclude() != null && apiRequest.inputData.getInclude().contains("image_token"))) {
                List<Field> htmlFields;
                String templateEntityName = null;
                // Templates hold fields of the entity they template, so the HTML fields are looked
                // up on that entity rather than on the template.
                if (entity.isDescendantOf(Entity.getByName("template"))) {
                    templateEntityName = ((TemplateHandler) entity.getHandlerInstance()).getEntityNameForTemplate();
                    htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName));
                } else {
                    htmlFields = EntityFields.getHtmlFields(entity);
                }
                if (!htmlFields.isEmpty()) {
                    // One token is generated for the whole bean as soon as any HTML field holds a
                    // non-null value, for example a description that is present while the
                    // resolution is null.
                    boolean hasHtmlFieldValue = false;
                    for (Field field : htmlFields) {
                        if (entityJSON.has(field) && !entityJSON.isNull(field)) {
                            hasHtmlFieldValue = true;
                            break;
                        }
                    }
                    if (hasHtmlFieldValue) {
                        entityJSON.put("image_token", ((DefaultEntityHandler)entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJSON.getId(), apiRequest, false));
                    }
                }
            }
        }
        // For report requests, the collection reference fields named in required fields are filled
        // from the database, because the report path does not fill them otherwise.
        if (apiRequest != null && apiRequest.requestPolicy.fromReport && listInfo != null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().isEmpty()) {
            List<Field> fields = listInfo.getRequiredFields().stream().map(name -> {
                Field f = SDPAPIUtil.getFieldForXPath(entity, name);
                // Keeps only collection fields owned by this entity that refer to another entity,
                // are not standalone CRUD, and are not added after the parent.
                if (f != null && f.getEntity().equals(entity) && f.isCollection() && f.getRefEntityName() != null && !f.isStandaloneCRUD() && !"after".equals(f.getAddRefEntity()))
                    return f;
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            Long id = entityJSON.getId();
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            DataObject dobj = null;
            for (Field f : fields) {
                String tableName = f.getTableName();
                // One DataObject gathers every table. A table is queried only if it is not present
                // yet, so two fields stored in the same table cost one query.
                if (dobj == null || !dobj.containsTable(tableName)) {
                    String colName = handler.getReferringColumnName(f);
                    // Rows must point back to this entity id through the referring column; the
                    // handler may add further conditions for the field.
                    Criteria baseCriteria = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
                    Criteria criteria = handler.getCriteriaForCollectionField(f, id);
                    baseCriteria = (criteria != null) ? baseCriteria.and(criteria) : baseCriteria;
                    SelectQuery query = QueryConstructor.get(tableName, baseCriteria);
                    if (dobj != null) {
                        dobj.merge(DataAccessUtil.getInstance().get(query));
                    } else {
                        dobj = DataAccessUtil.getInstance().get(query);
                    }
                }
                Iterator iter = dobj.getRows(f.getTableName());
                if (iter.hasNext()) {
                    List<Long> ids = new ArrayList<>();
                    while (iter.hasNext()) {
                        Row row = (Row)iter.next();
                        // Null referenced ids are dropped. A table whose rows all hold null
                        // therefore yields an empty array, as a table with no rows does.
                        Long refEntityId = (Long)row.get(f.getColumnName());
                        if (refEntityId != null)
                            ids.add(refEntityId);
                    }
                    if (!ids.isEmpty()) {
                        // Goes through putInJSONArray so media references also get their
                        // content-url.
                        putInJSONArray(entityJSON, f, ids, null);
                        continue;
                    }
                    entityJSON.put(f, new JSONArray());
                    continue;
                }
                entityJSON.put(f, new JSONArray());
            }
        }
        // Single and collection attachment references, including user-defined refer fields, are
        // rewritten by AttachmentAPIUtil for external requests.
        if (apiRequest != null && !apiRequest.isInternalReq) {
            List<Field> attachmentReferFields = null;
            List<Field> referEntityField = new ArrayList<>(EntityFields.getRefEntityFields(entity));
            referEntityField.addAll(UDFValueHandler.getReferEntityUDFFields(entity));
            attachmentReferFields = referEntityField.stream().filter(field -> (!field.isStandaloneCRUD() && "attachment".equals(field.getRefEntityName()))).collect(Collectors.toList());
            for (Field field : attachmentReferFields) {
                if (!entityJSON.isNull(field)) {
                    JSONArray jsonArray;
                    // A single attachment is wrapped in a one-element array so both shapes share
                    // one loop.
                    if (field.isCollection()) {
                        jsonArray = entityJSON.getJSONArray(field);
                    } else {
                        jsonArray = new JSONArray();
                        jsonArray.put(entityJSON.getEntityBeanObject(field));
                    }
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        // Each attachment gets navigation from this entity, this id and this
                        // field, under the request's own navigation.
                        AttachmentAPIUtil.getTransformedResponse((EntityBeanObject)jsonArray.getJSONObject(i), new NavigationInfo(entity, entityJSON.getId(), field, apiRequest.navigationInfo),  field);
                    }
                }
            }
        }
    }

    /**
     * A criteria field holds either an array of criteria or one criteria object; each is rewritten
     * in place. Any exception is logged at info level and the field is left as far as it got, so
     * the response still goes out.
     */
    private void transformCriteriaField(Field field, EntityBeanObject entityJSON) {
        try {
            Entity referredEntity = getEntityForCriteriaTransformation(field, entityJSON);
            Object fieldVal = entityJSON.get(field.getName());
            if (fieldVal instanceof JSONArray) {
                JSONArray criteriaArray = (JSONArray) fieldVal;
                for (Object criteria : criteriaArray) {
                    JSONObject criteriaJSON = (JSONObject) criteria;
                    getTransformedCriteriaValue(criteriaJSON.getString("field"), criteriaJSON, referredEntity);
                }
            } else if (fieldVal instanceof JSONObject) {
                JSONObject criteriaJSON = (JSONObject) fieldVal;
                getTransformedCriteriaValue(criteriaJSON.getString("field"), criteriaJSON, referredEntity);
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }

    /**
     * Returns the entity that criteria paths are resolved against, as given by this entity's
     * handler; subclasses may override it.
     */
    protected Entity getEntityForCriteriaTransformation(Field field, EntityBeanObject entityJSON) throws SDPAPIException {
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        return handler.getRefferedEntity(entityJSON);
    }

    /**
     * Rewrites one criteria object in place. It resolves the field path against the referred
     * entity and sets display_value. It then handles child criteria, then turns date values,
     * placeholders and referred-entity ids into display forms. Exceptions are logged and stop only
     * this criteria object.
     */
    private void getTransformedCriteriaValue(String fieldString, JSONObject criteriaJSON, Entity referredEntity)  {
        try {
            List<Field> fields = SDPAPIUtil.parseFieldsFromXPath(referredEntity, fieldString);
            // The last field of the path is the one the value belongs to; an empty path leaves the
            // criteria untouched.
            Field field = fields.size() > 0 ? fields.get(fields.size() - 1) : null;
            if (field == null) {
                return;
            }
            // The display name comes from the transformer of the entity at the start of the path.
            // If that transformer is not a DefaultEntityTransformer, this one's method is used.
            EntityTransformer transformer = fields.get(0).getEntity().getTransformer();
            if (transformer instanceof DefaultEntityTransformer) {
                criteriaJSON.put("display_value", ((DefaultEntityTransformer) transformer).getDisplayNameForCriteriaField(fieldString, criteriaJSON, fields));
            } else {
                criteriaJSON.put("display_value", getDisplayNameForCriteriaField(fieldString, criteriaJSON, fields));
            }
            Object valueObject = RuleParser.getValueFromRule(criteriaJSON);
            // Children are rewritten before the null-value check, so a group criteria with no
            // value of its own still has its children transformed.
            if (criteriaJSON.has("children")) {
                criteriaJSON.getJSONArray("children").forEach(childCriteria -> {
                    JSONObject childCriteriaJSON = (JSONObject) childCriteria;
                    getTransformedCriteriaValue(childCriteriaJSON.getString("field"), childCriteriaJSON, referredEntity);
                });
            }
            if (valueObject == null) {
                return;
            }
            // Date criteria values are epoch longs turned into date objects. "between" with two
            // values keeps both, "on" keeps only the start value. Other conditions convert only the
            // first value and clear the array, unless it is a placeholder.
            if ((field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME)) && valueObject instanceof JSONArray) {
                JSONArray valuesArray = (JSONArray) valueObject;
                String condition = criteriaJSON.getString("condition");
                if (condition.equalsIgnoreCase("between") || condition.equalsIgnoreCase("on")) {
                    // Arrays of any other length under between or on are left as they are.
                    // Example: between [1000, 2000] becomes two date objects, on [1000, 2000]
                    // becomes one.
                    if(valuesArray.length()==2){
                        Long startingTime = valuesArray.getLong(0);
                        Long endingTime = valuesArray.getLong(1);
                        JSONUtil.clearJSONArray(valuesArray);
                        valuesArray.put(SDPAPIUtil.getDateObject(startingTime));
                        if (condition.equalsIgnoreCase("between")) {
                            valuesArray.put(SDPAPIUtil.getDateObject(endingTime));
                        }
                    }
                } else {
                    // Only the first value is read. A value that is neither a placeholder nor a
                    // number throws NumberFormatException, which the outer catch logs.
                    String val = valuesArray.get(0).toString();
                    if (!PlaceHolderUtil.isPlaceholder(val)) {
                        JSONUtil.clearJSONArray(valuesArray);
                        valuesArray.put(SDPAPIUtil.getDateObject(Long.parseLong(val)));
                    }
                }
            }
            // Values that are not arrays are treated as strings. A string holding a JSON array is
            // parsed so its elements can be rewritten like an array.
            if (((valueObject instanceof JSONArray) || JSONUtil.isJSONArrayString((String) valueObject))) {
                JSONArray valuesArray = (valueObject instanceof JSONArray) ? (JSONArray) valueObject : new JSONArray((String) valueObject);
                // Maps each array index to the id found there. Because the map is bidirectional, a
                // fetched object can later be matched back to its index by id. If one id appears
                // at two indexes, the map keeps only the later index.
                DualHashBidiMap<Integer, Object> map = new DualHashBidiMap<>();
                for (int i = 0; i < valuesArray.length(); i++) {
                    String value =  valuesArray.get(i).toString();
                    // Placeholders become their display JSON. Numeric referred values are queued
                    // for lookup, and non-numeric ones are parsed as JSON objects already in
                    // display form.
                    if (PlaceHolderUtil.isPlaceholder(value)) {
                        valuesArray.put(i,PlaceHolderUtil.getDisplayJSON(value));

                    } else if (field.getFieldType().equals(FieldType.REFERED_FIELD)) {
                        Long referEntityId = null;
                        try {
                            referEntityId = Long.parseLong(value);
                            map.put(i, referEntityId);
                        } catch (NumberFormatException e) {
                            valuesArray.put(i, new JSONObject(value));
                        }
                    }
                }
                // The lookup replaces ids with objects inside the map, and each result is written
                // back to its original array index.
                if (!map.isEmpty()) {
                    transformReferEntityIds(fields, field, map);
                    map.forEach((k, v) -> {
                        valuesArray.put(k, v);
                    });
                }
            } else {
                String value = (String) valueObject;
                if (PlaceHolderUtil.isPlaceholder(value)) {
                    criteriaJSON.put("value",PlaceHolderUtil.getDisplayJSON(value));
                }
            }
        } catch (Exception e) {
            LOGGER.info("Exception occurred while transforming Criteria"+ e.getMessage());
        }
    }

    /**
     * Fetches the referred objects in batches of up to 100 ids. Example: 250 ids give 3 batches
     * (100, 100, 50), 200 give 2, and any count up to 100 gives 1. Each batch runs an
     * allowed_values GET on the field's path with id IN the batch, inactive values included, and
     * the results are joined. Each returned object then replaces its id in the map.
     */
    private void transformReferEntityIds(List<Field> fields, Field field, BidiMap<Integer, Object> values) throws Exception {
        int valuesLength = (values.size() <= 100) ? 1 : (values.size() % 100 == 0) ? values.size() / 100 : values.size() / 100 + 1;
        JSONArray valueArr = new JSONArray();
        List<Object> valuesList = new ArrayList<>();
        valuesList.addAll(values.values());
        for (int i = 0; i < valuesLength; i++) {
            List<Object> tempList = new ArrayList<>();
            // Collects parsed ids i*100 to i*100+99 for this batch, whatever their array positions.
            for (int j = i * 100; j < ((i * 100) + 100) && j < valuesList.size(); j++) {
                tempList.add(valuesList.get(j));
            }
            // The search criteria is sent as list_info with row_count 100, matching the batch
            // size, and with "for" set to this transformer's entity.
            JSONObject defaultSearchRule = new JSONObject().put("field", "id").put("values", tempList).put("condition", Operation.Conditions.IN);
            JSONObject input = new JSONObject().put("for", entity.getName()).put("include_inactive_value", true).put("list_info", new JSONObject().put("search_criteria", defaultSearchRule).put("row_count", 100));
            APIRequest req = SDPAPIUtil.invokeConvenienceOperation(field.getRefEntityName(), null, SDPAPIUtil.constructPath(fields), EntityOperation.GET, input, null, "allowed_values", null, true, true, false, true, null, false);
            // The first batch's array becomes the result; later batches are appended to it.
            if (valueArr.isEmpty()) {
                valueArr = req.result.getResultJSON(EntityOperation.GET).getJSONArray(field.getName());
            } else {
                req.result.getResultJSON(EntityOperation.GET).getJSONArray(field.getName()).forEach(valueArr::put);
            }
        }
        valueArr.forEach(obj -> {
            // getKey finds the index whose value equals the returned id, and putting the object
            // there replaces the id.
            values.put(values.getKey(((JSONObject)obj).getLong("id")), obj);
        });
        // Ids with no returned object are still Longs; they go through transformReferEntityId.
        values.forEach((k, v) -> {
            if (v instanceof Long) {
                values.put(k, transformReferEntityId((Long) v));
            }
        });
    }

    /**
     * Hook for ids the lookup did not return; by default the bare id is kept in the values array.
     */
    protected Object transformReferEntityId(Long referEntityId) {
        return referEntityId;
    }

    /**
     * Joins the translated display value of each field on the path with " > ". The separator is
     * added before the display key is checked. So for [Requester, field without key] the result is
     * "Requester > ", while a leading keyless field adds nothing.
     */
    protected String getDisplayNameForCriteriaField(String fieldString, JSONObject criteriaJSON, List<Field> fields) {
        StringBuilder displayName = new StringBuilder();
        for (Field field : fields) {
            if (displayName.length() > 0) {
                displayName.append(" > ");
            }
            if (field.getDisplayKey() != null) {
                displayName.append(SDPAPIUtil.getI18NString(field.getDisplayValue()));
            }
        }
        return displayName.toString();
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        super.putInJSONObject(entityJSON, field, value, listInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (field.getRefEntity() != null && apiRequest!=null) {
            Entity refEntity = field.getRefEntity();
            if (Entity.getByName("media").equals(refEntity)) {
                if (value != null && value != JSONObject.NULL) {
                    EntityBeanObject mediaObj = entityJSON.getEntityBeanObject(field);
                    // Fields with cache-control config use the cached content URL; all others
                    // build a URL from the request path.
                    if (InlineImageUtil.getCacheControlConfig(field.getEntity().getName(), field.getName()) != null) {
                        mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(field.getEntity().getPath(), entityJSON.getId(), mediaObj.getId()));
                    } else {
                        // Example: reqPath "/requests" with no entity id gives "/requests/12".
                        // Media id 34 then gives "/api/v3/requests/12/images/34". A path ending in
                        // "/" gets "images/" with no extra slash.
                        String contentUrl = apiRequest.reqPath;
                        if (StringUtils.isEmpty(contentUrl)) {
                            contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                        }
                        // For allowed-values requests the segment is removed. The relationship
                        // field from the requested entity to the field's entity, and this bean's
                        // id, are appended instead.
                        if (StringUtils.isNotEmpty(contentUrl) && contentUrl.contains("allowed_values_for_fields")) {
                            contentUrl = contentUrl.replace("/allowed_values_for_fields", "");
                            Field relationalField = EntityFields.getRelationshipField(apiRequest.entity, field.getEntity());
                            contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + relationalField.getName() + "/" + entityJSON.getId();
                        }
                        // The bean id is added when the path does not already carry it. That is a
                        // list request that is not allowed_values, or an allowed_values request
                        // with no parameter.
                        if ((apiRequest.entityId == null && !"allowed_values".equals(apiRequest.convenienceOperationName)) || ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.convenienceOperationParam == null)) {
                            contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + entityJSON.getId();
                        }
                        contentUrl = "/api/v3" + contentUrl + (isSlashNeeded(contentUrl) ? "/images/" : "images/") + mediaObj.getId();
                        mediaObj.put("content-url", contentUrl);
                    }
                } else if (field.getDefaultValue() != null && !apiRequest.isInternalReq) {
                    constructDefaultMediaObj(entityJSON, field);
                }
            } else if (value != null && value != JSONObject.NULL) {
                List<String> imageFields = ENTITY_VS_IMG_FIELDS.get(refEntity.getName());
                if (imageFields != null) {
                    JSONArray jsonArray;
                    // A single reference is wrapped in an array when present; a missing one gives
                    // an empty array, so nothing is done.
                    if(field.isCollection()){
                        jsonArray = entityJSON.getJSONArray(field);
                    } else {
                        EntityBeanObject entityBeanObject = entityJSON.getEntityBeanObject(field);
                        jsonArray = new JSONArray();
                        if(entityBeanObject!=null) {
                            jsonArray.put(entityBeanObject);
                        }
                    }
                    for(int index=0;index<jsonArray.length();index++) {
                        EntityBeanObject valueBean = (EntityBeanObject)jsonArray.getJSONObject(index);
                        for (String imageField : imageFields) {
                            Field refImageField = EntityFields.getFieldByName(refEntity, imageField);
                            JSONObject mediaObj = null;
                            // Missing or null image values leave mediaObj null, which falls
                            // through to the default-image branch.
                            if(valueBean.has(refImageField) && !valueBean.isNull(refImageField)){
                                mediaObj = valueBean.getEntityBeanObject(refImageField);
                            }
                            if (mediaObj != null && mediaObj.has("id")) {
                                if (InlineImageUtil.getCacheControlConfig(refImageField.getEntity().getName(), refImageField.getName()) != null) {
                                    mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(refImageField.getEntity().getPath(), valueBean.getId(), mediaObj.getLong("id")));
                                } else {
                                    String contentUrl = apiRequest.reqPath;
                                    if (StringUtils.isEmpty(contentUrl)) {
                                        contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                                    }
                                    // Unlike the direct media case, only a missing entity id is
                                    // checked here before appending the outer bean id.
                                    if (((apiRequest.entityId == null))) {
                                        contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + entityJSON.getId();
                                    }
                                    // Example: "/api/v3/requests/12/requester/7/images/34" for
                                    // field requester, referenced bean 7 and media 34.
                                    contentUrl = "/api/v3" + contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + field.getName() + "/" + valueBean.getId() + "/" + "images" + "/" + mediaObj.get("id");
                                    mediaObj.put("content-url", contentUrl);
                                }
                            } else if (refImageField.getDefaultValue() != null && !apiRequest.isInternalReq) {
                                constructDefaultMediaObj(valueBean, refImageField);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * List-view form of the media handling: after the parent stores the referenced value, a media
     * field gets a content-url or a default media object.
     */
    @Override
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && "media".equals(refEntity.getName())) {
            EntityBeanObject mediaObj = entityJSON.getEntityBeanObject(currentField);
            // The default media object is built only when the value is empty, the field has a
            // default and the request is external. Any other case goes into this branch, and a URL
            // is built only when there is a value.
            if (((value != JSONObject.NULL && value != null) || (currentField.getDefaultValue() == null) || apiRequest.isInternalReq)) {
                if (value != null && value != JSONObject.NULL) {
                    if (InlineImageUtil.getCacheControlConfig(currentField.getEntity().getName(), currentField.getName()) != null) {
                        mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(currentField.getEntity().getPath(), entityJSON.getId(), mediaObj.getId()));
                    } else {
                        String contentUrl = apiRequest.reqPath;
                        if (StringUtils.isEmpty(contentUrl)) {
                            contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                        }
                        if (StringUtils.isNotEmpty(contentUrl) && contentUrl.contains("allowed_values_for_fields")) {
                            // Unlike putInJSONObject, the segment is removed without its slash.
                            // Any trailing "/" left makes isSlashNeeded add no second slash.
                            contentUrl = contentUrl.replace("allowed_values_for_fields", "");
                        }
                        // When the field belongs to another entity than the request's, the
                        // relationship field name is inserted; without one, no content-url is set.
                        if (!apiRequest.entity.equals(currentField.getEntity())) {
                            Field relationshipField = EntityFields.getRelationshipField(apiRequest.entity, currentField.getEntity());
                            if (relationshipField == null) return;
                            contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + relationshipField.getName();
                        }
                        // Here the bean id is always appended, since list rows never carry it in
                        // the path.
                        contentUrl = "/api/v3" + contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + entityJSON.getId() + "/images/" + mediaObj.getId();
                        mediaObj.put("content-url", contentUrl);
                    }
                }
            } else {
                constructDefaultMediaObj(entityJSON, currentField);
            }
        }
    }

    @Override
    public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        // After the parent stores the array, every media object in a media collection field gets a
        // content-url.
        super.putInJSONArray(entityJSON, field, value, listInfo);
        if (field.getRefEntity() != null && "media".equals(field.getRefEntity().getName())) {
            JSONArray mediaArray = new JSONArray();
            APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest != null) {
                JSONArray valueArray = entityJSON.optJSONArray(field);
                int index = 0;
                if (valueArray != null && valueArray.length() != 0) {
                    if (InlineImageUtil.getCacheControlConfig(field.getEntity().getName(), field.getName()) != null) {
                        for (index = 0; index < valueArray.length(); index++) {
                            EntityBeanObject mediaObj = (EntityBeanObject) valueArray.getJSONObject(index);
                            mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(field.getEntity().getPath(), entityJSON.getId(), mediaObj.getId()));
                            mediaArray.put(mediaObj);
                        }
                        // Cache-controlled fields get cached URLs and skip the path-based URLs
                        // below.
                        return;
                    }
                    String contentUrl = apiRequest.reqPath;
                    if (StringUtils.isEmpty(contentUrl)) {
                        contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                    }
                    if (((apiRequest.entityId == null && !"allowed_values".equals(apiRequest.convenienceOperationName)) || ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.convenienceOperationParam == null))) {
                        contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + entityJSON.getId();
                    }
                    // "images/" is added once. Each element then appends only its own id, for
                    // example "/api/v3/requests/12/images/" followed by 34 and then 35.
                    contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + "images/";
                    for (index = 0; index < valueArray.length(); index++) {
                        EntityBeanObject mediaObj = (EntityBeanObject) valueArray.getJSONObject(index);
                        mediaObj.put("content-url", "/api/v3" + contentUrl + mediaObj.getId());
                        mediaArray.put(mediaObj);
                    }
                }
            }
        }
    }

    /**
     * Replaces the field's value with a new media bean whose content-url points at the field's
     * default image under "/images/".
     */
    private void constructDefaultMediaObj(EntityBeanObject entityJSON, Field field) throws Exception {
        EntityBeanObject mediaObj = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
        mediaObj.put("content-url", "/images/" + field.getDefaultValue());
        entityJSON.put(field, mediaObj);
    }

    /**
     * True only for a non-empty path not ending in "/": "/requests" gives true, while
     * "/requests/", "" and null give false.
     */
    protected boolean isSlashNeeded(String contentUrl) {
        return StringUtils.isNotEmpty(contentUrl) && contentUrl.lastIndexOf("/") + 1 != contentUrl.length();
    }

    /**
     * Used when the request carries no path. It rebuilds the path from the request's navigation
     * info, entity and entity id. Attachment requests also append the name of the navigation's
     * referring field.
     */
    private String getContentURLUsingNavigationInfo(APIRequest apiRequest) {
        String contentUrl = SDPAPIUtil.constructPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.entityId, "", "", false);
        if (apiRequest.entity.getName().equals("attachment")) {
            contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + apiRequest.navigationInfo.getRefField().getName();
        }
        return contentUrl;
    }

}
