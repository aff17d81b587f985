package com.belbeno.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * Exception helpers.
 */
public final class ExceptionUtils
{
    /**
     * Returns the stack trace of the throwable as text.
     */
    public static String getStackTraceAsString(Throwable throwable)
    {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * Writes the stack trace of the throwable to the log.
     */
    public static void printStackTrace(Throwable throwable)
    {
        DEFAULT_LOGGER.error(throwable.toString(), throwable);
    }

    /**
     * Returns the message of the exception and of each of its causes, one a line, for debugging.
     */
    public static String getDebugText(Exception exception)
    {
        StringBuilder text = new StringBuilder();
        for (Throwable cause = exception; cause != null; cause = cause.getCause() == cause ? null : cause.getCause())
        {
            if (text.length() > 0)
                text.append("\nCaused by: ");
            text.append(cause);
        }
        return text.toString();
    }

    private ExceptionUtils()
    {
    }
}
