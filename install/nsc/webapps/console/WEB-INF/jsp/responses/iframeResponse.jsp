<%-- The answer to a form posted through a hidden iframe. --%>
<%@ page session="false" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"></head><body><c:out value="${response}"/></body></html>
