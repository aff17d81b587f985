package com.belbeno.lang;

/**
 * String helpers.
 */
public final class Strings
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Appends the bytes in lower-case hexadecimal, two digits a byte.
     */
    public static void toHexString(StringBuffer buffer, byte[] bytes, int offset, int length)
    {
        for (int i = offset; i < offset + length; i++)
        {
            buffer.append(HEX_DIGITS[(bytes[i] >> 4) & 0xF]);
            buffer.append(HEX_DIGITS[bytes[i] & 0xF]);
        }
    }

    private Strings()
    {
    }
}
