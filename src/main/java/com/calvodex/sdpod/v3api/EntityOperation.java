/*
 * Maps an HTTP method to the operation a request performs.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operation a v3 API request performs on an entity: GET (one record, a list, or a convenience
 * operation that reads), ADD (POST), UPDATE (PUT) and DELETE.
 */
public enum EntityOperation {
	GET, ADD, UPDATE, DELETE;

	public static EntityOperation fromHttpMethod(String method) {
		// Case is ignored, and any method other than POST, PUT or DELETE, such as GET or PATCH,
		// maps to GET; a null method throws.
		switch (method.toUpperCase()) {
			case "POST":
				return ADD;
			case "PUT":
				return UPDATE;
			case "DELETE":
				return DELETE;
			default:
				return GET;
		}
	}
}
