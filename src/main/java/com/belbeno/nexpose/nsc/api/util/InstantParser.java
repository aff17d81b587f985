package com.belbeno.nexpose.nsc.api.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * Reads the instants that the API takes as ISO-8601 date-times, such as "2018-05-01T12:00:00Z"
 * or "2018-05-01T14:00:00+02:00". A date-time without offset is read as UTC.
 */
public final class InstantParser
{
    private InstantParser()
    {
    }

    /**
     * @param text the date-time.
     * @return the instant.
     * @throws java.time.format.DateTimeParseException if the text is not an ISO-8601 date-time.
     */
    public static Instant parse(String text)
    {
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, ZonedDateTime::from, LocalDateTime::from);
        if (parsed instanceof ZonedDateTime)
        {
            return ((ZonedDateTime) parsed).toInstant();
        }
        return ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
    }
}
