package com.belbeno.nexpose.nsc.json.mappers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.identity.json.JacksonIdentityModelModule;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.json.i18n.JacksonLocaleModule;
import com.belbeno.nexpose.nsc.json.report.JacksonReportConfigModule;
import com.belbeno.nexpose.nsc.json.report.JacksonReportSummaryModule;
import com.belbeno.nexpose.nsc.json.schedule.JacksonRepeaterModule;
import com.belbeno.nexpose.nsc.json.site.JacksonHTMLFormModule;
import com.belbeno.nexpose.nsc.json.site.JacksonSiteModule;
import com.belbeno.nexpose.oem.LicenseRequestContact;
import com.belbeno.nexpose.oem.OEMConfig;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Factory for creating object mappers for core modules json marshalling requirements.
 */
public class ObjectMapperFactory
{
    private IVirtualHost m_virtualHost;
    private Certificate m_certificate;

    /**
     * Both arguments are checked for null up front. Every newInstance call hands them to the
     * report modules.
     */
    public ObjectMapperFactory(IVirtualHost virtualHost, Certificate certificate)
    {
        m_virtualHost = (IVirtualHost) Contracts.nonNullValue(virtualHost, "virtual host");
        m_certificate = (Certificate) Contracts.nonNullValue(certificate, "certificate");
    }

    //
    // Methods
    //

    @SuppressWarnings("deprecation")
    public ObjectMapper newInstance()
    {
        // Each call builds a new mapper with new module instances. Only the certificate and
        // virtual host are shared.
        ObjectMapper objectMapper = new ObjectMapper();

        // configure any application-level serialization features
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // With this off, properties without a @JsonView are dropped whenever a view is active.
        objectMapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        // Always include all properties, null or not
        objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);

        // register jackson module for the identity model classes
        objectMapper.registerModule(new JacksonIdentityModelModule());

        // register jackson module for java.util.Locale
        objectMapper.registerModule(new JacksonLocaleModule());

        // register jackson modules for core model types
        objectMapper.registerModule(new JacksonHTMLFormModule());
        objectMapper.registerModule(new JacksonRepeaterModule());
        objectMapper.registerModule(new JacksonSiteModule());
        objectMapper.registerModule(new JacksonReportConfigModule(m_certificate));
        objectMapper.registerModule(new JacksonReportSummaryModule(m_virtualHost));

        // various mixins for core types
        objectMapper.addMixIn(OEMConfig.class, OEMConfigMixin.class);
        objectMapper.registerModule(new SimpleModule("TagModule").addDeserializer(Tag.class, new TagDeserializer()));

        objectMapper.getFactory().setCharacterEscapes(new HTMLCharacterEscapes());

        return objectMapper;
    }

    /**
     * Hides these two getters from OEMConfig output without changing OEMConfig itself.
     */
    private static abstract class OEMConfigMixin
    {
        @JsonIgnore
        public abstract LicenseRequestContact getLicenseRequestContact();

        @JsonIgnore
        public abstract ISessionEndpoint getDefaultSMTPRelayServer();
    }

    /**
     * Reads a tag as the tag controller's requests send it: a tag that carries its ID ("tagID" or
     * "id") is a stored tag, another a new one. The other properties that a tag writes are ignored.
     */
    private static class TagDeserializer extends JsonDeserializer<Tag>
    {
        @Override
        public Tag deserialize(JsonParser parser, DeserializationContext context) throws IOException
        {
            JsonNode node = parser.getCodec().readTree(parser);
            JsonNode creator = node.path("creatorUserID");
            JsonNode created = node.path("creationDate");
            Tag tag = new Tag(text(node, "name"), text(node, "type"), text(node, "value"), text(node, "source"),
                    creator.isNumber() ? new UserID(creator.asInt()) : null, created.isNumber() ? new Date(created.asLong()) : null);
            tag.setColor(text(node, "color"));
            JsonNode id = node.hasNonNull("tagID") ? node.get("tagID") : node.path("id");
            return id.isNumber() ? new IdentifiableTag(new TagID(id.asInt()), tag) : tag;
        }

        private static String text(JsonNode node, String name)
        {
            return node.hasNonNull(name) ? node.get(name).asText() : null;
        }
    }

    /**
     * Keeps standard JSON escaping and additionally escapes <, > and &.
     */
    private static class HTMLCharacterEscapes extends CharacterEscapes
    {
        private final int[] m_asciiEscapes;

        public HTMLCharacterEscapes()
        {
            // start with standard set of JSON escapes
            int[] asciiEscapes = CharacterEscapes.standardAsciiEscapesForJSON();
            // ... and add HTML-escaping for <, > and &
            asciiEscapes['<'] = CharacterEscapes.ESCAPE_STANDARD;
            // Indexing by char works because these characters are ASCII and fall within the table.
            asciiEscapes['>'] = CharacterEscapes.ESCAPE_STANDARD;
            asciiEscapes['&'] = CharacterEscapes.ESCAPE_STANDARD;

            // remember to save results
            m_asciiEscapes = asciiEscapes;
        }

        // return the mappings computed in the constructor
        @Override
        public int[] getEscapeCodesForAscii() {
            // The same array is returned on every call, so it must not be changed after
            // construction.
            return m_asciiEscapes;
        }

        // no custom escape sequences
        @Override
        public SerializableString getEscapeSequence(int ch) {
            // No entry uses ESCAPE_CUSTOM. Only the ASCII table above changes the output.
            return null;
        }
    }
}
