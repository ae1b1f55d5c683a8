<%@ page contentType="text/html;charset=UTF-8" import="com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil" %><%
	// Shown instead of the configuration while the analytics quick setup integrates: its message.
	String message = AplusQSUtil.getInstance().getString("APLUS_INTEG_MESSAGE");
%><!DOCTYPE html>
<html>
<head><title>Advanced Analytics</title></head>
<body>
<p id="quickSetup">The analytics quick setup is in progress.</p>
<p id="APLUS_INTEG_MESSAGE"><%= message == null ? "" : message %></p>
</body>
</html>
