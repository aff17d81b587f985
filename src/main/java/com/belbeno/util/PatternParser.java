package com.belbeno.util;

import java.util.regex.Pattern;

/**
 * Parses a regular expression with the given {@link Pattern} flags; a pattern that is not valid
 * fails with an {@link IllegalArgumentException} that tells why.
 */
public class PatternParser
{
    private final Pattern m_pattern;

    public PatternParser(String pattern, int flags)
    {
        m_pattern = Pattern.compile(pattern, flags);
    }

    public Pattern getPattern()
    {
        return m_pattern;
    }
}
