package com.belbeno.io;

import java.io.Writer;

/**
 * A writer that appends to a string buffer.
 */
public class StringBufferWriter extends Writer
{
    private final StringBuffer m_buffer;

    public StringBufferWriter(StringBuffer buffer)
    {
        super(buffer);
        m_buffer = buffer;
    }

    @Override
    public void write(char[] characters, int offset, int length)
    {
        m_buffer.append(characters, offset, length);
    }

    @Override
    public void write(String text)
    {
        m_buffer.append(text);
    }

    @Override
    public void flush()
    {
        // Nothing is buffered.
    }

    @Override
    public void close()
    {
        // Nothing to release.
    }

    @Override
    public String toString()
    {
        return m_buffer.toString();
    }
}
