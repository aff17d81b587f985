package com.belbeno.lang;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public final class Dates
{
    /**
     * Returns a new date format of the given pattern in the given time zone (the default zone when
     * null).
     */
    public static DateFormat getDateFormat(String pattern, TimeZone timeZone)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (timeZone != null)
            format.setTimeZone(timeZone);

        return format;
    }

    private Dates()
    {
    }
}
