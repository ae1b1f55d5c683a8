/*
 * Gives one shared instance with string helpers that mask a value for logs and strip characters
 * from values used in URLs or file names, plus a static helper that logs commands run on the
 * machine. The helpers keep no state, so calls need no order.
 */
package com.calvodex.servicedesk.security;

/**
 * Clean-up of user-supplied values before the program uses them.
 */
public class SecurityUtil {
	private static SecurityUtil instance = null;

	private SecurityUtil() {
	}

	public static synchronized SecurityUtil getInstance() {
		// The instance is created on first use; because the method is synchronized, two threads
		// cannot create two instances.
		if (instance == null) {
			instance = new SecurityUtil();
		}
		return instance;
	}

	/**
	 * The value with all but its first and last characters masked, for logs. Values of up to two
	 * characters are masked whole; null stays null.
	 */
	public String getMaskedContent(String value) {
		// An empty string is returned as it is.
		if (value == null || value.isEmpty()) {
			return value;
		}
		if (value.length() <= 2) {
			return "*".repeat(value.length());
		}
		// Example: "secret" gives "s****t", which keeps its length of six characters.
		return value.charAt(0) + "*".repeat(value.length() - 2) + value.charAt(value.length() - 1);
	}

	/**
	 * Records in the log which module (and action) runs which command on this machine.
	 */
	public static void logRemoteCommand(String moduleName, String command) {
		// Logged at INFO level, with the module and the command as parameters 0 and 1 of the
		// message.
		java.util.logging.Logger.getLogger(SecurityUtil.class.getName()).log(java.util.logging.Level.INFO,
				"Remote command run by {0}: {1}", new Object[] { moduleName, command });
	}

	/**
	 * Removes what could end or redirect a host name within a URL: / \ ? # @ %, blanks and
	 * control characters. Null stays null.
	 */
	public String removeURLCharacters(String value) {
		return value == null ? null : value.replaceAll("[/\\\\?#@%\\s\\p{Cntrl}]", "");
	}

	/**
	 * Removes what could lead a file name out of its folder: "..", path separators and NUL. Repeats
	 * until nothing changes, so removals cannot form a new "..". Null stays null.
	 */
	public String removeDirectoryTraversalChars(String value) {
		if (value == null) {
			return null;
		}
		String previous;
		do {
			previous = value;
			// Example: "..././" becomes "././" on the first pass, then ".." once the slashes are
			// removed. The second pass turns it into "", and a third pass finds nothing to change.
			value = value.replace("..", "").replace("/", "").replace("\\", "").replace("\0", "");
		} while (!value.equals(previous));
		return value;
	}
}
