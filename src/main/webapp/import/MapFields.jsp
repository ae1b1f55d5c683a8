<%@ page contentType="text/html;charset=UTF-8" %><%!
	static String esc(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The mapping step: the file's details, the entities its rows are imported into and the
	// column headers to map to their fields (submitaction=import with input_data mappings).
%><!DOCTYPE html>
<html>
<head><title>Map fields</title></head>
<body>
<p id="tabName"><%= esc(request.getAttribute("tabName")) %></p>
<p id="file_info"><%= esc(request.getAttribute("file_info")) %></p>
<p id="entityList"><%= esc(request.getAttribute("entityList")) %></p>
<p id="headers"><%= esc(request.getAttribute("headers")) %></p>
</body>
</html>
