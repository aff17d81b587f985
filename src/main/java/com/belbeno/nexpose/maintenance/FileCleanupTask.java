package com.belbeno.nexpose.maintenance;

import com.belbeno.io.RemovingFileFilter;

import java.io.File;

/**
 * <p>
 * This maintenance task cleans up unused files in a given root hierarchy according to a wildcard filter.
 *
 */
public class FileCleanupTask extends BaseTask
{
    /**
     * Cleanup task for one root directory. Files are deleted inside the filter during listing.
     */
    protected File m_rootDir;   // the root dir to search
    protected RemovingFileFilter m_cleaner; // performs the actual file removal

    /**
     * Creates an instance of the cleanup task using the given arguments.
     * 
     * @param root          A directory to begin searching
     * @param filter        An expression for file selection, e.g. "*.jpg" or some such.
     * @param desc          A description that will be localized at the UI layer
     * @param causeMsg      A cause with any args already substituted
     */
    public FileCleanupTask(File root, String filter, String desc, String causeMsg)
    {
        // The size is measured once, here, and is built into both the description and the task ID.
        super(initDescription(root, filter, desc), causeMsg, null); // null causes means this task represents possible cleanup, not failure
        m_rootDir = root;
        m_cleaner = new RemovingFileFilter(filter);
    }
    
    /*
     * So that we can show megabytes in stats, append the size in megabytes of the matching files to the description
     */
    protected static String initDescription(File dir, String pattern, String desc)
    {
        DiskUsageFileFilter capSearch = new DiskUsageFileFilter(pattern);
        // The returned listing is ignored. If dir is not a directory the total stays at 0.
        dir.listFiles(capSearch);   // walks the directory to total the matching files
        // Integer division truncates, for example 1,572,864 bytes shows as "1MB" and anything
        // under 1,048,576 bytes shows as "0MB".
        desc += " (" + Long.toString(capSearch.getBytesUsed() / (1024*1024)) + "MB)";
        return desc;
    }
    
    /**
     * Deletes the matching files under the root directory.
     */
    public void cleanup()
    {
        // Files are removed as a side effect of the filter, so the returned array is not needed.
        m_rootDir.listFiles(m_cleaner);
    }
}
