/*
 * Reads an IPAddress from JSON by handing the parser's current text to the IPAddress constructor;
 * the asset model module registers it for the IPAddress type.
 */
package com.belbeno.nexpose.nsc.json.asset;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.belbeno.model.asset.types.IPAddress;

import java.io.IOException;

public class IPAddressDeserializer extends StdDeserializer<IPAddress>
{
    public IPAddressDeserializer()
    {
        super(IPAddress.class);
    }

    @Override
    public IPAddress deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        // Any checking of the text is left to that constructor.
        return new IPAddress(jsonParser.getText());
    }
}
