package com.belbeno.util;

/**
 * An unsynchronized string buffer for building text in one thread.
 */
public class FastStringBuffer
{
    private final StringBuilder m_builder;

    public FastStringBuffer(int capacity)
    {
        m_builder = new StringBuilder(capacity);
    }

    public FastStringBuffer append(String text)
    {
        m_builder.append(text);
        return this;
    }

    public FastStringBuffer append(char character)
    {
        m_builder.append(character);
        return this;
    }

    public FastStringBuffer append(int number)
    {
        m_builder.append(number);
        return this;
    }

    public int length()
    {
        return m_builder.length();
    }

    public void setLength(int length)
    {
        m_builder.setLength(length);
    }

    @Override
    public String toString()
    {
        return m_builder.toString();
    }
}
