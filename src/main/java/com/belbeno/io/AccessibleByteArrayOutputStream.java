package com.belbeno.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A byte array output stream whose buffer can be read without a copy. Only the first
 * {@link #size()} bytes of the buffer are written data.
 */
public class AccessibleByteArrayOutputStream extends ByteArrayOutputStream
{
    public AccessibleByteArrayOutputStream()
    {
        super();
    }

    public AccessibleByteArrayOutputStream(int size)
    {
        super(size);
    }

    /**
     * Returns the internal buffer itself.
     */
    public byte[] getBuffer()
    {
        return buf;
    }

    /**
     * Grows the buffer so that it holds at least the given count of bytes.
     */
    public synchronized void ensureCapacity(int capacity)
    {
        if (capacity > buf.length)
        {
            byte[] grown = new byte[capacity];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
    }

    /**
     * Writes the string in UTF-8.
     */
    public void writeString(String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }
}
