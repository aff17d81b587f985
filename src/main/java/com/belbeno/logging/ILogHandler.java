package com.belbeno.logging;

import org.slf4j.Logger;

/**
 * Writes messages to a logger, adding what the handler knows. A message is an SLF4J format; a
 * last argument that is a {@link Throwable} is logged as the cause.
 */
public interface ILogHandler
{
    void trace(Logger logger, String format, Object... arguments);

    void debug(Logger logger, String format, Object... arguments);

    void info(Logger logger, String format, Object... arguments);

    void warn(Logger logger, String format, Object... arguments);

    void error(Logger logger, String format, Object... arguments);
}
