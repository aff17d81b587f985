package com.belbeno.xml.stax;

import java.util.function.Function;

/**
 * Converters of attribute text to values.
 */
public final class Converters
{
    /** Keeps the text as it is. */
    public static final Function<String, String> TO_STRING = text -> text;

    private Converters()
    {
    }
}
