<%@ page contentType="text/html;charset=UTF-8" import="java.util.ResourceBundle" %><%!
	static String esc(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The first step of the import wizard: the module's name, where the file is uploaded
	// (/api/v3/<upload_to>) and, after a failed step, its message.
	ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	Object failed = request.getAttribute("operation_failed");
%><!DOCTYPE html>
<html>
<head><title>Import</title></head>
<body>
<p id="tabName"><%= esc(request.getAttribute("tabName")) %></p>
<p id="upload_to">/api/v3/<%= esc(request.getAttribute("upload_to")) %></p>
<p id="operation_failed"><%= failed == null ? "" : esc(bundle.containsKey(failed.toString()) ? bundle.getString(failed.toString()) : failed) %></p>
</body>
</html>
