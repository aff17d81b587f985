/*
 * Turns exceptions from requests under /data, /api/2.0 and /api/2.1 into HTTP error responses.
 * Each handler picks a status and a localized message, whose English default is used when the
 * message source has no entry for the code. Most handlers then call forwardError. For .jsp and
 * .html URIs it includes the error page. For any other URI it writes the message text directly.
 * Validation failures instead return a list of strings as the body, and client disconnects are
 * only logged.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxHttpMessageConverter;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.spring.mvc.error.ExceptionResolverFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.context.MessageSource;
import org.springframework.data.rest.webmvc.ResourceNotFoundException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.stereotype.Component;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * Global exception handler for requests to the private API and the 2.0 and 2.1 API paths.
 * Requests for .jsp and .html resources get the error page included; all others get the
 * localized error text written to the response.
 */
@Component
@ControllerAdvice
@ExceptionResolverFilter({
    "/data/**/*",
    "/api/2.0/**/*",
    "/api/2.1/**/*"
})
public class PrivateAPIExceptionHandler {
    // Resolves error codes to text for the request locale; both localization helpers read it.
    protected MessageSource m_messageSource;

    public PrivateAPIExceptionHandler(MessageSource messageSource) {
        m_messageSource = Contracts.nonNullValue(messageSource, "message source");
    }

    /**
     * Maps any unhandled exception to Internal Server Error (500).
     */
    @ExceptionHandler(Throwable.class)
    public void handleInternalServerError(HttpServletRequest request, HttpServletResponse response,
                                          Throwable e, Locale locale) throws IOException, ServletException {
        // Only this catch-all handler logs the exception with its stack trace; the specific
        // handlers below forward without logging.
        LoggerConstants.DEFAULT_LOGGER.warn("Encountered an internal server error.", e);
        forwardError(request, response, HttpStatus.INTERNAL_SERVER_ERROR, e,
                     getLocalizedErrorMessage("unexpected.error", null, "An unexpected error occurred. See the nsc.log file for more information.", locale));
    }

    // Spring picks the closest matching handler, so these types land here with 404 instead of
    // reaching the Throwable handler.
    @ExceptionHandler({
        NoHandlerFoundException.class,
        ResourceNotFoundException.class,
        NoSuchRequestHandlingMethodException.class,
        FileNotFoundException.class
    })
    public void handleNotFoundException(HttpServletRequest request, HttpServletResponse response, Exception e,
                                        Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.NOT_FOUND, e,
                     getLocalizedErrorMessage("not.found.error", new String[0], "A resource was not found during the operation.", locale));
    }

    // Covers request parameters that fail type conversion and bodies that cannot be read or
    // written, answering 400.
    @ExceptionHandler({
        TypeMismatchException.class,
        HttpMessageConversionException.class
    })
    public void handleBadRequestError(HttpServletRequest request, HttpServletResponse response, Exception e,
                                      Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.BAD_REQUEST, e,
                     getLocalizedErrorMessage("bad.request.error", new String[0], "The request or the payload is invalid.", locale));
    }

    // UnsupportedOperationException is reported as 405 Method Not Allowed rather than 500.
    @ExceptionHandler(UnsupportedOperationException.class)
    public void handleUnsupportedOperationError(HttpServletRequest request, HttpServletResponse response, UnsupportedOperationException e,
                                                Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.METHOD_NOT_ALLOWED, e,
                     getLocalizedErrorMessage("unsupported.operation.error", new String[0], "The operation is not supported.", locale));
    }

    @ExceptionHandler(PrivilegeException.class)
    public void handlePrivilegeException(PrivilegeException e, HttpServletRequest request, HttpServletResponse response,
                                         Locale locale) throws IOException, ServletException {
        String errorText = getLocalizedErrorMessage("privilege.error", null, "Either you do not have permission to " +
                                                                             "perform this action, or one or more of the required resources are unavailable.", locale);
        if ("text/xml".equals(request.getHeader("Accept"))) {
            // XML requests get an AjaxObject response carrying the exception message
            AjaxObject ajaxObject = new AjaxObject(e.getMessage());
            // This branch writes the raw exception message, not the localized errorText, and sets
            // no response status itself.
            ajaxObject.setSuccess(false);
            new AjaxHttpMessageConverter().writeAjaxResponse(ajaxObject, response.getWriter());
        }
        else {
            forwardError(request, response, HttpStatus.FORBIDDEN, e, errorText);
        }
    }

    /**
     * Logs a client closing the connection before the request completed as a debug statement.
     */
    @ExceptionHandler(ClientAbortException.class)
    public void handleClientClosedConnection(ClientAbortException e, HttpServletRequest request) {
        // No response is written because the client has already disconnected.
        LoggerConstants.DEFAULT_LOGGER.debug("Client closed connection before request completed for resource {}.", request.getRequestURI());
    }


    // Validation failures skip forwardError, so even .jsp requests get a 400 whose body is a list
    // of "name, message" strings.
    @ExceptionHandler
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public List<String> handleException(MethodArgumentNotValidException e, Locale locale) {
        List<FieldError> fieldErrors = e.getBindingResult().getFieldErrors();
        List<ObjectError> globalErrors = e.getBindingResult().getGlobalErrors();
        // The list is sized for all errors at once. Field errors are added first, then global
        // errors, so their order in the list follows that.
        List<String> errors = new ArrayList<>(fieldErrors.size() + globalErrors.size());
        for (FieldError fe : fieldErrors) {
            // error formatted as 'field, message'
            errors.add(fe.getField() + ", " + getLocalizedErrorMessage(fe.getCode(), null, fe.getDefaultMessage(), locale));
        }
        for (ObjectError oe : globalErrors) {
            // error formatted as 'object, message'
            errors.add(oe.getObjectName() + ", " + getLocalizedErrorMessage(oe.getCode(), null, oe.getDefaultMessage(), locale));
        }
        return errors;
    }

    // With a message source, an unknown code yields defaultMessage; for example,
    // "bad.request.error" with no entry gives "The request or the payload is invalid."
    protected String getLocalizedErrorMessage(String errorCode, Object[] errorData, String defaultMessage, Locale locale) {
        return (m_messageSource == null
                ? defaultMessage
                : m_messageSource.getMessage(errorCode, errorData, defaultMessage, locale));
    }

    // This overload passes no default message, so an unresolved code makes Spring's MessageSource
    // throw NoSuchMessageException instead of falling back.
    protected String getLocalizedErrorMessage(ObjectError error, Locale locale) {
        return m_messageSource.getMessage(error.getCode(), error.getArguments(), locale);
    }

    protected void forwardError(HttpServletRequest request, HttpServletResponse response, HttpStatus status,
                                Throwable e, String errorText) throws IOException, ServletException {
        String requestURI = request.getRequestURI();
        // The suffix test uses getRequestURI, which excludes the query string, so
        // "/data/x.jsp?id=5" still counts as a page request.
        if (requestURI.endsWith(".jsp") || requestURI.endsWith(".html")) {
            // The status and content type must be set before the include, because an included
            // resource cannot change the response status or headers.
            response.setStatus(status.value());
            response.setContentType("text/html");

            // These three attributes are what the included error page reads to render the failure.
            request.setAttribute("errorPage", getRequestURL(request));
            request.setAttribute("errorCode", status);
            request.setAttribute("errorText", errorText);

            request.getRequestDispatcher("/exceptionHandler.jsp").include(request, response);
        }
        else {
            // Non-page requests get plain text with the status; no content type is set here.
            response.setStatus(status.value());
            response.getWriter().write(errorText);
        }
    }

    private String getRequestURL(HttpServletRequest request) {
        // Rebuilds the requested URL without scheme or host; for example, URI "/data/a.jsp" with
        // query "id=5" gives "/data/a.jsp?id=5". With no query, no "?" is added.
        StringBuilder buffer = new StringBuilder();
        buffer.append(request.getRequestURI());
        String query = request.getQueryString();
        if (query != null) {
            buffer.append("?");
            buffer.append(query);
        }
        return buffer.toString();
    }
}
