/*
 * Provides a Jackson module that writes each HTMLForm as a JSON object with the keys action,
 * actionURL, encType, fields, method, name and parentPage, in that order. String properties are
 * written directly. actionURL and fields go through the generator's general object writing, so
 * their JSON shape comes from whatever serializers the mapper holds for those types. Debug log
 * lines mark the start and end of each form.
 */
package com.belbeno.nexpose.nsc.json.site;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.http.HTMLForm;

import java.io.IOException;

public class JacksonHTMLFormModule extends SimpleModule {
    public JacksonHTMLFormModule(){
        super("r7-htmlFormModule", Version.unknownVersion());
        // Once this module is registered on a mapper, the nested serializer replaces bean-style
        // serialization for HTMLForm.
        addSerializer(HTMLForm.class, new HTMLFormSerializer());
    }

    private static class HTMLFormSerializer extends JsonSerializer<HTMLForm> {
        @Override
        public void serialize(HTMLForm htmlFrom, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonGenerationException {
            LoggerConstants.DEFAULT_LOGGER.debug("Starting searializing HTML Form object := " + htmlFrom.getName());
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("action", htmlFrom.getAction());
            jsonGenerator.writeObjectField("actionURL", htmlFrom.getActionURL());
            jsonGenerator.writeStringField("encType", htmlFrom.getEncType());
            // Logs a size of 0 when the field collection is null; the next write then emits JSON
            // null for fields.
            LoggerConstants.DEFAULT_LOGGER.debug("HTML Field size is := " + ((htmlFrom.getFields() != null) ? htmlFrom.getFields().size() : 0));
            jsonGenerator.writeObjectField("fields", htmlFrom.getFields());
            jsonGenerator.writeStringField("method", htmlFrom.getMethod());
            jsonGenerator.writeStringField("name", htmlFrom.getName());
            jsonGenerator.writeStringField("parentPage", htmlFrom.getParentPage());
            jsonGenerator.writeEndObject();
            LoggerConstants.DEFAULT_LOGGER.debug("Ending serializing HTML Form object := " + htmlFrom.getName());
            return;
        }
    }


}
