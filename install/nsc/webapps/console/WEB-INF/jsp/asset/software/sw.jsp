<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><c:set var="viewTitle" value="Software"/><%@ include file="/WEB-INF/jsp/model.jspf" %>
