package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.system.error.ErrorCategory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the console's MVC controllers.
 */
public abstract class BaseController
{
    /**
     * Maps the category of an error to the HTTP status of the response that reports it. An
     * authorization error is 401 while the request carries no user, else 403.
     *
     * @param category the error category.
     * @param request the request that failed.
     * @return the HTTP status code.
     */
    public static int getHTTPStatusCode(ErrorCategory category, HttpServletRequest request)
    {
        if (category == null)
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        switch (category)
        {
            case AUTHORIZATION:
                return request != null && request.getUserPrincipal() == null
                    ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN;
            case OPERATION_NOT_ALLOWED:
                return HttpServletResponse.SC_FORBIDDEN;
            case INVALID_DATA:
            case MISSING_REQUIRED_DATA:
                return HttpServletResponse.SC_BAD_REQUEST;
            case NOT_FOUND:
                return HttpServletResponse.SC_NOT_FOUND;
            case CONFLICTING_DATA:
                return HttpServletResponse.SC_CONFLICT;
            case UNAVAILABLE:
                return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
            default:
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
    }
}
