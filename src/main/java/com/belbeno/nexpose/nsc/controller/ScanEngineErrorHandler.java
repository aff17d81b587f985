/*
 * Turns a ScanEngineServiceException into an HTTP 406 response whose body is a localized
 * engine-site association message with the exception's message, HTML-escaped, as its argument.
 * setMessageSource must be called before handle, which checks its inputs and logs the exception
 * before writing the response.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.engine.ScanEngineServiceException;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.MessageSource;

public class ScanEngineErrorHandler {
    private MessageSource m_messageSource;

    public void setMessageSource(MessageSource messageSource)
    {
        m_messageSource = Objects.requireNonNull(messageSource, "The message source cannot be null.");
    }//end setMessageSource

    /**
     * Attempts to look up the error message that corresponds with the <code>ScanEngineServiceException</code> error code.
     *
     * @param e The exception.
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @param locale The client locale.
     * @throws IOException When the output stream of the response cannot be written.
     */
    public void handle(ScanEngineServiceException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException {
        nullCheck(e, request, response);
        // 406 Not Acceptable tells the client that the engine-site association failed.
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        // Escaping means that characters such as < in the exception text appear literally when the
        // message body is shown as HTML; "<b>" becomes "&lt;b&gt;".
        final String translateError = m_messageSource.getMessage("scanengine.errorcode.engine_site_association",
            escapeArguments(new String[]{e.getMessage()}), locale);
        response.getWriter().write(translateError);
    }

    /**
     * Ensures that the specified exception, response, and request are not null.
     *
     * @param e The exception.
     * @param response The HTTP response.
     * @param request The HTTP request.
     * @throws NullPointerException If the exception, response, or request is null.
     */
    private void nullCheck(Exception e, HttpServletRequest request, HttpServletResponse response)
    {
        Objects.requireNonNull(e, "The exception cannot be null.");
        Objects.requireNonNull(response, "The response cannot be null.");
        Objects.requireNonNull(request, "The request cannot be null");
        // Logging happens after the null checks, so only a non-null exception is logged, with its
        // stack trace.
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
    }//end nullCheck

    /**
     * Escapes the array of arguments.
     *
     * @param arguments The arguments to escape.
     * @return The escaped arguments if the array is not <code>null</code> and has elements.
     */
    private String[] escapeArguments(Object[] arguments)
    {
        // Null or empty input returns null, which the message source treats as having no
        // arguments; null elements stay null in the result.
        String[] escapedArguments = null;

        if (arguments != null && arguments.length > 0) {
            escapedArguments = new String[arguments.length];

            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] != null) {
                    escapedArguments[i] = StringEscapeUtils.escapeHtml(arguments[i].toString());
                }//end if
            }//end for
        }//end if

        return escapedArguments;
    }//end escapeArguments
}
