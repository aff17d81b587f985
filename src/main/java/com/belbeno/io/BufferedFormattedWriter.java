package com.belbeno.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A buffered writer of text that writes numbers in decimal and escapes markup on request.
 * Unlike a plain writer, {@link #write(int)} writes the number, not a character: characters are
 * written with {@link #write(char)} or {@link #append(char)}.
 */
public class BufferedFormattedWriter extends BufferedWriter
{
    private final Writer m_writer;

    public BufferedFormattedWriter(Writer writer)
    {
        super(writer);
        m_writer = writer;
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
    @Override
    public void write(String text) throws IOException
    {
        if (text != null)
            super.write(text, 0, text.length());
    }

    /**
     * Writes the character.
     */
    public void write(char character) throws IOException
    {
        super.write((int)character);
    }

    @Override
    public BufferedFormattedWriter append(char character) throws IOException
    {
        write(character);
        return this;
    }

    /**
     * Writes the number in decimal.
     */
    @Override
    public void write(int number) throws IOException
    {
        write(Integer.toString(number));
    }

    /**
     * Writes the number in decimal.
     */
    public void write(long number) throws IOException
    {
        write(Long.toString(number));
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
                    write("&amp;");
                    break;
                case '<':
                    write("&lt;");
                    break;
                case '>':
                    write("&gt;");
                    break;
                case '"':
                    write("&quot;");
                    break;
                case '\'':
                    write("&#39;");
                    break;
                default:
                    write(c);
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
     * @return The text written so far when this writes to a {@link StringWriter}; else the
     *         writer's name.
     */
    @Override
    public String toString()
    {
        if (!(m_writer instanceof StringWriter))
            return super.toString();
        try
        {
            flush();
        }
        catch (IOException e)
        {
            // Closed: closing flushed all that was written.
        }
        return m_writer.toString();
    }
}
