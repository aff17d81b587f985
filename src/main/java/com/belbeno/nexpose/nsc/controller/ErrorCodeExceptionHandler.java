/*
 * Turns an exception that carries an error code into an HTTP response. The HTTP status comes from
 * the code's category, a message-key header carries the error name, and the body holds a localized
 * message. setMessageSource must be called before handleException, because the body lookup uses
 * m_messageSource.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.MessageSource;

/**
 * A custom exception handle which takes exceptions based on the error code exception interface.
 */
public class ErrorCodeExceptionHandler
{

    protected MessageSource m_messageSource;

    public void setMessageSource(MessageSource messageSource)
    {
        // Rejects null immediately, so a missing message source fails during configuration rather
        // than on the first error.
        m_messageSource = Objects.requireNonNull(messageSource, "The message source cannot be null.");
    }

    /**
     * Validates and logs first, then sets status and header, then writes the body.
     */
    public <T extends Exception & IErrorCodeException> void handleException(T e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
    {

        nullCheck(e, request, response);

        IErrorCode errorCode = e.getErrorCode();

        // BaseController chooses the status from the error category and the request.
        response.setStatus(BaseController.getHTTPStatusCode(errorCode.getCategory(), request));

        response.setHeader("message-key", errorCode.getErrorName());

        // Errors whose name contains schedule_time_clash write the cause's message unescaped
        // instead of a looked-up message. This requires a non-null cause.
        if (errorCode.getErrorName().contains("schedule_time_clash"))
        {
            response.getWriter().write(e.getCause().getMessage());
        }
        else
        {
            // Arguments are HTML-escaped before they fill the message placeholders. A null or
            // empty argument array passes null.
            response.getWriter().write(m_messageSource.getMessage(errorCode.getErrorName(), this.escapeArguments(e.getArguments()), locale));
        }

    }

    /**
     * Throws NullPointerException for the first null argument, in the order exception, response,
     * request. When all are present, it logs the exception at error level.
     */
    protected void nullCheck(Exception e, HttpServletRequest request, HttpServletResponse response)
    {
        Objects.requireNonNull(e, "The exception cannot be null.");
        Objects.requireNonNull(response, "The response cannot be null.");
        Objects.requireNonNull(request, "The request cannot be null");

        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
    }

    /**
     * Returns null for null or empty input and leaves null elements null; others become their
     * escaped toString, e.g. "<b>" becomes "&lt;b&gt;".
     */
    protected String[] escapeArguments(Object[] args)
    {
        String[] returnArray = null;

        if (args != null && args.length > 0)
        {
            returnArray = new String[args.length];

            for (int i = 0; i < args.length; i++)
            {
                if (args[i] != null)
                {
                    returnArray[i] = StringEscapeUtils.escapeHtml(args[i].toString());
                }
            }

        }

        return returnArray;
    }
}
