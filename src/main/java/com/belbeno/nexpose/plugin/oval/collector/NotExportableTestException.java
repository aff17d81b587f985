package com.belbeno.nexpose.plugin.oval.collector;

import com.belbeno.framework.plugin.vulnck.ITest;

/**
 * Thrown when an OVAL test cannot be exported.
 */
public class NotExportableTestException extends Exception
{
    /**
     * Creates the exception for a test that no exporter can handle.
     *
     * @param test The test that cannot be exported.
     */
    public NotExportableTestException(ITest test)
    {
        super("Test cannot be exported: " + test);
    }
}
