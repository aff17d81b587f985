package com.belbeno.logging.handlers;

import com.belbeno.logging.ILogHandler;
import com.belbeno.logging.LogContext;
import org.slf4j.Logger;

/**
 * An {@link ILogHandler} that leads every message with a fixed set of contexts.
 */
public class ContextLogHandler implements ILogHandler
{
    private final String m_prefix;

    public ContextLogHandler(LogContext... contexts)
    {
        StringBuilder builder = new StringBuilder();
        if (contexts != null)
        {
            for (LogContext context : contexts)
            {
                if (context != null)
                    builder.append(context).append(' ');
            }
        }
        m_prefix = builder.toString();
    }

    @Override
    public void trace(Logger logger, String format, Object... arguments)
    {
        if (logger.isTraceEnabled())
            logger.trace(m_prefix + format, arguments);
    }

    @Override
    public void debug(Logger logger, String format, Object... arguments)
    {
        if (logger.isDebugEnabled())
            logger.debug(m_prefix + format, arguments);
    }

    @Override
    public void info(Logger logger, String format, Object... arguments)
    {
        logger.info(m_prefix + format, arguments);
    }

    @Override
    public void warn(Logger logger, String format, Object... arguments)
    {
        logger.warn(m_prefix + format, arguments);
    }

    @Override
    public void error(Logger logger, String format, Object... arguments)
    {
        logger.error(m_prefix + format, arguments);
    }
}
