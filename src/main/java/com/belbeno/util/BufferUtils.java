package com.belbeno.util;

/**
 * Writes numbers into byte arrays.
 */
public final class BufferUtils
{
    /**
     * Writes the short at the offset, big-endian.
     */
    public static void setShort(byte[] buffer, int offset, short value)
    {
        buffer[offset] = (byte)(value >> 8);
        buffer[offset + 1] = (byte)value;
    }

    /**
     * Writes the int at the offset, little-endian when asked, else big-endian.
     */
    public static void setInt(byte[] buffer, int offset, int value, boolean littleEndian)
    {
        for (int i = 0; i < 4; i++)
        {
            int shift = littleEndian ? 8 * i : 8 * (3 - i);
            buffer[offset + i] = (byte)(value >> shift);
        }
    }

    private BufferUtils()
    {
    }
}
