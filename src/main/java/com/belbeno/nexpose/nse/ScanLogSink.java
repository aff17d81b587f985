package com.belbeno.nexpose.nse;

import com.belbeno.log.LogSink;
import com.belbeno.nex.scan.ScanID;

import java.io.File;
import java.io.IOException;

/**
 * The log of one scan: appends to the scan's log file, each line naming the scan when the message
 * names no source of its own.
 */
public class ScanLogSink extends LogSink
{
    private final String m_scanSource;

    /**
     * @param file the scan's log file, made when missing
     * @param scanID the ID of the scan
     * @param scanName the name of the scan
     * @param debugEnabled whether debug messages are written
     */
    public ScanLogSink(File file, ScanID scanID, String scanName, boolean debugEnabled) throws IOException
    {
        super(mkdirs(file), debugEnabled);
        m_scanSource = "Scan " + scanID.getID() + (scanName == null ? "" : ": " + scanName);
    }

    private static File mkdirs(File file) throws IOException
    {
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs())
            throw new IOException("The directory of the scan log " + file + " cannot be made.");
        return file;
    }

    @Override
    public void log(long level, String source, String message, Throwable cause)
    {
        super.log(level, source == null ? m_scanSource : source, message, cause);
    }
}
