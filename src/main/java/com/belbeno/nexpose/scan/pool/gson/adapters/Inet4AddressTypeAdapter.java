package com.belbeno.nexpose.scan.pool.gson.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.Inet4Address;

/**
 * A GSON TypeAdapter class responsible for handling the dynamic types of
 * Inet4Address objects.
 *
 */
public class Inet4AddressTypeAdapter
    implements
    JsonSerializer<Inet4Address> {

    //
    //
    // JsonSerializer Interface

    @Override
    public JsonElement serialize(Inet4Address address,
                                 Type type,
                                 JsonSerializationContext context) {
        return new JsonPrimitive(address.toString());
    }
}
