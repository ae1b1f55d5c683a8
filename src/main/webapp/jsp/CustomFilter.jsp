<%@ page contentType="text/html;charset=UTF-8" %><%
	// The list view filters of a module: the tab to select and the list page the filters belong to (cclink).
	String module = request.getParameter("module");
	Object tab = request.getAttribute("TAB_SELECT");
	Object cclink = request.getAttribute("cclink");
%><!DOCTYPE html>
<html>
<head><title>List view filters</title></head>
<body>
<p id="module"><%= module == null ? "" : module.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></p>
<p id="TAB_SELECT"><%= tab == null ? "" : tab %></p>
<p id="cclink"><%= cclink == null ? "" : cclink %></p>
<p id="filters">/api/v3/list_view_filters?input_data={"module":"<%= module == null ? "" : module.replace("\"", "").replace("<", "").replace(">", "").replace("&", "") %>"}</p>
</body>
</html>
