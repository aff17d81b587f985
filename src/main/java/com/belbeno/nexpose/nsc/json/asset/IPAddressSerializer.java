/*
 * Writes an IPAddress as a JSON string of its toString text and tells schema visitors the type is
 * a string; the asset deserializer reads it back through the IPAddress constructor.
 */
package com.belbeno.nexpose.nsc.json.asset;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatVisitorWrapper;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.belbeno.model.asset.types.IPAddress;

import java.io.IOException;

public class IPAddressSerializer extends StdSerializer<IPAddress>
{
    public IPAddressSerializer()
    {
        super(IPAddress.class);
    }

    @Override
    public void serialize(IPAddress value, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException
    {
        // A round trip works only if toString gives text that the IPAddress constructor accepts.
        generator.writeString(value.toString());
    }

    @Override
    public void acceptJsonFormatVisitor(JsonFormatVisitorWrapper visitor, JavaType typeHint) throws JsonMappingException
    {
        // This matches what serialize writes, so generated schemas show a plain string.
        visitor.expectStringFormat(typeHint);
    }
}
