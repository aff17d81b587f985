package com.belbeno.document.export;

import java.io.IOException;

import com.belbeno.document.asset.Endpoint;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * The JSON mapper of the domain documents. Endpoints, which key maps of the documents, are written
 * as map keys of the form "PROTOCOL:port", such as "TCP:443".
 */
public class NexposeDomainObjectMapper extends ObjectMapper
{
    private static final long serialVersionUID = 1L;

    public NexposeDomainObjectMapper()
    {
        SimpleModule module = new SimpleModule("NexposeDomain");
        module.addKeySerializer(Endpoint.class, new JsonSerializer<Endpoint>()
        {
            @Override
            public void serialize(Endpoint endpoint, JsonGenerator generator, SerializerProvider provider) throws IOException
            {
                generator.writeFieldName((endpoint.getProtocol() == null ? "" : endpoint.getProtocol().name()) + ":" + endpoint.getPort());
            }
        });
        module.addKeyDeserializer(Endpoint.class, new KeyDeserializer()
        {
            @Override
            public Object deserializeKey(String key, DeserializationContext context) throws IOException
            {
                int colon = key.lastIndexOf(':');
                if (colon < 0)
                    throw context.weirdKeyException(Endpoint.class, key, "not of the form PROTOCOL:port");

                String protocol = key.substring(0, colon);
                String port = key.substring(colon + 1);
                return new Endpoint()
                    .withProtocol(protocol.isEmpty() ? null : Endpoint.Protocol.fromValue(protocol))
                    .withPort(port.equals("null") ? null : Long.valueOf(port));
            }
        });
        registerModule(module);
    }
}
