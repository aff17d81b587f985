package com.belbeno.io.fs;

import java.nio.file.Path;

/**
 * Is told when the file that it watches changes.
 */
public interface IFileChangedListener
{
    /**
     * Called after the file at {@link #getPath()} changed.
     */
    void fileChanged();

    /**
     * Returns the file that the listener watches.
     */
    Path getPath();
}
