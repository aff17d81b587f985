package com.belbeno.nexpose.scan.pool.gson.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A GSON TypeAdapter class responsible for handling the dynamic types of
 * InetAddress objects.
 *
 */
public class InetAddressTypeAdapter
    implements
    JsonDeserializer<InetAddress>,
    JsonSerializer<InetAddress> {

    //
    //
    // JsonDeserializer Interface

    @Override
    public InetAddress deserialize(JsonElement element,
                                   Type type,
                                   JsonDeserializationContext context)
        throws JsonParseException {
        // Handle an exception that may occur when resolving the address.
        try {
            // Get the json as a string
            String addressString = element.getAsString();

            // Split the hostname from the address string
            String[] parts = addressString.split("/");
            String hostName = parts[0];

            // Get the inet address
            InetAddress inetAddres = InetAddress.getByName(parts[1]);

            // Build the inet address
            if (hostName.isEmpty()) {
                // No host name was written, so the address from the literal is returned as is.
                return inetAddres;
            } else {
                // This attaches the written host name to the parsed bytes without a name lookup.
                return InetAddress.getByAddress(hostName, inetAddres.getAddress());
            }
        } catch (UnknownHostException e) {
            // A resolution failure surfaces as a parse failure with the same message.
            throw new JsonParseException(e.getMessage());
        }
    }

    //
    //
    // JsonSerializer Interface

    @Override
    public JsonElement serialize(InetAddress addressX,
                                 Type type,
                                 JsonSerializationContext context) {
        return new JsonPrimitive(addressX.toString());
    }
}
