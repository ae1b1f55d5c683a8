// Stands in for the maker's security framework (com.adventnet.iam.security): the request as the
// security filter passes it on; it adds the form fields of a multipart body to the parameters.
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private Map<String, String[]> parameters;

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/** The client's address as the connection gives it (no forwarding header is trusted). */
	public String getRemoteUserIPAddr() {
		return getRemoteAddr();
	}

	void addParameter(String name, String value) {
		if (parameters == null) {
			parameters = new LinkedHashMap<String, String[]>(super.getParameterMap());
		}
		String[] old = parameters.get(name);
		String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
		values[values.length - 1] = value;
		parameters.put(name, values);
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters == null ? super.getParameterValues(name) : parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return parameters == null ? super.getParameterMap() : Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return parameters == null ? super.getParameterNames() : Collections.enumeration(parameters.keySet());
	}
}
