/*
 * Serves the list-view filter API entity: it checks permissions per operation, answers three
 * convenience operations itself, and narrows queries and audit history to filters of one module.
 * Filters shown are the ones the caller created or last updated, or that are public, combined with
 * the module's own scoping criteria. During a list GET, isAuthorized stores the requested module
 * as the transient request value "module". applyScopingRulesForSelectQuery and
 * getWriteProtectedRecordsByRule read that value back, so authorization must run first for that
 * request. History scoping and advanced search both read the cached DataObject from getFromCache
 * rather than querying again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterHandler extends CachedEntityHandler {

    /**
     * Operation names that handleOperation answers directly; any other convenience name, including
     * the history ones checked in isAuthorized, goes through the inherited handling.
     */
    private static final List<String> CONVENIENCE_OPERATIONS = new ArrayList<>(Arrays.asList("show_all", "new_form", "advanced_search"));
    private static final Logger LOGGER = Logger.getLogger(ListViewFilterHandler.class.getName());

    public ListViewFilterHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String module = null;
        Boolean isAuthorized = false;
        String operationName = apiRequest.convenienceOperationName;
        if(info.isFromLinks() && apiRequest.entityId == null){
            return true;
        }
        if(! apiRequest.operation.equals(EntityOperation.GET) && ! (Boolean) apiRequest.getTransientValue("fromWebClient") && !(Boolean) MDHThreadLocal.getAdditionalInfo("TEST_MODE")){
            return false;
        }
        if(operationName!= null && (operationName.equals("history") || operationName.equals("get_performed_by_for_history") || operationName.equals("get_records_for_history"))){
            module = apiRequest.inputData.getInputJSON().getString("module");
            isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId,module,eob);
            return isAuthorized;
        }
        switch (apiRequest.operation) {
            case ADD:
                // Add and update take module and visibility from the incoming bean, while delete
                // reads the module from the stored old bean because a delete carries no body.
                EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                module = currentBean.optString("module");
                Boolean is_public = currentBean.optBoolean("is_public");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId,module,is_public);
                break;
            case UPDATE:
                currentBean = apiRequest.inputData.getCurrentBeanObject();
                is_public = currentBean.optBoolean("is_public");
                module = currentBean.optString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId,module,info.oldBean,is_public);
                break;
            case DELETE:
                module = info.oldBean.getString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToDeleteFilter(apiRequest.userId,module,info.oldBean);
                break;
            case GET:
                if(info.isGetList){
                    try {
                        module = apiRequest.inputData.getInputJSON().optString("module");
                        // This stored module is what the scoping and write-protection overrides
                        // filter on later in the same request.
                        apiRequest.setTransientValue("module", module);
                    } catch (Exception e) {
                        throw new SDPAPIException(4001);
                    }
                    if(module == null){
                        return false;
                    }
                    isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId,module,eob);
                }else{
                    // For a single-record GET the module comes from the fetched record when there
                    // is one; otherwise module stays null for the view check.
                    if(eob!= null){
                        module = eob.optString("module");
                    }
                    isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId,module,eob);
                }
                break;
        }
        return isAuthorized;
    }

    /**
     * Attaches the criteria field details for the record's module and whether the caller may
     * create public filters there, so a client can build its edit form.
     */
    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String module = thisEntityJSON.getString("module");
        er.addAllowedValues("criteria_field_details",CustomFilterUtil.getInstance().getCriteriaFieldDetails(module));
        er.addAllowedValues("can_create_public",CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId,module));
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operationName = apiRequest.convenienceOperationName;
        if(CONVENIENCE_OPERATIONS.contains(operationName)){
            EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(operationName);
            EntityMessages em = new EntityMessages();
            JSONObject inputdata = apiRequest.inputData.getInputJSON();
            String module = inputdata.optString("module");
            if(inputdata.has("show_all")){
                module = inputdata.getJSONObject("show_all").optString("module");
            }
            if("show_all".equals(operationName)){
                boolean isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId,module,null);
                if(isAuthorized){
                    JSONArray filters = CustomFilterUtil.getInstance().getCustomFilterList(module,apiRequest.userId);
                    // Each filter object from the module's list for this user is handed to setData
                    // in turn.
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject temp = filters.getJSONObject(i);
                        tempER.setData(temp);
                    }
                }else{
                    em.addFailure(new SDPAPIException(4002));
                }
            }else if("new_form".equals(operationName)){
                // Passing false checks the right to add a private filter, the least that a blank
                // form needs.
                boolean isAuthorized = CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId,module,false);
                if(isAuthorized){
                    JSONObject allowedValues = CustomFilterUtil.getInstance().getAllowedValues(module,apiRequest.userId);
                    JSONObject finalJSON = new JSONObject();
                    finalJSON.put("allowed_values",allowedValues);
                    tempER.setData(finalJSON);
                }else {
                    em.addFailure(new SDPAPIException(4002));
                }
            }else if("advanced_search".equals(operationName)){
                boolean isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId,module,null);
                if(isAuthorized){
                    // The user's saved advanced-search filter is added only when one exists, but
                    // allowed values are always returned so the search form can render either way.
                    DataObject criteriaDO = getAdvancedSearchFilter(module, apiRequest.userId);
                    JSONObject jsonObject = new JSONObject();
                    if (criteriaDO != null) {
                        jsonObject.put("list_view_filter", convertToJSON(apiRequest, criteriaDO));
                    }
                    jsonObject.put("allowed_values", CustomFilterUtil.getInstance().getAllowedValues(module, apiRequest.userId));
                    tempER.setData(jsonObject);
                }else{
                    em.addFailure(new SDPAPIException(4002));
                }
            }
            tempER.addMessages(em);
            return new APIResult(tempER);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
        String module = (String) apiRequest.getTransientValue("module");
        Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails","UPDATEDBY"),apiRequest.userId,QueryConstants.EQUAL );
        crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails","CREATEDBY"),apiRequest.userId,QueryConstants.EQUAL ));
        crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails","ISPUBLIC"),Boolean.TRUE,QueryConstants.EQUAL));
        crit1 = crit1.and(new Criteria(Column.getColumn("CustomFilterDetails","FILTERMODULE"),module,QueryConstants.EQUAL));
        Criteria crit = CustomFilterUtil.getInstance().getModuleInstance(module).getScopingCriteria(apiRequest.userId);
        crit1 = SDPAPIUtil.mergeCriteria(crit,crit1);
        query.setCriteria(crit1);
    }

    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        if(beanObj != null && beanObj.has("module")){
            String module = beanObj.getString("module");
            return Entity.getByName(module);
        }
        return super.getRefferedEntity(beanObj);
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> sysLog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        if(sysLog != null){
            sysLog.put("module", resultJSON.getString("module"));
        }
        return sysLog;
    }

    /**
     * Looks only in the cached DataObject for a CustomFilterDetails row matching the module,
     * created by this user and flagged as advanced search. It returns a DataObject holding the
     * CustomFilterDetails data for that row, or null when no row matches. A DataAccessException is
     * logged and rethrown as error 4001 naming FILTERMODULE and CREATEDBY.
     */
    private DataObject getAdvancedSearchFilter(String module, Long userId) throws Exception {
        DataObject entityDO = null;
        DataObject filterDO = getFromCache();
        Criteria criteria1 = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, QueryConstants.EQUAL);
        Criteria criteria3 = new Criteria(Column.getColumn("CustomFilterDetails", "ISADVANCEDSEARCH"), true, QueryConstants.EQUAL);
        Row row = filterDO.getRow("CustomFilterDetails", criteria1.and(criteria2).and(criteria3));
        if (row != null) {
            try {
                List<String> tablesList = new ArrayList<>();
                tablesList.add("CustomFilterDetails");
                entityDO = filterDO.getDataObject(Arrays.asList("CustomFilterDetails"), row);
            } catch (DataAccessException ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4001, Arrays.asList("FILTERMODULE", "CREATEDBY"));
            }
        }
        return entityDO;
    }

    @Override
    protected JSONArray getWriteProtectedRecordsByRule(String operation, DataObject obj) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Criteria criteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), (String) apiRequest.getTransientValue("module"), QueryConstants.EQUAL);
        JSONArray toReturn = new JSONArray();
        try {
            DataObject moduleFilterDO = obj.getDataObject("CustomFilterDetails",criteria);
            toReturn = super.getWriteProtectedRecordsByRule(operation, moduleFilterDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(),e);
        }
        return toReturn;
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Copies FILTERMODULE into the history row's MODULE column, the column
        // getHistoryScopeCriteria filters on when history is read.
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        String moduleName = (String) currentOrChildEntityDO.getFirstValue("CustomFilterDetails","FILTERMODULE");
        historyRow.set("MODULE", moduleName);
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        DataObject obj = getFromCache();
        List<Long> ids = new ArrayList<>();
        Iterator rows = obj.getRows(entity.getIdentifierField().getTableName(), getCriteriaForHistoryRecords());
        while (rows.hasNext()){
            Row itrRow = (Row)rows.next();
            ids.add(itrRow.getLong(entity.getIdentifierField().getColumnName()));
        }
        // Users who may create public filters also see history of deleted filters in this module
        if(CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId, inputData.getString("module"))) {
            // Deleted filters are gone from the cache, so their ids can only come from the audit
            // table's delete entries for this module.
            SelectQuery selectQuery = super.buildHistorySelectQuery(Arrays.asList("AdminAuditHistory", "AdminAuditHistoryDiff"), null);
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory", "ENTITYID"));
            Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "delete", QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), QueryConstants.EQUAL)));
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if(!dataObject.isEmpty()){
                Iterator deletedRows = dataObject.getRows("AdminAuditHistory");
                while (deletedRows.hasNext()) {
                    Row deletedRow = (Row) deletedRows.next();
                    ids.add(deletedRow.getLong("ENTITYID"));
                }
            }
        }
        Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
        Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), QueryConstants.EQUAL);
        Criteria ownerCrit = new Criteria(Column.getColumn("AdminAuditHistory","ENTITYID"),ids.toArray(),QueryConstants.IN);
        categoryCrit = SDPAPIUtil.mergeCriteria(categoryCrit, ownerCrit);
        return SDPAPIUtil.mergeCriteria(crit, categoryCrit);
    }

    @Override
    protected Criteria getCriteriaForHistoryRecords() {
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"), apiRequest.userId, QueryConstants.EQUAL);
            crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), apiRequest.userId, QueryConstants.EQUAL));
            crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
            Criteria crit = CustomFilterUtil.getInstance().getModuleInstance(inputData.getString("module")).getScopingCriteria(apiRequest.userId);
            crit1 = SDPAPIUtil.mergeCriteria(crit, crit1);
            crit = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL);
            crit1 = SDPAPIUtil.mergeCriteria(crit, crit1);
            Criteria moduleCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), inputData.getString("module"), QueryConstants.EQUAL);
            return crit1.and(moduleCriteria);
        }catch(Exception e) {
            return null;
        }
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<>();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            if ("updated_on".equalsIgnoreCase(fieldName) || "updated_by".equalsIgnoreCase(fieldName) || "name".equalsIgnoreCase(fieldName)) {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }

    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        if (fieldOrColumnName.equals("criteria")) {
            return null;
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }
}
