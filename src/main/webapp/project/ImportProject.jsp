<%@ page contentType="text/html;charset=UTF-8" %><%!
	static String esc(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The project plan import: plans are uploaded for "mpp_import", their additional fields read
	// (submitaction=getAdditionalFieldsFromMpp) and imported (submitaction=importMpp).
%><!DOCTYPE html>
<html>
<head><title>Import project plan</title></head>
<body>
<p id="tabName"><%= esc(request.getAttribute("tabName")) %></p>
<p id="upload_to">/api/v3/projects/upload?for=mpp_import</p>
</body>
</html>
