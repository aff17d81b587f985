/*
 * Recovery task that treats each parameter value as a file pattern and applies it as a
 * RemovingFileFilter to the entries of the root directory. It pauses five seconds before, between
 * and after patterns. Parameter names only label the status messages.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.io.RemovingFileFilter;

import java.io.File;
import java.util.Iterator;

public class FileCleanupTask extends BaseRecoveryTask
{
    private File m_rootDir;

    public FileCleanupTask(File rootDir, String sysMessage, Exception exception)
    {
        super(sysMessage, exception);
        m_rootDir = rootDir;
        m_type = "recovery";
        m_name = "FileCleanup";
        m_desc = "Clean up files matching a given pattern.";
        m_bootmode = "maintenance";
        m_priority = 10;
        m_status = STATUS_QUEUED;
    }

    public boolean performTask()
    {
        try
        {
            setCurrentStatus(STATUS_RUNNING, "Starting file cleanup task.");
            Iterator it = getParamNames();
            // With no patterns it reports success but still waits ten seconds and reports success
            // again.
            if (!it.hasNext())
            {
                setCurrentStatus(STATUS_SUCCESS, "There were no patterns specified for file clean up.");
            }

            Thread.sleep(5000);

            while (it.hasNext())
            {
                String name = (String)it.next();
                String pattern = getParam(name);
                setCurrentStatus(STATUS_RUNNING, "Cleaning " + name);
                Thread.sleep(5000);
                RemovingFileFilter filter = new RemovingFileFilter(pattern);
                // The returned array is discarded; any work happens in the filter as listFiles
                // calls it on each entry.
                m_rootDir.listFiles(filter);
            }

            Thread.sleep(5000);
            setCurrentStatus(STATUS_SUCCESS, "File cleanup task completed.");
        }
        catch (InterruptedException e)
        {
            // nothing to do here, just finish normally
        }
        // Returns true even when interrupted; an interrupt during a pause skips the remaining
        // patterns and the final status update.
        return true;
    }
    /**
     * Always reports success without stopping anything.
     */
    public boolean cancelTask()
    {
        return true;
    }
}
