<%@ page contentType="text/html;charset=UTF-8" import="com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm" %><%!
	static String esc(Object value) {
		return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The configuration of the analytics integration (ZRConfigForm), the result of the last operation and, on the OAuth path, where the authorization starts (OauthInitUri).
	ZRConfigurationDefForm form = (ZRConfigurationDefForm) request.getAttribute("ZRConfigForm");
	String[] messages = { "operation_success", "operation_failed", "operation_warning", "operation_info" };
%><!DOCTYPE html>
<html>
<head><title>Advanced Analytics</title></head>
<body>
<% for (String name : messages) { Object message = request.getAttribute(name); if (message != null) { %><p id="<%= name %>"><%= message %></p>
<% } } %><% if (request.getAttribute("OauthInitUri") != null) { %><p><a id="OauthInitUri" href="<%= esc(request.getContextPath() + request.getAttribute("OauthInitUri")) %>">Authorize</a></p>
<% } %><% if (form != null) { %><table id="ZRConfigForm">
<tr><th>Analytics server</th><td id="URL"><%= esc(form.getURL()) %></td></tr>
<tr><th>On premises</th><td id="ZROP"><%= form.isZROP() %></td></tr>
<tr><th>Account</th><td id="rootUserEmailID"><%= esc(form.getRootUserEmailID()) %></td></tr>
<tr><th>Workspace</th><td id="zrDatabaseName"><%= esc(form.getZrDatabaseName()) %></td></tr>
<tr><th>Workspace id</th><td id="dataBaseID"><%= esc(form.getDataBaseID()) %></td></tr>
<tr><th>Server version</th><td id="aplusVersion"><%= esc(form.getAplusVersion()) %></td></tr>
<tr><th>Upload status</th><td id="syncStatus"><%= esc(form.getSyncStatus()) %></td></tr>
<tr><th>Last upload</th><td id="syncDetails"><%= esc(form.getSyncDetails()) %></td></tr>
<tr><th>Next upload</th><td id="nextUploadTime"><%= esc(form.getNextUploadTime()) %></td></tr>
<tr><th>Uploads today</th><td id="instanctSyncCount"><%= form.getInstanctSyncCount() %></td></tr>
<tr><th>Schedule</th><td id="schedule"><%= esc(form.getEveryDayType()) %> <%= esc(form.getEveryDayTime()) %><%= esc(form.getEveryDayHour()) %></td></tr>
<tr><th>Retention (months)</th><td id="retentionPolicyMonth"><%= esc(form.getRetentionPolicyMonth()) %></td></tr>
<tr><th>Shared with</th><td id="sharedUsers"><%= esc(form.getSharedUsers()) %></td></tr>
</table>
<% } %></body>
</html>
