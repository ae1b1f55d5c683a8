<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Service Desk</title></head>
<body><h1>Service Desk</h1><p>Server home: <%= System.getProperty("server.dir") %></p></body></html>
