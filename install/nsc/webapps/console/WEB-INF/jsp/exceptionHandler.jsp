<%-- The error page: the status, the message and the page of the error (else the container's status and message). As an error page it answers every method, PUT and DELETE too. --%>
<%@ page session="false" isErrorPage="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="code" value="${empty errorCode ? requestScope['javax.servlet.error.status_code'] : errorCode}"/>
<c:set var="text" value="${empty errorText ? requestScope['javax.servlet.error.message'] : errorText}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Error <c:out value="${code}"/></title></head>
<body><h1>Error <c:out value="${code}"/></h1>
<p><c:out value="${text}"/></p>
<p><c:out value="${empty errorPage ? requestScope['javax.servlet.error.request_uri'] : errorPage}"/></p>
</body></html>
