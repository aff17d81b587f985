package com.belbeno.io;

/**
 * A file as a search finds it.
 */
public interface IFile
{
    /**
     * Returns the full name (path) of the file.
     */
    String getFullName();
}
