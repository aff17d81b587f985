/*
 * Turns a SiloServiceException into an HTTP error response. handle checks its arguments and logs
 * the exception, sets the status from the error code's category through BaseController, then
 * writes a localized message to the response body. The message is looked up by the error name,
 * with HTML-escaped arguments, and falls back to the exception's localized message.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.silo.SiloServiceException;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.MessageSource;

/**
 * Common error handling class.
 */
public class SiloErrorHandler {

    /**
     * Must be set before handle is called; it is the only state and is read-only after wiring.
     */
    private MessageSource m_messageSource;

    public void setMessageSource(final MessageSource messageSource) {
        m_messageSource = Objects.requireNonNull(messageSource, "The message source cannot be null.");
    }

    public void handle(final SiloServiceException throwable, final HttpServletRequest request, final HttpServletResponse response, final Locale locale) throws IOException {
        nullCheck(throwable, request, response);

        final SiloServiceException.ErrorCode errorCode = throwable.getErrorCode();
        // The status is set before the body is written, because once the writer commits the
        // response a later status change has no effect.
        response.setStatus(BaseController.getHTTPStatusCode(errorCode.getCategory(), request));
        // The error name is the message key; when the source has no entry for it, the exception's
        // localized message is written instead.
        response.getWriter().write(m_messageSource.getMessage(errorCode.getErrorName(), escapeArguments(throwable.getArguments()), throwable.getLocalizedMessage(), locale));
    }

    /**
     * Throws NullPointerException for a null argument before anything is written, and logs every
     * exception that passes.
     */
    private void nullCheck(final Exception throwable, final HttpServletRequest request, final HttpServletResponse response) {
        Objects.requireNonNull(throwable, "The exception cannot be null.");
        Objects.requireNonNull(response, "The response cannot be null.");
        Objects.requireNonNull(request, "The request cannot be null");
        LoggerConstants.DEFAULT_LOGGER.error(throwable.getMessage(), throwable);
    }

    /**
     * Null or empty input gives null, so the message has no arguments. Null elements stay null.
     * For example, {"<b>", 3} becomes {"&lt;b&gt;", "3"}.
     */
    private String[] escapeArguments(final Object[] arguments) {
        String[] escapedArguments = null;

        // lets escape each of the arguments
        if (arguments != null && arguments.length > 0) {
            escapedArguments = new String[arguments.length];

            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] != null) {
                    // Each argument is converted with toString and then HTML-escaped, so arguments
                    // cannot add markup to the written message.
                    escapedArguments[i] = StringEscapeUtils.escapeHtml(arguments[i].toString());
                }
            }
        }

        return escapedArguments;
    }
}
