package com.belbeno.io;

import java.io.File;

/**
 * Lists files by a glob pattern.
 */
public class StandardFileFilter extends BaseFileFilter
{
    public StandardFileFilter(String pattern)
    {
        super(pattern);
    }

    /**
     * Returns the files directly in the directory whose name matches the pattern (an empty array
     * when the directory cannot be read).
     */
    public static File[] listFiles(File directory, String pattern)
    {
        File[] files = directory.listFiles(new StandardFileFilter(pattern));
        return files == null ? new File[0] : files;
    }
}
