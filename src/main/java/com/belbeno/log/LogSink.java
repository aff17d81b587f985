package com.belbeno.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An {@link ILogSink} that writes timestamped lines to a stream, such as a log file.
 */
public class LogSink implements ILogSink
{
    private final PrintWriter m_writer;
    private final boolean m_debugEnabled;

    /**
     * Appends to the given file.
     */
    public LogSink(File file, boolean debugEnabled) throws IOException
    {
        this(new FileOutputStream(file, true), debugEnabled);
    }

    public LogSink(OutputStream out, boolean debugEnabled)
    {
        m_writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
        m_debugEnabled = debugEnabled;
    }

    @Override
    public void log(String message)
    {
        log(INFO, null, message, null);
    }

    @Override
    public void log(String message, Throwable cause)
    {
        log(ERROR, null, message, cause);
    }

    @Override
    public void log(long level, String message)
    {
        log(level, null, message, null);
    }

    @Override
    public synchronized void log(long level, String source, String message, Throwable cause)
    {
        if (level >= DEBUG && !m_debugEnabled)
            return;

        String name = level >= DEBUG ? "DEBUG" : level >= ERROR ? "ERROR" : level >= WARN ? "WARN" : "INFO";
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
        m_writer.println(time + " [" + name + "] " + (source == null ? "" : "[" + source + "] ") + message);
        if (cause != null)
            cause.printStackTrace(m_writer);
    }

    /**
     * Closes the underlying stream.
     */
    public synchronized void close()
    {
        m_writer.close();
    }
}
