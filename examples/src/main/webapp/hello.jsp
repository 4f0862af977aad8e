<%@ page contentType="text/html; charset=UTF-8" %>
<% int sum = 0; for (int i = 1; i <= 10; i++) { sum += i; } %>
<% if (request.getParameter("sleep") != null) { Thread.sleep(Long.parseLong(request.getParameter("sleep"))); } %>
<html><head><title>hello</title></head>
<body><p>Hello from the JSP: 1 + ... + 10 = <%= sum %>, <%= new java.util.Date() %></p></body></html>
