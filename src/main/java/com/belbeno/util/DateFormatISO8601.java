package com.belbeno.util;

import java.text.SimpleDateFormat;

/**
 * The compact ISO 8601 date and time format of the console, "yyyyMMdd'T'HHmmssSSS", such as
 * "20240501T134510123". Like every date format it is not safe for concurrent use.
 */
public class DateFormatISO8601 extends SimpleDateFormat
{
    private static final long serialVersionUID = 1L;

    public static final String PATTERN = "yyyyMMdd'T'HHmmssSSS";

    public DateFormatISO8601()
    {
        super(PATTERN);
    }
}
