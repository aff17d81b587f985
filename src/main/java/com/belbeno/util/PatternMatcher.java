package com.belbeno.util;

import java.util.regex.Pattern;

/**
 * Matches text against a wildcard pattern, in which one character stands for any single
 * character and another for any run of characters, such as "*-oval.xml".
 */
public class PatternMatcher
{
    private final String m_pattern;
    private final Pattern m_regex;

    /**
     * A case-sensitive matcher.
     */
    public PatternMatcher(char singleWildcard, char multipleWildcard, String pattern)
    {
        this(singleWildcard, multipleWildcard, pattern, true);
    }

    public PatternMatcher(char singleWildcard, char multipleWildcard, String pattern, boolean caseSensitive)
    {
        m_pattern = pattern;
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
        {
            if (c == singleWildcard)
                regex.append('.');
            else if (c == multipleWildcard)
                regex.append(".*");
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        m_regex = Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public String getPattern()
    {
        return m_pattern;
    }

    /**
     * Tells whether the whole text matches the pattern.
     */
    public boolean doesMatchPattern(String text)
    {
        return text != null && m_regex.matcher(text).matches();
    }
}
