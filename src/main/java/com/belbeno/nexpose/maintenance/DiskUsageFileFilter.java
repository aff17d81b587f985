package com.belbeno.nexpose.maintenance;

import com.belbeno.io.BaseFileFilter;

import java.io.File;

/**
 * <p>
 * A file-walking filter that totals the size of matching files without accepting any of them.
 *
 */
public class DiskUsageFileFilter extends BaseFileFilter
{
    /**
     * Keeps adding across uses and is never reset, so use a new instance for each total.
     */
    protected long m_bytes = 0;

    public DiskUsageFileFilter(String pattern)
    {
        super(pattern);
    }

    public long getBytesUsed()
    {
        return m_bytes;
    }

    @Override
    public boolean accept(File file)
    {
        if (super.accept(file))
            m_bytes += file.length();
            
        // Always rejects the file, so the caller receives an empty listing and the size total is
        // the only result.
        return false;
    }
}
