package com.belbeno.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes text that wraps at a column (the line break), between words, and indents every line
 * with the current indent.
 */
public class LineBreakIndentWriter extends Writer
{
    private final Writer m_writer;
    private int m_lineBreak;
    private String m_indent = "";
    private int m_column;

    public LineBreakIndentWriter(Writer writer, int lineBreak)
    {
        m_writer = writer;
        m_lineBreak = lineBreak;
    }

    public int getLineBreak()
    {
        return m_lineBreak;
    }

    public void setLineBreak(int lineBreak)
    {
        m_lineBreak = lineBreak;
    }

    public void setIndent(String indent)
    {
        m_indent = indent == null ? "" : indent;
    }

    /**
     * Ends the current line.
     */
    public void newLine() throws IOException
    {
        m_writer.write(System.lineSeparator());
        m_column = 0;
    }

    /**
     * Writes the given count of spaces (none when it is not positive).
     */
    public void addSpace(int count) throws IOException
    {
        for (int i = 0; i < count; i++)
            writeChar(' ');
    }

    /**
     * Writes the text, indenting each new line and breaking lines between words at the line
     * break.
     */
    public void writeIndent(String text) throws IOException
    {
        int start = 0;
        while (start < text.length())
        {
            int end = start;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end)))
                end++;
            String word = text.substring(start, end);
            if (m_column > m_indent.length() && m_column + word.length() > m_lineBreak)
                newLine();
            for (int i = 0; i < word.length(); i++)
                writeChar(word.charAt(i));

            if (end < text.length())
            {
                char c = text.charAt(end);
                if (c == '\n')
                    newLine();
                else if (c != '\r')
                    writeChar(c);
                end++;
            }
            start = end;
        }
    }

    private void writeChar(char c) throws IOException
    {
        if (m_column == 0 && !m_indent.isEmpty())
        {
            m_writer.write(m_indent);
            m_column = m_indent.length();
        }
        m_writer.write(c);
        m_column++;
    }

    @Override
    public void write(char[] characters, int offset, int length) throws IOException
    {
        writeIndent(new String(characters, offset, length));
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
