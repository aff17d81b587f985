<%-- Posts the SAML response and its relay state to the service provider's assertion consumer. --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Exposure Analytics</title></head>
<body><form method="post" action="<c:out value="${spAssertionConsumerUrl}"/>">
<input type="hidden" name="SAMLResponse" value="<c:out value="${samlResponse}"/>">
<input type="hidden" name="RelayState" value="<c:out value="${samlRelay}"/>">
<input type="submit" value="Continue">
</form></body></html>
