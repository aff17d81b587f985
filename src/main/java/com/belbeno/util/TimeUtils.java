package com.belbeno.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.context.MessageSource;

/**
 * Time and time zone helpers.
 */
public final class TimeUtils
{
    /** Greenwich Mean Time. */
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    public static final int SECONDS_IN_HOUR = 3600;

    public static final long MS_IN_DAY = 24L * 60 * 60 * 1000;

    /**
     * Returns the seconds as hours, minutes and seconds: "h:mm:ss".
     */
    public static String hms(long seconds)
    {
        long hours = seconds / SECONDS_IN_HOUR;
        long minutes = (seconds % SECONDS_IN_HOUR) / 60;
        return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
    }

    /**
     * Returns the seconds as hours, minutes and seconds; padded gives at least two digits of
     * hours: "hh:mm:ss".
     */
    public static String hms(long seconds, boolean padded)
    {
        if (!padded)
            return hms(seconds);

        long hours = seconds / SECONDS_IN_HOUR;
        long minutes = (seconds % SECONDS_IN_HOUR) / 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds % 60);
    }

    /**
     * Returns the time from start to end (milliseconds) as hours, minutes and seconds.
     */
    public static String elapsedTime(long startMillis, long endMillis)
    {
        return hms(TimeUnit.MILLISECONDS.toSeconds(endMillis - startMillis));
    }

    /**
     * Returns the time between the calendars in its largest units, such as "2 hours 5 minutes"
     * or "40 seconds": the largest unit that is not zero and the next one.
     */
    public static String formatSignificantDifference(Calendar start, Calendar end)
    {
        long seconds = Math.max(0, (end.getTimeInMillis() - start.getTimeInMillis()) / 1000);
        long[] values = {seconds / 86400, (seconds % 86400) / SECONDS_IN_HOUR, (seconds % SECONDS_IN_HOUR) / 60, seconds % 60};
        String[] units = {"day", "hour", "minute", "second"};
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != 0 || i == values.length - 1)
            {
                String text = plural(values[i], units[i]);
                if (i < values.length - 1 && values[i + 1] != 0)
                    text += " " + plural(values[i + 1], units[i + 1]);
                return text;
            }
        }
        return plural(0, "second");
    }

    private static String plural(long count, String unit)
    {
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * Returns the whole days from the first calendar to the second (negative when the second is
     * earlier).
     */
    public static long getElapsedDays(Calendar from, Calendar to)
    {
        return (to.getTimeInMillis() - from.getTimeInMillis()) / MS_IN_DAY;
    }

    /**
     * Returns how long ago the time (milliseconds since the epoch) was, in words of the locale,
     * such as "3 days ago". The messages "time.relative.{seconds,minutes,hours,days}" of the
     * source are used when present; the argument {0} is the count.
     */
    public static String relativeTime(long millis, Locale locale, MessageSource messageSource)
    {
        long seconds = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        String unit;
        long count;
        if (seconds < 60)
        {
            unit = "seconds";
            count = seconds;
        }
        else if (seconds < SECONDS_IN_HOUR)
        {
            unit = "minutes";
            count = seconds / 60;
        }
        else if (seconds < 86400)
        {
            unit = "hours";
            count = seconds / SECONDS_IN_HOUR;
        }
        else
        {
            unit = "days";
            count = seconds / 86400;
        }
        return messageSource.getMessage("time.relative." + unit, new Object[]{count}, count + " " + unit + " ago", locale);
    }

    /**
     * Returns a time zone for the offset that a browser gives: minutes behind UTC, so that -60
     * is UTC+1.
     */
    public static TimeZone getTimeZone(int offsetMinutes)
    {
        int rawOffset = -offsetMinutes * 60 * 1000;
        String[] ids = TimeZone.getAvailableIDs(rawOffset);
        String id = ids.length > 0 ? ids[0] : "GMT" + (rawOffset >= 0 ? "+" : "-") + Math.abs(offsetMinutes) / 60;
        return new SimpleTimeZone(rawOffset, id);
    }

    /**
     * Tells whether the ID names a time zone that Java knows.
     */
    public static boolean isValidTimeZoneID(String id)
    {
        return id != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(id);
    }

    /**
     * Returns the date moved so that, read in this machine's time zone, it shows the wall-clock
     * time that the given time zone has at that date.
     */
    public static Date getTimeZoneDate(Date date, TimeZone timeZone)
    {
        long time = date.getTime();
        long shift = timeZone.getOffset(time) - TimeZone.getDefault().getOffset(time);
        return new Date(time + shift);
    }

    /**
     * Returns a new ISO 8601 extended format, such as "2024-05-01T13:45:10.123Z", in GMT.
     */
    public static DateFormat getISO8601ExtendedFormatter()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(GMT);
        return format;
    }

    /**
     * Returns the current time as an XML calendar in the time zone.
     */
    public static XMLGregorianCalendar getXMLGregorianCalendar(TimeZone timeZone)
    {
        try
        {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar(timeZone));
        }
        catch (DatatypeConfigurationException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    private TimeUtils()
    {
    }
}
