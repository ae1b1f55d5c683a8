/*
 * Collects what the authorization step needs about a request. The operation, name and list flag
 * are set at construction, while oldBean is left to be assigned later.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check knows about the request: whether it lists records, the record as
 * it is before an update or delete, the operation the request started with and its convenience
 * operation name.
 */
public class AuthInfo {

	public boolean isGetList;
	public EntityBeanObject oldBean;
	public EntityOperation originalEntityOperation;
	public String operationName;
	private final NavigationInfo navigationInfo;

	public AuthInfo(EntityOperation operation, String operationName, boolean isGetList, NavigationInfo navigationInfo) {
		this.originalEntityOperation = operation;
		this.operationName = operationName;
		this.isGetList = isGetList;
		this.navigationInfo = navigationInfo;
	}

	/**
	 * True when the request came through a field of a parent record (a sub-resource path).
	 */
	public boolean isFromLinks() {
		// Only whether navigation info was given is used; its contents are not read here.
		return navigationInfo != null;
	}
}
