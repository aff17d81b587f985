package com.belbeno.nexpose.nsc.json.date;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;

public class CalendarJSONDateDeserializer extends JsonDeserializer<Date>
{
    @Override
    public Date deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException
    {
         // try possible date formats
        DateTimeFormatter localDateTimeFormat = new DateTimeFormatterBuilder().append(null,
            new DateTimeParser[] { ISODateTimeFormat.dateTimeNoMillis().getParser(), ISODateTimeFormat.dateTime().getParser() }).toFormatter();
        String date = parser.getText();

        try
        {
            // First try the ISO extended form with a zone offset, with or without the fraction of
            // a second that the calendar date serializer writes when there is one.
            return localDateTimeFormat.parseDateTime(date).toDate();
        }
        catch (UnsupportedOperationException | IllegalArgumentException e)
        {
            // fall through
        }

        // Fallback: compact digits with three-digit milliseconds and no offset, parsed in the
        // default time zone.
        localDateTimeFormat = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmssSSS");
        try
        {

            return localDateTimeFormat.parseDateTime(date).toDate();
        }
        catch (UnsupportedOperationException | IllegalArgumentException e)
        {
            // fall through
        }

        // Reached only when both formats reject the text, including when the token has no parsable
        // text.
        throw new RuntimeException("Invalid date format");
    }
}
