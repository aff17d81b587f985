package com.belbeno.scan.log.handler;

import com.belbeno.scan.log.IScanLogWriter;

/**
 * Handles the events read from a scan log.
 */
public interface IScanLogEventHandler extends IScanLogWriter
{
}
