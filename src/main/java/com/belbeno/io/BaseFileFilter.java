package com.belbeno.io;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

/**
 * Accepts the files whose name matches a glob pattern such as "*.log".
 */
public class BaseFileFilter implements FileFilter
{
    private final PathMatcher m_matcher;

    public BaseFileFilter(String pattern)
    {
        m_matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    }

    @Override
    public boolean accept(File file)
    {
        return file.isFile() && m_matcher.matches(Paths.get(file.getName()));
    }
}
