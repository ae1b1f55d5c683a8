<%@ page contentType="text/html;charset=UTF-8" %><%
	// The advanced search of a module: the tab to select; the saved search comes from list_view_filters/advanced_search.
	String module = request.getParameter("module");
	Object tab = request.getAttribute("TAB_SELECT");
%><!DOCTYPE html>
<html>
<head><title>Advanced search</title></head>
<body>
<p id="module"><%= module == null ? "" : module.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></p>
<p id="TAB_SELECT"><%= tab == null ? "" : tab %></p>
<p id="advanced_search">/api/v3/list_view_filters/advanced_search?input_data={"module":"<%= module == null ? "" : module.replace("\"", "").replace("<", "").replace(">", "").replace("&", "") %>"}</p>
</body>
</html>
