package com.belbeno.log;

import org.slf4j.Logger;

/**
 * An {@link ILogSink} that writes to an SLF4J logger.
 */
public class LogSinkSLF4JAdapter implements ILogSink
{
    private final Logger m_logger;

    public LogSinkSLF4JAdapter(Logger logger)
    {
        m_logger = logger;
    }

    @Override
    public void log(String message)
    {
        m_logger.info(message);
    }

    @Override
    public void log(String message, Throwable cause)
    {
        m_logger.error(message, cause);
    }

    @Override
    public void log(long level, String message)
    {
        log(level, null, message, null);
    }

    @Override
    public void log(long level, String source, String message, Throwable cause)
    {
        String text = source == null ? message : source + ": " + message;
        if (level >= DEBUG)
            m_logger.debug(text, cause);
        else if (level >= ERROR)
            m_logger.error(text, cause);
        else if (level >= WARN)
            m_logger.warn(text, cause);
        else
            m_logger.info(text, cause);
    }
}
