<%-- The log-in page: the product's name and a form for the log-in (with the token field where two-factor authentication is on). --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title><c:out value="${productName}"/></title></head>
<body><h1><c:out value="${productName}"/></h1>
<form method="post" action="/data/user/login">
<input name="nexposeccusername"> <input type="password" name="nexposeccpassword">
<c:if test="${twoFactorAuth}"><input name="nexposecctoken"></c:if>
<input type="submit" value="Log in">
</form></body></html>
