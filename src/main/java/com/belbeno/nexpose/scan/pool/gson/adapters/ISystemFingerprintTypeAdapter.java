/*
 * Lets fields declared as ISystemFingerprint be written and read by mapping them onto the concrete
 * SystemFingerprint class. Both directions delegate to the context with SystemFingerprint.class.
 * GsonBuilderHelper registers no adapter for that class, so Gson's reflective default does the
 * field work.
 */
package com.belbeno.nexpose.scan.pool.gson.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.fingerprint.system.SystemFingerprint;

import java.lang.reflect.Type;

/**
 * A GSON TypeAdapter class responsible for handling the dynamic types of
 * ISystemFingerprint objects.
 *
 */
public class ISystemFingerprintTypeAdapter implements
    JsonDeserializer<ISystemFingerprint>,
    JsonSerializer<ISystemFingerprint> {

    //
    //
    // JsonDeserializer Interface

    @Override
    public ISystemFingerprint deserialize(JsonElement element,
                                          Type type,
                                          JsonDeserializationContext context)
        throws JsonParseException {
        // Every ISystemFingerprint is read back as a SystemFingerprint, so the JSON needs no type
        // tag to choose a class.
        ISystemFingerprint systemFingerprint = context.deserialize(
            element,
            SystemFingerprint.class
        );
        return systemFingerprint;
    }

    //
    //
    // JsonSerializer Interface

    @Override
    public JsonElement serialize(ISystemFingerprint systemFingerprint, Type type, JsonSerializationContext context) {
        // Passing the concrete class matters: passing ISystemFingerprint here would select this
        // adapter again and recurse without end.
        return context.serialize(systemFingerprint, SystemFingerprint.class);
    }
}
