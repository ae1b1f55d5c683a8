// Stands in for the maker's security framework (com.adventnet.iam.security): the unchecked error
// the security filter and its provider raise; the error code says why the request was refused.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

	private final String errorCode;

	public IAMSecurityException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
