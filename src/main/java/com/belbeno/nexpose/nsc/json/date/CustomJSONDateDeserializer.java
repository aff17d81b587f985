/*
 * Parses a JSON string into a Date by trying two compact formats in turn and failing with an
 * unchecked exception when neither fits.
 */
package com.belbeno.nexpose.nsc.json.date;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CustomJSONDateDeserializer extends JsonDeserializer<Date>
{
    public CustomJSONDateDeserializer()
    {
        super();
    }

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        // try possible date formats
        DateTimeFormatter localDateTimeFormat = ISODateTimeFormat.basicDateTime();
        String date = parser.getText();

        try
        {
            // Joda's basic date-time form needs a dot before three millisecond digits and a zone,
            // either Z or an offset like +0100.
            return localDateTimeFormat.parseDateTime(date).toDate();
        }
        catch (UnsupportedOperationException | IllegalArgumentException e)
        {
            // fall through
        }

        // The fallback has no dot and no zone: 8 date digits, T, then 9 time digits, 18 characters
        // in all, read in Joda's default zone.
        localDateTimeFormat = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmssSSS");
        try
        {
            return localDateTimeFormat.parseDateTime(date).toDate();
        }
        catch (UnsupportedOperationException | IllegalArgumentException e)
        {
            // fall through
        }

        // This is reached only when both parses have thrown; each parse failure is swallowed.
        throw new RuntimeException("Invalid date format");
    }
}
