package com.belbeno.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The named loggers of the console.
 */
public final class LoggerConstants
{
    /** The general log. */
    public static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger("com.belbeno.nsc");

    /** The general log as a log sink. */
    public static final ILogSink DEFAULT_LOGGER_LOGSINK = new LogSinkSLF4JAdapter(DEFAULT_LOGGER);

    /** The log of product and content updates. */
    public static final Logger UPDATE_LOGGER = LoggerFactory.getLogger("com.belbeno.nsc.update");

    /** The log of authentication attempts. */
    public static final Logger AUTH_LOGGER = LoggerFactory.getLogger("com.belbeno.nsc.auth");

    /** The log of web requests. */
    public static final Logger ACCESS_LOGGER = LoggerFactory.getLogger("com.belbeno.nsc.access");

    /** The log of memory use. */
    public static final Logger MEMORY_LOGGER = LoggerFactory.getLogger("com.belbeno.nsc.memory");

    private LoggerConstants()
    {
    }
}
