package com.belbeno.nexpose.nsc;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of a {@link java.nio.file.DirectoryStream DirectoryStream}
 * over a fixed set of paths.
 *
 */
public class NSEDirectoryStream implements DirectoryStream<Path>
{
     private Set<Path> m_paths;

    /**
     * Constructs an NSEDirectoryStream
     *
     * @param paths Set of file paths for this stream
     */
    protected NSEDirectoryStream(final Set<Path> paths)
    {
        // A null set is rejected here, so iterator() never has to deal with a missing set.
        if(paths == null)
            throw new IllegalArgumentException("The set of paths parameter cannot be null");
        // The set is stored by reference, so later changes made by the caller show up through
        // iterator().
        m_paths = paths;
    }

    /**
     * Closes the directory stream. Currently doesn't do anything as the only
     * property, m_paths, of this directory doesn't need to be closed
     */
    @Override
    public void close() throws IOException
    {
    }

    /**
     * Returns an {@link Iterator} over elements in this directory
     *
     * @return {@link Iterator} Iterator containing Path elements in this directory
     */
    @Override
    public Iterator<Path> iterator()
    {
        // Each call returns a new iterator over the same set, in that set's own iteration order.
        return m_paths.iterator();
    }
}
