<%@ page contentType="text/html;charset=UTF-8" %><%!
	static String esc(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The latest import of an entity of the module (empty when it is not the latest import).
%><!DOCTYPE html>
<html>
<head><title>Import summary</title></head>
<body>
<p id="module"><%= esc(request.getAttribute("module")) %></p>
<p id="summary"><%= esc(request.getAttribute("summary")) %></p>
</body>
</html>
