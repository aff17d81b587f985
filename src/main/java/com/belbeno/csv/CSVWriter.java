package com.belbeno.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes comma separated values (RFC 4180): a cell that holds a comma, a quote or a line break is
 * quoted, with its quotes doubled; rows end with CRLF.
 */
public class CSVWriter implements Closeable
{
    private final Writer m_writer;
    private boolean m_rowStarted;

    public CSVWriter(Writer writer)
    {
        m_writer = writer;
    }

    /**
     * Writes the next cell of the row; null writes an empty cell.
     */
    public void cell(String value) throws IOException
    {
        if (m_rowStarted)
            m_writer.write(',');
        m_rowStarted = true;

        if (value == null)
            return;

        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
            m_writer.write('"' + value.replace("\"", "\"\"") + '"');
        else
            m_writer.write(value);
    }

    /**
     * Ends the row.
     */
    public void endRow() throws IOException
    {
        m_writer.write("\r\n");
        m_rowStarted = false;
    }

    public void flush() throws IOException
    {
        m_writer.flush();
    }

    @Override
    public void close() throws IOException
    {
        m_writer.close();
    }
}
