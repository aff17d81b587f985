/*
 * Writes a Date as an ISO-8601 date-time with offset, converting its instant into the JVM's
 * default time zone.
 */
package com.belbeno.nexpose.nsc.json.date;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class CalendarJSONDateSerializer extends JsonSerializer<Date>
{
    /**
     * The instant is unchanged; only the printed offset and wall time follow the default zone, and
     * fractions of a second appear only when nonzero.
     */
    @Override
    public void serialize(Date date, JsonGenerator generator, SerializerProvider provider) throws IOException
    {
        // serialize as an ISO_OFFSET_DATE_TIME in the system default zone
        generator.writeString(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())));
    }
}
