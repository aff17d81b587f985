package com.belbeno.log;

/**
 * The scan log as the scanner writes to it.
 */
public interface IScannerLogSink
{
    /**
     * Logs an informational message.
     */
    void info(String message);
}
