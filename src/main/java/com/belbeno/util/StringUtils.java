package com.belbeno.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern VARIABLE = Pattern.compile("\\$\\((\\w+)\\)");
    /** The length of a password from {@link #randomASCIIPassword()}. */
    private static final int PASSWORD_LENGTH = 16;

    /**
     * Escapes the text for use inside a JavaScript string literal (either quote); null gives "".
     */
    public static String javaScriptEscape(String text)
    {
        if (text == null)
            return "";

        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\': builder.append("\\\\"); break;
                case '"': builder.append("\\\""); break;
                case '\'': builder.append("\\'"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                case '<': builder.append("\\u003C"); break;
                case '>': builder.append("\\u003E"); break;
                case '&': builder.append("\\u0026"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        builder.append(String.format("\\u%04X", (int)c));
                    else
                        builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Escapes the markup characters &amp;, &lt;, &gt;, " and ' as XML entities; null gives null.
     */
    public static String xmlEscape(String text)
    {
        if (text == null)
            return null;

        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&apos;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Trims the text and turns each run of whitespace into one space; null gives null.
     */
    public static String collapseWhitespace(String text)
    {
        if (text == null)
            return null;

        return text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Joins the string forms of the values with the separator.
     */
    public static String join(Object[] values, String separator)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                builder.append(separator);
            builder.append(values[i]);
        }
        return builder.toString();
    }

    /**
     * Joins the string forms of the values with the separator.
     */
    public static String join(Iterable<?> values, char separator)
    {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object value : values)
        {
            if (!first)
                builder.append(separator);
            first = false;
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Joins the string forms of the values that the iterator returns with the separator.
     */
    public static String collectionToString(Iterator<?> values, String separator)
    {
        StringBuilder builder = new StringBuilder();
        while (values.hasNext())
        {
            builder.append(values.next());
            if (values.hasNext())
                builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Returns the values as a comma separated list.
     */
    public static String toString(Object[] values)
    {
        return join(values, ",");
    }

    /**
     * Replaces each "$(name)" in the text by the value of that name; a name with no value is left
     * as it is.
     */
    public static String expandVariables(String text, Map<String, ?> variables)
    {
        if (text == null || variables == null)
            return text;

        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find())
        {
            Object value = variables.get(matcher.group(1));
            String replacement = value == null ? matcher.group() : value.toString();
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Replaces every occurrence of the target, literally.
     */
    public static String replace(String text, String target, String replacement)
    {
        if (text == null)
            return null;

        return text.replace(target, replacement);
    }

    public static boolean isNotBlank(String text)
    {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Returns "" for null, else the text.
     */
    public static String emptyIfNull(String text)
    {
        return text == null ? "" : text;
    }

    /**
     * Tells whether every given string is null or empty.
     */
    public static boolean areAllStringsEmptyOrNull(String... texts)
    {
        for (String text : texts)
        {
            if (text != null && !text.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Compares two strings, null first.
     */
    public static int compare(String first, String second)
    {
        if (first == null)
            return second == null ? 0 : -1;
        if (second == null)
            return 1;

        return first.compareTo(second);
    }

    /**
     * Counts the occurrences of the character in the text (none in null).
     */
    public static int count(String text, char character)
    {
        int count = 0;
        for (int i = 0; text != null && i < text.length(); i++)
        {
            if (text.charAt(i) == character)
                count++;
        }
        return count;
    }

    /**
     * Tells whether the text is not empty and holds only ASCII letters and digits.
     */
    public static boolean isAlphaNumbericString(String text)
    {
        return text != null && text.matches("[A-Za-z0-9]+");
    }

    /**
     * Returns the text with the regular expression metacharacters escaped.
     */
    public static String regexpEscape(String text)
    {
        return text.replaceAll("[\\\\\\[\\](){}.*+?^$|-]", "\\\\$0");
    }

    /**
     * URL-encodes the text in UTF-8.
     */
    public static String encode(String text)
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Returns the bytes in upper-case hexadecimal, two digits a byte (as ReportPathAssembler names the
     * report folders that ReportCreationContext makes with it).
     */
    public static String toHexString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            builder.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);

        return builder.toString();
    }

    /**
     * Returns the bytes that the hexadecimal text gives, two digits a byte.
     */
    public static byte[] toHexBytes(String hex)
    {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("A hexadecimal string must have an even length.");

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);

        return bytes;
    }

    /**
     * Returns a random string of the given count of hexadecimal digits.
     */
    public static String randomHexaString(int length)
    {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(HEX_DIGITS[RANDOM.nextInt(16)]);

        return builder.toString();
    }

    /**
     * Returns a random password of printable ASCII letters, digits and symbols.
     */
    public static String randomASCIIPassword()
    {
        StringBuilder builder = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++)
            builder.append((char)('!' + RANDOM.nextInt('~' - '!' + 1)));

        return builder.toString();
    }

    /**
     * Returns the part of the path after its first element of the given name, with that element
     * itself when asked; the whole path when no element has the name.
     */
    public static String getRelativeSubPath(String path, String name, boolean includeName)
    {
        String[] parts = path.split(Pattern.quote(File.separator));
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].equals(name))
            {
                StringBuilder builder = new StringBuilder();
                for (int j = includeName ? i : i + 1; j < parts.length; j++)
                {
                    if (builder.length() > 0)
                        builder.append(File.separator);
                    builder.append(parts[j]);
                }
                return builder.toString();
            }
        }
        return path;
    }

    /**
     * Lays the rows out as a text table: the first row is the header, each column as wide as its
     * widest cell, the header underlined.
     */
    public static String formatAsTable(List<String[]> rows)
    {
        int columns = 0;
        for (String[] row : rows)
            columns = Math.max(columns, row.length);

        int[] widths = new int[columns];
        for (String[] row : rows)
        {
            for (int i = 0; i < row.length; i++)
                widths[i] = Math.max(widths[i], String.valueOf(row[i]).length());
        }

        StringBuilder builder = new StringBuilder();
        for (int r = 0; r < rows.size(); r++)
        {
            String[] row = rows.get(r);
            for (int i = 0; i < columns; i++)
            {
                String cell = i < row.length ? String.valueOf(row[i]) : "";
                builder.append(String.format("%-" + Math.max(1, widths[i]) + "s", cell));
                builder.append(i < columns - 1 ? " | " : "");
            }
            builder.append('\n');
            if (r == 0)
            {
                for (int i = 0; i < columns; i++)
                {
                    for (int k = 0; k < Math.max(1, widths[i]); k++)
                        builder.append('-');
                    builder.append(i < columns - 1 ? "-+-" : "");
                }
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    private StringUtils()
    {
    }
}
