// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host program's I/O helpers.
 */
public final class IOUtil
{
    private static final Logger ms_logger = Logger.getLogger(IOUtil.class);

    private IOUtil()
    {
    }

    /**
     * Closes the statement, stream or other resource if there is one; a failure to close is logged.
     */
    public static void close(AutoCloseable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch (Exception e)
        {
            ms_logger.warn("Could not close " + closeable, e);
        }
    }
}
