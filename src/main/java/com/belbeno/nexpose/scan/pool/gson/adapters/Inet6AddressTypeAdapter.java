package com.belbeno.nexpose.scan.pool.gson.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.Inet6Address;

/**
 * A GSON TypeAdapter class responsible for handling the dynamic types of
 * Inet6Address objects.
 *
 */
public class Inet6AddressTypeAdapter
    implements
    JsonSerializer<Inet6Address> {

    //
    //
    // JsonSerializer Interface

    @Override
    public JsonElement serialize(Inet6Address address,
                                 Type type,
                                 JsonSerializationContext context) {
        // Writes "hostname/literal", with an empty host name when none is known.
        // InetAddressTypeAdapter parses this form.
        return new JsonPrimitive(address.toString());
    }
}
