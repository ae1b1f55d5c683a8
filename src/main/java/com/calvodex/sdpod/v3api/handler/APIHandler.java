/*
 * Each request for an entity reaches its handler through handleOperation, which returns the result
 * or throws; SDPAPIException carries the API error code.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Runs the requests of one entity. The metadata file names each entity's handler class, created
 * once per entity with the entity as its only argument.
 */
public interface APIHandler {

	APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception;
}
