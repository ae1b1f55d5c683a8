/*
 * Builds an APIRequest either by parsing a path (newRequest) or from an entity name, then sets its
 * policy switches. execute pushes it on APIContext, runs the entity's handler and turns any
 * exception into a failed APIResult, keeping the exception as a transient value that getFailure
 * and throwOnFailure read back. constructPath produces paths that newRequest parses back into the
 * same entity, id, navigation and operation. The remaining helpers resolve field chains, merge
 * criteria and format texts and dates for responses.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs v3 API requests: those of the /api/v3 servlet and those the program makes in process
 * (invoke...), through the same pipeline: the entity's handler, then the response or its
 * failure messages. The in-process calls share their switches, in this order: isInternalReq,
 * skipAuthorization, fromWebClient, skipHistory, then a map of transient values for the request,
 * then throwOnFailure (a failed request throws its SDPAPIException). A null switch is false.
 */
public class SDPAPIUtil {

	/**
	 * Logs the unexpected handler errors that execute catches.
	 */
	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
	/**
	 * A named logger used only by logFileIO, so it can be configured apart from this class's
	 * logger.
	 */
	private static final Logger FILE_IO_LOGGER = Logger.getLogger("FileIO");
	/**
	 * Transient-value key under which failure stores the exception; getFailure reads it back, so
	 * both must use this constant.
	 */
	private static final String FAILURE = "V3_FAILURE";
	/**
	 * newRequest strips this prefix, and constructPath prepends it when asked; InlineImageUtil
	 * builds its URLs with it too.
	 */
	public static final String API_PREFIX = "/api/v3";

	private SDPAPIUtil() {
	}

	// ------------------------------------------------------------------ pipeline

	/**
	 * A request for the path (/api/v3 optional, a query string gives the "for" context):
	 * {@code <entity path>[/<id>][/<field>[/<id>]]...[/<operation>[/<param>]]}. Unknown paths are
	 * refused with 4003.
	 */
	public static APIRequest newRequest(String path, EntityOperation operation, JSONObject input, Long userId) throws SDPAPIException {
		// Only the "for" parameter of the query string is read. When it appears more than once the
		// last one wins, and all other parameters are dropped along with the query.
		String contextParam = null;
		int query = path.indexOf('?');
		if (query >= 0) {
			for (String param : path.substring(query + 1).split("&")) {
				if (param.startsWith("for=")) {
					contextParam = param.substring(4);
				}
			}
			path = path.substring(0, query);
		}
		if (path.startsWith(API_PREFIX)) {
			path = path.substring(API_PREFIX.length());
		}
		// Empty pieces from leading, trailing or doubled slashes are dropped, so "/requests//5/"
		// gives [requests, 5].
		String[] segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
		if (segments.length == 0) {
			throw new SDPAPIException(4003, Arrays.asList(path));
		}
		// The first segment must be an entity path; the remaining segments are resolved relative
		// to it.
		Entity current = Entity.getByPath(segments[0]);
		if (current == null) {
			throw new SDPAPIException(4003, Arrays.asList(segments[0]));
		}
		APIRequest apiRequest = new APIRequest();
		NavigationInfo nav = null;
		Long id = null;
		// A number becomes the current entity's id if it has none yet, a reference field moves to
		// the referenced entity, and anything else starts the operation. E.g., with tasks a
		// reference field of requests, /requests/5/tasks/7/close gives entity tasks, id 7,
		// navigation (requests, 5, tasks) and operation close.
		for (int i = 1; i < segments.length; i++) {
			String segment = segments[i];
			// A second number after an id is not taken as an id. It is tried as a field and
			// otherwise becomes the operation name, so /requests/5/6 has operation 6.
			if (id == null && segment.matches("\\d+")) {
				id = Long.valueOf(segment);
				continue;
			}
			Field field = current.getFieldByName(segment);
			if (field != null && field.getRefEntity() != null) {
				// Each hop wraps the previous NavigationInfo, building a chain from the innermost
				// entity back to the top one; the id is reset because it belonged to the parent.
				nav = new NavigationInfo(current, id, field, nav);
				current = field.getRefEntity();
				id = null;
				continue;
			}
			// Everything after the operation name is joined back with slashes, e.g.
			// .../approve/a/b gives the parameter a/b.
			apiRequest.convenienceOperationName = segment;
			if (i + 1 < segments.length) {
				apiRequest.convenienceOperationParam = String.join("/", Arrays.asList(segments).subList(i + 1, segments.length));
			}
			break;
		}
		apiRequest.entity = current;
		apiRequest.entityId = id;
		apiRequest.navigationInfo = nav;
		apiRequest.operation = operation;
		// reqPath keeps the path without its prefix and query.
		apiRequest.reqPath = path;
		// A null user means the logged-in user of the current context.
		apiRequest.userId = userId != null ? userId : APIContext.getLoggedInUserId();
		apiRequest.inputData = new InputData(input, current, contextParam);
		return apiRequest;
	}

	/**
	 * Runs the request through its entity's handler. A refused request gets a failed response
	 * with the reason; an unexpected error is logged and answered with 4004.
	 */
	public static APIRequest execute(APIRequest apiRequest) {
		// The request stays on APIContext while the handler runs; the pop in finally keeps the
		// stack balanced even when the handler throws.
		APIContext.pushAPIRequest(apiRequest);
		// A request that did not come through invoke may lack fromWebClient; it is set to false
		// only when absent, so a value already put is kept.
		if (apiRequest.getTransientValue("fromWebClient") == null) {
			apiRequest.setTransientValue("fromWebClient", Boolean.FALSE);
		}
		try {
			// An SDPAPIException is an expected refusal and keeps its own code; any other
			// exception is logged and reported as 4004.
			apiRequest.result = apiRequest.entity.getHandlerInstance().handleOperation(apiRequest);
		} catch (SDPAPIException e) {
			apiRequest.result = failure(apiRequest, e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "v3 API request failed: " + apiRequest.operation + " " + apiRequest.reqPath, e);
			apiRequest.result = failure(apiRequest, new SDPAPIException(4004));
		} finally {
			APIContext.popAPIRequest();
		}
		// er is copied from the result so that isAPICallSuccessfull can read the final status from
		// the request itself.
		apiRequest.er = apiRequest.result.er;
		return apiRequest;
	}

	private static APIResult failure(APIRequest apiRequest, SDPAPIException e) {
		// Recording the exception here is what lets getFailure and throwOnFailure see the failure
		// after execute returns.
		apiRequest.setTransientValue(FAILURE, e);
		// The failure response carries one failure message and is named after the request's
		// entity.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
		EntityMessages em = new EntityMessages();
		em.addFailure(e);
		er.addMessages(em);
		return new APIResult(er);
	}

	/**
	 * The reason a request failed; null when it succeeded.
	 */
	public static SDPAPIException getFailure(APIRequest apiRequest) {
		return (SDPAPIException) apiRequest.getTransientValue(FAILURE);
	}

	/**
	 * Every public invoke variant ends here; the Boolean switches are compared with TRUE, so null
	 * counts as false.
	 */
	private static APIRequest invoke(String entityName, Long entityId, String reqPath, NavigationInfo navigationInfo, EntityOperation operation, JSONObject input, Long userId, String operationName, String operationParam, Boolean isInternalReq, Boolean skipAuthorization, Boolean fromWebClient, Boolean skipHistory, Map<String, Object> transientValues, Boolean throwOnFailure, Boolean skipScoping) throws Exception {
		APIRequest apiRequest;
		// With a path, the parsed request is used, and entityName, when given, must match the
		// entity the path ends at. Without a path, the request is built from the entity name and
		// its path is derived by constructPath.
		if (reqPath != null) {
			apiRequest = newRequest(reqPath, operation, input, userId);
			if (entityName != null && !entityName.equals(apiRequest.entity.getName())) {
				// These 4003 errors are thrown directly, before execute, whatever throwOnFailure
				// says.
				throw new SDPAPIException(4003, Arrays.asList(reqPath));
			}
		} else {
			Entity entity = Entity.getByName(entityName);
			if (entity == null) {
				throw new SDPAPIException(4003, Arrays.asList(String.valueOf(entityName)));
			}
			apiRequest = new APIRequest();
			apiRequest.entity = entity;
			apiRequest.operation = operation;
			apiRequest.userId = userId != null ? userId : APIContext.getLoggedInUserId();
			apiRequest.inputData = new InputData(input, entity, null);
			apiRequest.navigationInfo = navigationInfo;
			apiRequest.reqPath = constructPath(navigationInfo, entity, entityId, operationName, operationParam, false);
		}
		// An explicit id or operation name overrides what the path gave.
		if (entityId != null) {
			apiRequest.entityId = entityId;
		}
		if (operationName != null) {
			apiRequest.convenienceOperationName = operationName;
			apiRequest.convenienceOperationParam = operationParam;
		}
		apiRequest.isInternalReq = Boolean.TRUE.equals(isInternalReq);
		apiRequest.requestPolicy.skipAuthorization = Boolean.TRUE.equals(skipAuthorization);
		apiRequest.requestPolicy.skipHistory = Boolean.TRUE.equals(skipHistory);
		apiRequest.requestPolicy.throwOnFailure = Boolean.TRUE.equals(throwOnFailure);
		apiRequest.requestPolicy.skipScoping = Boolean.TRUE.equals(skipScoping);
		// An operation named import marks the request as an import, whether the name came from the
		// path or from operationName.
		apiRequest.requestPolicy.isImport = "import".equals(apiRequest.convenienceOperationName);
		// Set before the transient values, so a fromWebClient entry in the map overrides this
		// switch.
		apiRequest.setTransientValue("fromWebClient", Boolean.TRUE.equals(fromWebClient));
		if (transientValues != null) {
			transientValues.forEach(apiRequest::setTransientValue);
		}
		execute(apiRequest);
		// With throwOnFailure the recorded exception is rethrown; without it the caller inspects
		// the returned request.
		if (apiRequest.requestPolicy.throwOnFailure && getFailure(apiRequest) != null) {
			throw getFailure(apiRequest);
		}
		return apiRequest;
	}

	public static APIRequest invokeGetAPI(String entityName, Long entityId, String reqPath, Long userId, Boolean isInternalReq, Boolean skipAuthorization, Boolean fromWebClient, Map<String, Object> transientValues) throws Exception {
		// Passes no input, history switch or throwOnFailure, so failures come back inside the
		// returned request.
		return invoke(entityName, entityId, reqPath, null, EntityOperation.GET, null, userId, null, null, isInternalReq, skipAuthorization, fromWebClient, null, transientValues, null, null);
	}

	/**
	 * A list with this list_info (row_count, start_index, sort, search_criteria ...).
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, NavigationInfo navigationInfo, String reqPath, Boolean isInternalReq, Boolean skipAuthorization) throws Exception {
		// A null listInfo becomes an empty list_info; the request runs for the logged-in user.
		JSONObject input = new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo);
		return invoke(entityName, null, reqPath, navigationInfo, EntityOperation.GET, input, null, null, null, isInternalReq, skipAuthorization, null, null, null, null, null);
	}

	/**
	 * A list with this input_data ({"list_info": ...} and what else the entity reads).
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navigationInfo, String reqPath, String contextParam, Long userId, Boolean isInternalReq, Boolean skipAuthorization, Boolean fromWebClient, Boolean skipHistory, Map<String, Object> transientValues, Boolean throwOnFailure) throws Exception {
		// The caller's inputData object is used as is, so the "for" key added below is put into
		// that same object.
		JSONObject input = inputData == null ? new JSONObject() : inputData;
		if (contextParam != null) {
			input.put("for", contextParam);
		}
		return invoke(entityName, null, reqPath, navigationInfo, EntityOperation.GET, input, userId, null, null, isInternalReq, skipAuthorization, fromWebClient, skipHistory, transientValues, throwOnFailure, null);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String reqPath, EntityOperation operation, JSONObject inputData, Long userId, String operationName, String operationParam, Boolean isInternalReq, Boolean skipAuthorization, Boolean fromWebClient, Boolean skipHistory, Map<String, Object> transientValues, Boolean throwOnFailure) throws Exception {
		return invoke(entityName, entityId, reqPath, null, operation, inputData, userId, operationName, operationParam, isInternalReq, skipAuthorization, fromWebClient, skipHistory, transientValues, throwOnFailure, null);
	}

	/**
	 * Adds a record; bean holds its fields.
	 */
	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject bean, Long userId, Boolean isInternalReq, Boolean skipAuthorization, Boolean fromWebClient, Boolean skipHistory, Map<String, Object> transientValues, Boolean throwOnFailure) throws Exception {
		// The bean is wrapped under the entity name, e.g. entity request gives {"request": bean}.
		JSONObject input = new JSONObject().put(entityName, bean);
		return invoke(entityName, null, reqPath, null, EntityOperation.ADD, input, userId, null, null, isInternalReq, skipAuthorization, fromWebClient, skipHistory, transientValues, throwOnFailure, null);
	}

	/**
	 * Updates a record with the fields of bean; skipScoping reads the record past the user's
	 * scoping rules.
	 */
	public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String reqPath, JSONObject bean, Long userId, Boolean isInternalReq, Boolean skipAuthorization, Boolean fromWebClient, Boolean skipHistory, Map<String, Object> transientValues, Boolean throwOnFailure, Boolean skipScoping) throws Exception {
		JSONObject input = new JSONObject().put(entityName, bean);
		return invoke(entityName, entityId, reqPath, null, EntityOperation.UPDATE, input, userId, null, null, isInternalReq, skipAuthorization, fromWebClient, skipHistory, transientValues, throwOnFailure, skipScoping);
	}

	/**
	 * Deletes the records with these ids; each id gets its own status in the response.
	 */
	public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String reqPath, Long userId, Boolean isInternalReq, Boolean skipAuthorization, Boolean fromWebClient, Map<String, Object> transientValues, Boolean throwOnFailure) throws Exception {
		// The ids go as one array in a single request; a null ids array fails in Arrays.asList
		// before any request is made.
		JSONObject input = new JSONObject().put("ids", new JSONArray(Arrays.asList(ids)));
		return invoke(entityName, null, reqPath, null, EntityOperation.DELETE, input, userId, null, null, isInternalReq, skipAuthorization, fromWebClient, null, transientValues, throwOnFailure, null);
	}

	/**
	 * The record's JSON from a GET (or another operation's response); the failure is thrown.
	 */
	public static JSONObject getJSONObjectForEntity(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, Long userId, Boolean isInternalReq, Map<String, Object> transientValues) throws Exception {
		// throwOnFailure is forced, so a failed call throws rather than returning. optJSONObject
		// still gives null when the response has no key named entityName.
		APIRequest apiRequest = invoke(entityName, entityId, null, null, operation, inputData, userId, null, null, isInternalReq, null, null, null, transientValues, Boolean.TRUE, null);
		return apiRequest.result.getResultJSON(operation).optJSONObject(entityName);
	}

	public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
		// Returns false for a null request and for one that never got a response, as well as for
		// any final status other than SUCCESS.
		return apiRequest != null && apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
	}

	// ------------------------------------------------------------------ paths and fields

	/**
	 * The path of a record: the parents' path, the field, the id, then the operation and its
	 * parameter when given; with the /api/v3 prefix when asked.
	 */
	public static String constructPath(NavigationInfo navigationInfo, Entity entity, Long entityId, String operationName, String operationParam, boolean withPrefix) {
		StringBuilder path = new StringBuilder();
		// The prefix is added only by the outer call; recursive calls pass false.
		if (withPrefix) {
			path.append(API_PREFIX);
		}
		// The parents' part is built first, recursively from the grandparent link, and the
		// navigation field's name then stands in for this entity's own path. E.g. navigation
		// (requests, 5, tasks), id 7 and operation close give /requests/5/tasks/7/close, the
		// inverse of newRequest.
		if (navigationInfo != null) {
			path.append(constructPath(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), navigationInfo.getParentEntityId(), null, null, false));
			path.append('/').append(navigationInfo.getRefField().getName());
		} else {
			path.append('/').append(entity.getPath());
		}
		if (entityId != null) {
			path.append('/').append(entityId);
		}
		if (operationName != null && !operationName.isEmpty()) {
			path.append('/').append(operationName);
		}
		// An empty operation name or parameter adds nothing; a parameter is appended even without
		// an operation name.
		if (operationParam != null && !operationParam.isEmpty()) {
			path.append('/').append(operationParam);
		}
		return path.toString();
	}

	/**
	 * The path through a chain of fields: the first field's entity, then each field's name.
	 */
	public static String constructPath(List<Field> fields) {
		// fields must not be empty. Only the first field's entity contributes a path and every
		// field adds its name, e.g. requester then name on an entity with path requests gives
		// /requests/requester/name.
		StringBuilder path = new StringBuilder("/").append(fields.get(0).getEntity().getPath());
		for (Field field : fields) {
			path.append('/').append(field.getName());
		}
		return path.toString();
	}

	/**
	 * How the path's last entity is reached; null for a top-level path.
	 */
	public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
		// Parses the whole path as a GET without input, so an unknown first segment throws 4003
		// here too.
		return newRequest(path, EntityOperation.GET, null, null).navigationInfo;
	}

	/**
	 * The fields of a path "field.field...", each in the entity the previous one refers to;
	 * empty when a name is unknown.
	 */
	public static List<Field> parseFieldsFromXPath(Entity entity, String xpath) {
		List<Field> fields = new ArrayList<>();
		Entity current = entity;
		// Each name is resolved in the entity the previous field refers to, and after a field that
		// refers to nothing, any further name fails. One unresolved name discards the fields found
		// so far.
		for (String name : xpath.split("\\.")) {
			Field field = current != null ? current.getFieldByName(name) : null;
			if (field == null) {
				return new ArrayList<>();
			}
			fields.add(field);
			current = field.getRefEntity();
		}
		return fields;
	}

	public static Field getFieldForXPath(Entity entity, String xpath) {
		List<Field> fields = parseFieldsFromXPath(entity, xpath);
		// Gives the last field of the chain, e.g. the name field for requester.name.
		return fields.isEmpty() ? null : fields.get(fields.size() - 1);
	}

	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		// Delegates to the entity's own transformer, which decides what partial data is returned.
		return entity.getTransformer().getRefEntityPartialData(entity, id);
	}

	// ------------------------------------------------------------------ criteria, texts, dates

	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		// Defaults to AND.
		return mergeCriteria(first, second, true);
	}

	/**
	 * first AND (or OR) second; either may be null.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
		// Null acts as the identity: one null side returns the other unchanged, and both null
		// gives null.
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return isAnd ? first.and(second) : first.or(second);
	}

	/**
	 * The text of a resource key in the user's language; the key itself when there is none.
	 */
	public static String getI18NString(String key) {
		if (key == null) {
			return null;
		}
		// Any exception from the bundle falls back to the key, which PlaceHolderUtil relies on to
		// detect missing texts.
		try {
			return SDResourceBundle.getI18nMsg(key);
		} catch (Exception e) {
			return key;
		}
	}

	/**
	 * {"value": milliseconds as text, "display_value": the time in the user's format}.
	 */
	public static JSONObject getDateObject(Long time) {
		try {
			// Formatted in the logged-in user's format; the checked DataAccessException is
			// rethrown unchecked, so callers need not declare it.
			return new JSONObject().put("value", String.valueOf(time)).put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), time, ""));
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ users and requests

	public static Long getLoggedInUser() {
		// Same value as getCurrentUser; both read the user of the current API context.
		return APIContext.getLoggedInUserId();
	}

	public static Long getCurrentUser() {
		return APIContext.getLoggedInUserId();
	}

	public static String getClientIP(HttpServletRequest request) {
		// The address of the connecting peer as the servlet container reports it; this is a
		// proxy's address when one sits in front.
		return request.getRemoteAddr();
	}

	/**
	 * Logs a file read or written for a request (who, what, where, from which address).
	 */
	public static void logFileIO(String requestPath, String fileName, long fileSize, String directory, Long userId, String operation, String clientIP, boolean isUpload) {
		// The arguments fill {0} to {7} in array order; MessageFormat renders fileSize with the
		// locale's grouping, e.g. 1234567 as 1,234,567.
		FILE_IO_LOGGER.log(Level.INFO, "{0} {1}: file={2} size={3} dir={4} user={5} ip={6} path={7}", new Object[] { isUpload ? "upload" : "download", operation, fileName, fileSize, directory, userId, clientIP, requestPath });
	}
}
