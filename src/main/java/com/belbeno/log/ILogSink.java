package com.belbeno.log;

/**
 * A destination for log messages. A level is one of the level constants below.
 */
public interface ILogSink
{
    /** Level of informational messages. */
    long INFO = 65536L;

    /** Level of warnings. */
    long WARN = 131072L;

    /** Level of errors. */
    long ERROR = 262144L;

    /** Level of debug messages. */
    long DEBUG = 1048576L;

    /**
     * Logs an informational message.
     */
    void log(String message);

    /**
     * Logs an error with its cause.
     */
    void log(String message, Throwable cause);

    /**
     * Logs a message at the given level.
     */
    void log(long level, String message);

    /**
     * Logs a message of the given source at the given level, with its cause (may be null).
     */
    void log(long level, String source, String message, Throwable cause);
}
