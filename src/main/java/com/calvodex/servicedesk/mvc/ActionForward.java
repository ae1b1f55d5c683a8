/*
 * An immutable forward target. Only ActionServlet's configuration parsing uses the named
 * constructor and the package-private getters.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where ActionServlet sends the request after the action: a forward to a path (a JSP) or a
 * redirect. A forward without a path leaves the response as the action wrote it.
 */
public class ActionForward {

	private final String name;
	private final String path;
	private final boolean redirect;

	public ActionForward(String path, boolean redirect) {
		this(null, path, redirect);
	}

	ActionForward(String name, String path, boolean redirect) {
		this.name = name;
		this.path = path;
		this.redirect = redirect;
	}

	String getName() {
		return name;
	}

	String getPath() {
		return path;
	}

	boolean isRedirect() {
		return redirect;
	}
}
