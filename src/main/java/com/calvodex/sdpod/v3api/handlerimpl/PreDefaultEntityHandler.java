/*
 * Routes each v3 API request to the right handler step. A request that names a convenience
 * operation must match one of the DefaultOperations; it is authorized with that name and passed to
 * handleDefaultOperation. All other requests are dispatched by operation to add, update or delete,
 * and GET goes to get or list depending on whether an id is present. Subclasses implement the
 * steps and call authorize themselves where a bean is needed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * Sends a request to its step: a convenience operation of every entity (DefaultOperations), or
 * get / list / add / update / delete, each after the authorization check.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

	/**
	 * Maps the operation names that appear in request URLs to the operations every entity
	 * supports.
	 */
	public enum DefaultOperations {
		METAINFO("metainfo"),
		ALLOWED_VALUES("allowed_values"),
		ALLOWED_VALUES_FOR_FIELDS("allowed_values_for_fields"),
		HISTORY("history"),
		TOTAL_COUNT("_total_count"),
		IMPORT("import"),
		UPLOAD("upload");

		private final String operationName;

		DefaultOperations(String operationName) {
			this.operationName = operationName;
		}

		public String getOperationName() {
			return operationName;
		}

		/**
		 * The default operation of this name; null for any other name.
		 */
		public static DefaultOperations getOperation(String operationName) {
			// Linear, case-sensitive, exact match. A null name matches nothing and returns null.
			for (DefaultOperations operation : values()) {
				if (operation.operationName.equals(operationName)) {
					return operation;
				}
			}
			return null;
		}
	}

	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// A convenience operation takes priority over the plain operation switch.
		if (apiRequest.convenienceOperationName != null) {
			DefaultOperations operation = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
			if (operation == null) {
				// An unknown name is rejected with 4003, and the name is passed as the argument.
				throw new SDPAPIException(4003, Arrays.asList(apiRequest.convenienceOperationName));
			}
			// Authorized with the request's operation plus the convenience name and no bean, so
			// only role-based rules can apply.
			authorize(new AuthInfo(apiRequest.operation, apiRequest.convenienceOperationName, false, apiRequest.navigationInfo), null, apiRequest);
			return handleDefaultOperation(operation, apiRequest);
		}
		switch (apiRequest.operation) {
			case ADD:
				return add(apiRequest);
			case UPDATE:
				return update(apiRequest);
			case DELETE:
				return delete(apiRequest);
			default:
				// GET and any other unlisted operation land here: an id selects get, and no id
				// selects list.
				return apiRequest.entityId != null ? get(apiRequest) : list(apiRequest);
		}
	}

	/**
	 * Refuses with 4002 unless isAuthorized allows; skipped for requests whose policy says so.
	 */
	protected void authorize(AuthInfo info, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// Stored before the skip check, so later steps can read authInfo even when authorization
		// is skipped.
		apiRequest.authInfo = info;
		if (apiRequest.requestPolicy.skipAuthorization) {
			return;
		}
		// Roles are looked up by originalEntityOperation, not by the convenience name.
		JSONArray roles = entity.getRoles(info.originalEntityOperation);
		if (!isAuthorized(info, roles, bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	/**
	 * The record with this id as stored (referred records as {id, name}), without authorization
	 * or transformation; null when there is none.
	 */
	public abstract EntityBeanObject get(Long id) throws Exception;

	/**
	 * Called only after the convenience operation has passed authorize.
	 */
	protected abstract APIResult handleDefaultOperation(DefaultOperations operation, APIRequest apiRequest) throws Exception;

	protected abstract APIResult get(APIRequest apiRequest) throws Exception;

	protected abstract APIResult list(APIRequest apiRequest) throws Exception;

	protected abstract APIResult add(APIRequest apiRequest) throws Exception;

	protected abstract APIResult update(APIRequest apiRequest) throws Exception;

	protected abstract APIResult delete(APIRequest apiRequest) throws Exception;
}
