// Stand-in for the maker's persistence layer (its checked data-access error). Written from the callers in src/main/java.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
