package com.belbeno.nexpose.nsc.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * Base of the console's MVC controllers: the message source, the page size of a table's first
 * load, and the error, cache and download answers that the controllers share.
 */
public abstract class BaseController
{
    /**
     * Rows of a table page when neither the request nor the user's preferences set them.
     */
    protected int m_defaultRowsPerPage = 10;

    /**
     * Resolves the controllers' messages.
     */
    @Autowired
    protected MessageSource m_messageSource;

    public void setMessageSource(MessageSource messageSource)
    {
        m_messageSource = messageSource;
    }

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

    /**
     * @return the XML failure answer carrying the message of the error, or its class name when
     * it has none.
     */
    protected String getXMLError(Throwable error)
    {
        String message = error.getMessage();
        return getXMLError(message == null || message.isEmpty() ? error.toString() : message);
    }

    /**
     * @return the XML failure answer (success="0") carrying the message.
     */
    protected String getXMLError(String message)
    {
        return "<XMLResponse success=\"0\">\n<Failure>\n<message>"
            + HtmlUtils.htmlEscapeDecimal(message == null ? "" : message)
            + "</message>\n</Failure>\n</XMLResponse>";
    }

    /**
     * A form posted through a hidden iframe (parameter X-Requested-With=IFrame) gets its answer
     * as the iframe response view with status 200.
     *
     * @return the view to fill with the answer, or null when the request came not from an iframe.
     */
    protected ModelAndView getIFrameResponse(HttpServletRequest request, HttpServletResponse response)
    {
        if (!"IFrame".equals(request.getParameter("X-Requested-With")))
            return null;
        response.setStatus(HttpServletResponse.SC_OK);
        return new ModelAndView("responses/iframeResponse");
    }

    /**
     * Keeps the browser from caching the response.
     */
    protected void cleanCache(HttpServletResponse response)
    {
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", -1);
    }

    /**
     * Marks the response as a file to save under the name.
     */
    protected void setResponseAsFile(String fileName, HttpServletResponse response)
    {
        cleanCache(response);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    /**
     * Marks the response as a zip file to save under the name.
     */
    protected void setResponseAsZipFile(String fileName, HttpServletResponse response)
    {
        response.setContentType("application/zip");
        setResponseAsFile(fileName, response);
    }

    /**
     * Answers with the error page: the status and the text go to /exceptionHandler.jsp.
     */
    protected void forwardError(HttpServletRequest request, HttpServletResponse response, HttpStatus errorCode,
        Throwable error, String errorText) throws IOException, ServletException
    {
        response.setStatus(errorCode.value());
        response.setContentType("text/html");
        request.setAttribute("errorPage", request.getRequestURI());
        request.setAttribute("errorCode", errorCode);
        request.setAttribute("errorText", errorText == null ? error.toString() : errorText);
        request.getRequestDispatcher("/exceptionHandler.jsp").include(request, response);
    }

    /**
     * Answers a request that the user lacks the privileges for with the error page and status 403.
     */
    public void handlePrivilegeException(PrivilegeException error, HttpServletRequest request, HttpServletResponse response,
        Locale locale) throws IOException, ServletException
    {
        forwardError(request, response, HttpStatus.FORBIDDEN, error,
            m_messageSource.getMessage("privilege.error", null, error.getLocalizedMessage(), locale));
    }

    /**
     * Logs the error and answers with the error page and status 500.
     */
    protected void handleInternalServerError(HttpServletRequest request, HttpServletResponse response,
        Throwable error, Locale locale) throws IOException, ServletException
    {
        LoggerConstants.DEFAULT_LOGGER.warn("Encountered an internal server error while processing request for resource {}",
            request.getRequestURI(), error);
        forwardError(request, response, HttpStatus.INTERNAL_SERVER_ERROR, error,
            m_messageSource.getMessage("unexpected.error", null, error.getLocalizedMessage(), locale));
    }
}
