package com.belbeno.io.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import com.belbeno.io.IOTools;

/**
 * File helpers.
 */
public final class Files
{
    /**
     * Returns the name with every character that is not a letter, digit, '.', '-' or '_' replaced
     * by '_', so that it is safe as a file name on every platform.
     */
    public static String getSafeFileName(String name)
    {
        if (name == null)
            return "";

        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A name of dots alone would name the directory or its parent.
        return safe.matches("\\.*") ? safe.replace('.', '_') : safe;
    }

    /**
     * Deletes the file or the directory with all it holds; a path that is not there is ignored.
     */
    public static void recursiveDelete(Path path) throws IOException
    {
        IOTools.deleteDirectory(path);
    }

    /**
     * Tells whether the file starts with the gzip magic number.
     */
    public static boolean isGzipped(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            return in.read() == 0x1F && in.read() == 0x8B;
        }
    }

    private Files()
    {
    }
}
