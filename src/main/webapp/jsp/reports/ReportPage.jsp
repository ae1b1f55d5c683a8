<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.calvodex.servicedesk.security.XSSEncoder" %><%
	// The report pages: what the report action put in the request, one paragraph per
	// attribute (id = its name); the report itself ("report", HTML made by JasperReports) as is.
	XSSEncoder enc = XSSEncoder.getInstance();
	Object report = request.getAttribute("report");
	List<String> names = Collections.list(request.getAttributeNames());
	Collections.sort(names);
%><!DOCTYPE html>
<html>
<head><title><%= enc.encodeHTML(String.valueOf(request.getAttribute("tabName"))) %></title></head>
<body>
<p id="view"><%= enc.encodeHTML(request.getServletPath()) %></p>
<% for (String name : names) {
	if ("report".equals(name) || name.startsWith("javax.") || name.startsWith("org.")) {
		continue;
	}
	Object value = request.getAttribute(name);
	if (value instanceof Iterator) {
		List<Object> rows = new ArrayList<Object>();
		((Iterator) value).forEachRemaining(rows::add);
		value = rows;
		request.setAttribute(name, rows);
	}
%><p id="<%= enc.encodeHTML(name) %>"><%= enc.encodeHTML(String.valueOf(value)) %></p>
<% } %>
<div id="report"><%= report instanceof java.io.ByteArrayOutputStream ? ((java.io.ByteArrayOutputStream) report).toString("UTF-8") : "" %></div>
</body>
</html>
