/*
 * Response status values; getName gives the lower-case enum name, for example "failed".
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
	SUCCESS, FAILED;

	public String getName() {
		return name().toLowerCase();
	}
}
