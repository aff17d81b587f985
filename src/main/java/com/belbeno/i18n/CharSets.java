package com.belbeno.i18n;

import java.nio.charset.Charset;

/**
 * Character set helpers.
 */
public final class CharSets
{
    /**
     * Returns the standard (IANA) name of this machine's default character set, such as "UTF-8".
     */
    public static String getLocalStdName()
    {
        return Charset.defaultCharset().name();
    }

    private CharSets()
    {
    }
}
