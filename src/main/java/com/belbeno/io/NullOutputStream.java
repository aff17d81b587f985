package com.belbeno.io;

import java.io.OutputStream;

/**
 * An output stream that drops all that is written to it.
 */
public final class NullOutputStream extends OutputStream
{
    private static final NullOutputStream INSTANCE = new NullOutputStream();

    public static NullOutputStream getInstance()
    {
        return INSTANCE;
    }

    private NullOutputStream()
    {
    }

    @Override
    public void write(int b)
    {
        // Dropped.
    }

    @Override
    public void write(byte[] bytes, int offset, int length)
    {
        // Dropped.
    }
}
