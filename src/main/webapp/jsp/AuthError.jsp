<%@ page contentType="text/html;charset=UTF-8" import="java.util.ResourceBundle" %><%
	// ErrorMsg names a key of ApplicationResources; an unknown or missing key shows the general text.
	ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	String key = request.getParameter("ErrorMsg");
	String message = (key != null && bundle.containsKey(key)) ? bundle.getString(key) : bundle.getString("sdp.common.operation.autherror");
	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
%><!DOCTYPE html>
<html>
<head><title>Access denied</title></head>
<body>
<p id="ErrorMsg"><%= message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></p>
</body>
</html>
