package com.belbeno.io;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A buffered writer of text that writes numbers in decimal and escapes markup on request.
 */
public class BufferedFormattedWriter implements Closeable, Flushable
{
    private final Writer m_writer;

    public BufferedFormattedWriter(Writer writer)
    {
        m_writer = writer instanceof BufferedWriter ? writer : new BufferedWriter(writer);
    }

    /**
     * Writes UTF-8 to the stream.
     */
    public BufferedFormattedWriter(OutputStream out)
    {
        this(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    /**
     * Writes the text; null writes nothing.
     */
    public void write(String text) throws IOException
    {
        if (text != null)
            m_writer.write(text);
    }

    public void write(char character) throws IOException
    {
        m_writer.write(character);
    }

    public void write(char[] characters, int offset, int length) throws IOException
    {
        m_writer.write(characters, offset, length);
    }

    /**
     * Writes the number in decimal.
     */
    public void write(int number) throws IOException
    {
        m_writer.write(Integer.toString(number));
    }

    /**
     * Writes the number in decimal.
     */
    public void write(long number) throws IOException
    {
        m_writer.write(Long.toString(number));
    }

    /**
     * Writes the text with the markup characters &amp;, &lt;, &gt;, " and ' escaped as entities;
     * null writes nothing.
     */
    public void writeEscaped(String text) throws IOException
    {
        if (text == null)
            return;

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    m_writer.write("&amp;");
                    break;
                case '<':
                    m_writer.write("&lt;");
                    break;
                case '>':
                    m_writer.write("&gt;");
                    break;
                case '"':
                    m_writer.write("&quot;");
                    break;
                case '\'':
                    m_writer.write("&#39;");
                    break;
                default:
                    m_writer.write(c);
            }
        }
    }

    /**
     * Writes the text and a line break.
     */
    public void writeln(String text) throws IOException
    {
        write(text);
        newLine();
    }

    /**
     * Writes a line break.
     */
    public void writeln() throws IOException
    {
        newLine();
    }

    /**
     * Writes a line break.
     */
    public void newLine() throws IOException
    {
        m_writer.write(System.lineSeparator());
    }

    @Override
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
