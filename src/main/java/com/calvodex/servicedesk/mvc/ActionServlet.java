/*
 * Maps servlet paths to actions. init parses the configuration file once into ActionMapping
 * objects, and service looks up each request's path in them. For each request, service makes the
 * action, fills the form with populate, calls the chosen method by reflection, and then forwards
 * or redirects by the returned ActionForward.
 */
package com.calvodex.servicedesk.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dispatcher of *.do requests. WEB-INF/action-mappings.conf gives each path its action:
 *
 *   forward NAME [PATH] [redirect]        before the first action: a global forward
 *   /Path.do ACTION_CLASS [form=FORM_CLASS] [parameter=REQUEST_PARAMETER]
 *       forward NAME [PATH] [redirect]    a forward of the action above
 *
 * The action is a new ACTION_CLASS object per request; its method execute (or the one named by
 * the request parameter given as parameter=) takes (ActionMapping, ActionForm, HttpServletRequest,
 * HttpServletResponse) and returns an ActionForward. The form is a new FORM_CLASS filled from the
 * request parameters. A forward with a PATH forwards there (a JSP) or redirects; a forward without
 * one (or a null forward) leaves the response as the action wrote it.
 */
public class ActionServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(ActionServlet.class.getName());
	static final String MAPPING_FILE = "/WEB-INF/action-mappings.conf";

	/**
	 * Written only during init and read by every request after that.
	 */
	private final Map<String, ActionMapping> mappings = new HashMap<String, ActionMapping>();

	@Override
	public void init() throws ServletException {
		InputStream in = getServletContext().getResourceAsStream(MAPPING_FILE);
		if (in == null) {
			throw new ServletException(MAPPING_FILE + " is missing");
		}
		Map<String, ActionForward> globalForwards = new HashMap<String, ActionForward>();
		ActionMapping current = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A blank line splits into a single empty token, so it is skipped like a "#"
				// comment line.
				String[] tokens = line.trim().split("\\s+");
				if (tokens[0].isEmpty() || tokens[0].startsWith("#")) {
					continue;
				}
				if ("forward".equals(tokens[0])) {
					// A third token is a path unless it is the word redirect. For example,
					// "forward ok /ok.jsp redirect" redirects to /ok.jsp, while "forward ok
					// redirect" has no path, so redirect stays false.
					String path = tokens.length > 2 && !"redirect".equals(tokens[2]) ? tokens[2] : null;
					ActionForward forward = new ActionForward(tokens[1], path, "redirect".equals(tokens[tokens.length - 1]) && path != null);
					(current == null ? globalForwards : current.forwards).put(tokens[1], forward);
				} else if (tokens[0].startsWith("/") && tokens.length > 1) {
					String form = null;
					String parameter = null;
					// Settings start at the third token; any token that is not form= or parameter=
					// stops init with an error.
					for (int i = 2; i < tokens.length; i++) {
						if (tokens[i].startsWith("form=")) {
							form = tokens[i].substring(5);
						} else if (tokens[i].startsWith("parameter=")) {
							parameter = tokens[i].substring(10);
						} else {
							throw new ServletException("Unknown setting " + tokens[i] + " in " + MAPPING_FILE);
						}
					}
					// This mapping becomes the target of the forward lines that follow. A repeated
					// path replaces the earlier mapping.
					current = new ActionMapping(tokens[0], tokens[1], form, parameter, globalForwards);
					mappings.put(tokens[0], current);
				} else {
					throw new ServletException("Unreadable line in " + MAPPING_FILE + ": " + line);
				}
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ActionMapping mapping = mappings.get(request.getServletPath());
		if (mapping == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// With parameter= set but absent from the request, the name is null and the request gets
		// 400 below.
		String methodName = mapping.parameter == null ? "execute" : request.getParameter(mapping.parameter);
		ActionForward forward;
		try {
			Object action = Class.forName(mapping.actionClass).getDeclaredConstructor().newInstance();
			Method method;
			try {
				// getMethod finds only public methods, inherited ones included, whose parameters
				// are exactly these four types.
				method = methodName == null ? null : action.getClass().getMethod(methodName,
						ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
			} catch (NoSuchMethodException e) {
				method = null;
			}
			// The return type must be exactly ActionForward; a method returning anything else is
			// refused with 400.
			if (method == null || !ActionForward.class.equals(method.getReturnType())) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No action method " + methodName);
				return;
			}
			// Without form= the action receives a null form.
			ActionForm form = null;
			if (mapping.formClass != null) {
				form = (ActionForm) Class.forName(mapping.formClass).getDeclaredConstructor().newInstance();
				populate(form, request);
			}
			forward = (ActionForward) method.invoke(action, mapping, form, request, response);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof ServletException) {
				throw (ServletException) cause;
			}
			throw new ServletException(cause);
		} catch (ReflectiveOperationException e) {
			throw new ServletException("Action of " + mapping.path + " can't be made", e);
		}
		if (forward == null || forward.getPath() == null) {
			return;
		}
		if (forward.isRedirect()) {
			String path = forward.getPath();
			// A redirect path starting with "/" is put under the context path; other paths go out
			// unchanged.
			response.sendRedirect(path.startsWith("/") ? request.getContextPath() + path : path);
		} else {
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}

	/** Sets each request parameter through the form's public setter of that name, if it has one. */
	private void populate(ActionForm form, HttpServletRequest request) {
		Map<String, String[]> parameters = request.getParameterMap();
		// getMethods gives only public methods, inherited ones included.
		for (Method setter : form.getClass().getMethods()) {
			String name = setter.getName();
			if (!name.startsWith("set") || name.length() < 4 || setter.getParameterCount() != 1) {
				continue;
			}
			// For setUserName the parameter "userName" is tried first, then "UserName".
			String[] values = parameters.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
			if (values == null) {
				values = parameters.get(name.substring(3));
			}
			if (values == null || values.length == 0) {
				continue;
			}
			// Only String, String[], long, int and boolean setters are filled; any other type is
			// skipped.
			Class<?> type = setter.getParameterTypes()[0];
			try {
				Object value;
				if (type == String[].class) {
					value = values;
				} else if (type == String.class) {
					value = values[0];
				} else if (type == Long.class || type == long.class) {
					// Text that is not a number is logged at FINE and leaves that setter uncalled.
					value = Long.valueOf(values[0].trim());
				} else if (type == Integer.class || type == int.class) {
					value = Integer.valueOf(values[0].trim());
				} else if (type == Boolean.class || type == boolean.class) {
					value = Boolean.valueOf(values[0].trim());
				} else {
					continue;
				}
				setter.invoke(form, value);
			} catch (NumberFormatException e) {
				logger.log(Level.FINE, "Parameter for {0} is not a number", name);
			} catch (ReflectiveOperationException e) {
				logger.log(Level.WARNING, "Could not set " + name + " on the form", e);
			}
		}
	}
}
