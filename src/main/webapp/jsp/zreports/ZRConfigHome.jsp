<%@ page contentType="text/html;charset=UTF-8" %><%
	// The analytics integration before it is configured (or after its removal): the result of the last operation and the way to the form.
	String[] messages = { "operation_success", "operation_failed", "operation_warning", "operation_info" };
%><!DOCTYPE html>
<html>
<head><title>Advanced Analytics</title></head>
<body>
<% for (String name : messages) { Object message = request.getAttribute(name); if (message != null) { %><p id="<%= name %>"><%= message %></p>
<% } } %><p id="notConfigured">The advanced analytics integration is not configured.</p>
<p><a id="configure" href="ZRConfigurationDef.do?showConfigPage=true">Configure</a></p>
</body>
</html>
