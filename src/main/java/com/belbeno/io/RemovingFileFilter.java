package com.belbeno.io;

import java.io.File;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * Deletes each file whose name matches the pattern as it is offered, and accepts none, so that a
 * listing with this filter removes the matching files.
 */
public class RemovingFileFilter extends BaseFileFilter
{
    public RemovingFileFilter(String pattern)
    {
        super(pattern);
    }

    @Override
    public boolean accept(File file)
    {
        if (super.accept(file) && !file.delete())
            DEFAULT_LOGGER.warn("Could not delete {}.", file);

        return false;
    }
}
