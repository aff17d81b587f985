/*
 * Registers a Jackson module that writes a Locale as a language-tag string and reads it back, with
 * both directions delegated to LocalizationUtils. The serializer and deserializer are private
 * nested classes, so they are reachable only through this module, which the core object mapper
 * factory registers.
 */
package com.belbeno.nexpose.nsc.json.i18n;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.nex.system.localization.LocalizationUtils;

import java.io.IOException;
import java.util.Locale;

public class JacksonLocaleModule extends SimpleModule
{
    public JacksonLocaleModule()
    {
        super("r7-locale-module", Version.unknownVersion());

        // register serializer/deserializer for java.util.Locale type.
        addSerializer(Locale.class, new LocaleSerializer());
        addDeserializer(Locale.class, new LocaleDeserializer());
    }

    private static class LocaleSerializer extends JsonSerializer<Locale>
    {

        @Override
        public void serialize(Locale value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException
        {
            // The tag comes from LocalizationUtils.toLanguageTag, and deserialize turns it back
            // with toLocale, so the two helpers must agree for a round trip.
            jgen.writeString(LocalizationUtils.toLanguageTag(value));
        }

        /**
         * Names Locale as the handled type, which JsonSerializer otherwise leaves null.
         */
        @Override
        public Class<Locale> handledType()
        {
            return Locale.class;
        }
    }

    private static class LocaleDeserializer extends StdDeserializer<Locale>
    {

        public LocaleDeserializer()
        {
            super(Locale.class);
        }

        @Override
        public Locale deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException, JsonProcessingException
        {
            String langTag = null;
            Locale value = null;

            langTag = p.getText();
            // getText gives null when the parser has no current token, so the lookup is skipped
            // and the null check below reports it.
            if (langTag != null)
            {
                value = LocalizationUtils.toLocale(langTag);
            }

            // An unresolvable tag is not mapped to a default: it fails with a RuntimeException
            // naming the tag, or the word null.
            if (value == null)
            {
                throw new RuntimeException("Unable to resolve Locale for language tag: " +
                        (langTag != null ? langTag : "null"));
            }

            return value;
        }
    }
}
