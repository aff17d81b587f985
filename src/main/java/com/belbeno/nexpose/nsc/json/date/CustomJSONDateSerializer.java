package com.belbeno.nexpose.nsc.json.date;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Writes a date as an ISO basic date-time (yyyyMMdd'T'HHmmss.SSSZ) in the default time zone, the
 * first form that {@link CustomJSONDateDeserializer} reads.
 */
public class CustomJSONDateSerializer extends JsonSerializer<Date>
{
    @Override
    public void serialize(Date date, JsonGenerator generator, SerializerProvider provider) throws IOException
    {
        generator.writeString(ISODateTimeFormat.basicDateTime().print(new DateTime(date)));
    }
}
