package com.belbeno.spring.mvc.csv;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.hateoas.Resources;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonValue;

/**
 * Writes resources as CSV: one row an item, with a header row of the columns that the item
 * type's schema gives. The properties of the ignored types (such as links) are left out.
 */
public class MappingJackson2CSVHttpMessageConverter extends AbstractJackson2HttpMessageConverter {

    private final List<Class<?>> m_ignoredTypes;

    public MappingJackson2CSVHttpMessageConverter(CsvMapper mapper, Class<?>... ignoredTypes) {
        super(mapper, new MediaType("text", "csv"));
        m_ignoredTypes = Arrays.asList(ignoredTypes);
        for (Class<?> ignored : ignoredTypes) {
            mapper.configOverride(ignored).setIsIgnoredType(true);
        }
        // A list of an ignored type, such as a resource's links, is left out too.
        mapper.registerModule(new SimpleModule().setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription description, List<BeanPropertyWriter> properties) {
                properties.removeIf(property -> property.getType().getContentType() != null
                    && m_ignoredTypes.contains(property.getType().getContentType().getRawClass()));
                return properties;
            }
        }));
    }

    @Override
    protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException {
        if (object instanceof MappingJacksonValue) {
            object = ((MappingJacksonValue) object).getValue();
        }
        Collection<?> rows = object instanceof Resources ? ((Resources<?>) object).getContent()
            : object instanceof Collection ? (Collection<?>) object : java.util.Collections.singletonList(object);
        List<Object> items = new ArrayList<>(rows);
        CsvMapper mapper = (CsvMapper) getObjectMapper();
        if (items.isEmpty()) {
            outputMessage.getBody().flush();
            return;
        }
        Class<?> itemType = items.get(0).getClass();
        if (m_ignoredTypes.contains(itemType)) {
            throw new HttpMessageNotWritableException("Cannot write " + itemType.getName() + " as CSV.");
        }
        CsvSchema schema = mapper.schemaFor(itemType).withHeader();
        ObjectWriter writer = mapper.writer(schema);
        try (com.fasterxml.jackson.databind.SequenceWriter sequence = writer.without(JsonGenerator.Feature.AUTO_CLOSE_TARGET).writeValues(outputMessage.getBody())) {
            for (Object item : items) {
                sequence.write(item);
            }
        }
    }

    @Override
    public boolean canRead(Type type, Class<?> contextClass, MediaType mediaType) {
        return false;
    }

    @Override
    protected boolean canRead(MediaType mediaType) {
        return false;
    }

    @Override
    public boolean canWrite(Class<?> clazz, MediaType mediaType) {
        return canWrite(mediaType) && !m_ignoredTypes.contains(clazz);
    }
}
