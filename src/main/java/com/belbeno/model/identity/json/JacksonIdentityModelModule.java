package com.belbeno.model.identity.json;

import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

/**
 * Jackson module that writes a type-safe identifier as the value that it wraps.
 */
public class JacksonIdentityModelModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public JacksonIdentityModelModule() {
        super("JacksonIdentityModelModule");
        addSerializer((Class) TypeSafeID.class, new JsonSerializer<TypeSafeID<?>>() {
            @Override
            public void serialize(TypeSafeID<?> id, JsonGenerator generator, SerializerProvider provider) throws IOException {
                provider.defaultSerializeValue(id.getID(), generator);
            }
        });
    }
}
