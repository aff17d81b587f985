<%-- The JSON answer that the controller wrote, as it is. --%><%@ page contentType="application/json; charset=UTF-8" session="false" %>${response}
