/*
 * Stores an IVersion as a single JSON string, its version string. It reads that string back by
 * building a Version, so every deserialized IVersion is a Version.
 */
package com.belbeno.nexpose.scan.pool.gson.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;

import java.lang.reflect.Type;

/**
 * A GSON TypeAdapter class responsible for handling the dynamic types of
 * IVersion objects.
 *
 */
public class IVersionTypeAdapter implements
    JsonDeserializer<IVersion>,
    JsonSerializer<IVersion> {

    //
    //
    // JsonDeserializer Interface


    @Override
    public IVersion deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        // getAsString also accepts a JSON number, so 5 reads as "5"; a JSON object element throws
        // instead.
        return new Version(element.getAsString());
    }

    //
    //
    // JsonSerializer Interface

    @Override
    public JsonElement serialize(IVersion version, Type type, JsonSerializationContext context) {
        // This string is what the deserializer above passes to the Version constructor.
        return new JsonPrimitive(version.getVersionString());
    }
}
