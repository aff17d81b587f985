package com.belbeno.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream line by line. A line ends with "\n", "\r\n" or the end of the stream; a line
 * longer than the maximum length fails the read.
 */
public class LineInputStream extends FilterInputStream
{
    private int m_maxLineLength = Integer.MAX_VALUE;
    private int m_pushedBack = -2;

    public LineInputStream(InputStream in)
    {
        super(in);
    }

    public void setMaxLineLength(int maxLineLength)
    {
        m_maxLineLength = maxLineLength;
    }

    /**
     * Returns the next line without its line break, decoded by the charset, or null at the end of
     * the stream.
     */
    public String readLine(String charsetName) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = nextByte();
        if (c == -1)
            return null;

        while (c != -1 && c != '\n')
        {
            if (c == '\r')
            {
                int next = nextByte();
                if (next != '\n' && next != -1)
                    m_pushedBack = next;
                break;
            }
            if (line.size() >= m_maxLineLength)
                throw new IOException("Line exceeds the maximum length of " + m_maxLineLength + ".");

            line.write(c);
            c = nextByte();
        }
        return line.toString(charsetName);
    }

    private int nextByte() throws IOException
    {
        if (m_pushedBack != -2)
        {
            int c = m_pushedBack;
            m_pushedBack = -2;
            return c;
        }
        return in.read();
    }
}
