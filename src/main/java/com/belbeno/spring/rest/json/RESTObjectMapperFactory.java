package com.belbeno.spring.rest.json;

import com.belbeno.model.identity.json.JacksonIdentityModelModule;
import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.SupportedVersionProcessor;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.mvc.request.IServerHttpRequestProvider;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.hateoas.Link;

/**
 * Makes the object mappers of REST resources: they read the resources' annotations with the
 * REST introspector, write only the properties that the version of the current request
 * supports, write localized messages in the request's locale, type-safe identifiers as their
 * values, instants and local date-times as their ISO-8601 text, and links as their href and
 * relation.
 *
 * @param <V> the version type
 * @param <M> the object mapper type
 */
public class RESTObjectMapperFactory<V extends IVersion<V>, M extends ObjectMapper> {

    private final Supplier<M> m_mapperSupplier;
    private final MessageSource m_messageSource;
    private final IServerHttpRequestProvider m_requestProvider;
    private final SupportedVersionProcessor<V> m_versionProcessor;
    private final JacksonRESTIntrospector m_introspector;

    public RESTObjectMapperFactory(Supplier<M> mapperSupplier, MessageSource messageSource, IServerHttpRequestProvider requestProvider,
                                   SupportedVersionProcessor<V> versionProcessor, JacksonRESTIntrospector introspector) {
        m_mapperSupplier = mapperSupplier;
        m_messageSource = messageSource;
        m_requestProvider = requestProvider;
        m_versionProcessor = versionProcessor;
        m_introspector = introspector;
    }

    public M newInstance() {
        M mapper = m_mapperSupplier.get();
        mapper.setAnnotationIntrospector(m_introspector);
        SimpleModule module = new SimpleModule("RESTObjectMapperFactory");
        module.addSerializer(LocalizedMessage.class, new JsonSerializer<LocalizedMessage>() {
            @Override
            public void serialize(LocalizedMessage message, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeString(m_messageSource.getMessage(message, LocaleContextHolder.getLocale()));
            }
        });
        module.addSerializer(Instant.class, ToStringSerializer.instance);
        module.addSerializer(LocalDateTime.class, ToStringSerializer.instance);
        module.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription description, List<BeanPropertyWriter> properties) {
                List<BeanPropertyWriter> versioned = new ArrayList<>();
                for (BeanPropertyWriter property : properties) {
                    // an unwrapped property stays as it is, its own properties being versioned
                    versioned.add(property instanceof UnwrappingBeanPropertyWriter ? property : new VersionedPropertyWriter(property));
                }
                return versioned;
            }
        });
        // java.time values are read by the JSR-310 module, and written as ISO text by this module
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(module);
        mapper.registerModule(new JacksonIdentityModelModule());
        mapper.addMixIn(Link.class, LinkMixin.class);
        return mapper;
    }

    /**
     * Describes a link, whose class carries no JSON annotations, to mappers that detect nothing.
     */
    private abstract static class LinkMixin {

        @JsonProperty("href")
        public abstract String getHref();

        @JsonProperty("rel")
        public abstract String getRel();
    }

    /**
     * Writes its property only when the version of the current request supports it.
     */
    private class VersionedPropertyWriter extends BeanPropertyWriter {

        private static final long serialVersionUID = 1L;

        VersionedPropertyWriter(BeanPropertyWriter base) {
            super(base);
        }

        private boolean isSupported() {
            return getMember() == null || m_requestProvider.getRequest() == null || m_versionProcessor.isSupported(getMember().getAnnotated());
        }

        @Override
        public void serializeAsField(Object bean, JsonGenerator generator, SerializerProvider provider) throws Exception {
            if (isSupported()) {
                super.serializeAsField(bean, generator, provider);
            }
        }
    }
}
