/*
 * Builds a pretty-printed ObjectMapper for core model types that writes every property, nulls
 * included, and registers the identity, Locale and core model modules. The virtual host and
 * certificate taken at construction go to the report summary and report config modules. Each
 * newInstance call also adds a mixin hiding two OEMConfig getters, plus character escapes that
 * also encode <, > and &.
 */
package com.belbeno.nexpose.nsc.json.mappers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.identity.json.JacksonIdentityModelModule;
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

import java.security.cert.Certificate;

/**
 * Factory for creating object mappers for core modules json marshalling requirements.
 */
public class ObjectMapperFactory
{
    private IVirtualHost m_virtualHost;
    private Certificate m_certificate;

    public ObjectMapperFactory(IVirtualHost virtualHost, Certificate certificate)
    {
        // Each argument goes through Contracts.nonNullValue with a label and is cast back to its
        // type, because that call's result is typed as a plain Object.
        m_virtualHost = (IVirtualHost) Contracts.nonNullValue(virtualHost, "virtual host");
        m_certificate = (Certificate) Contracts.nonNullValue(certificate, "certificate");
    }

    //
    // Methods
    //

    @SuppressWarnings("deprecation")
    public ObjectMapper newInstance()
    {
        // A bare ObjectMapper is created on each call, so settings made below never leak between
        // instances.
        ObjectMapper objectMapper = new ObjectMapper();

        // configure any application-level serialization features
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // When writing under a JSON view, properties with no view annotation are left out instead
        // of being included by default.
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
        // These two modules depend on the values captured at construction; the rest take no
        // arguments.
        objectMapper.registerModule(new JacksonReportSummaryModule(m_virtualHost));

        // various mixins for core types
        objectMapper.addMixIn(OEMConfig.class, OEMConfigMixin.class);

        objectMapper.getFactory().setCharacterEscapes(new HTMLCharacterEscapes());

        return objectMapper;
    }

    private static abstract class OEMConfigMixin
    {
        @JsonIgnore
        public abstract LicenseRequestContact getLicenseRequestContact();

        @JsonIgnore
        public abstract ISessionEndpoint getDefaultSMTPRelayServer();
    }

    private static class HTMLCharacterEscapes extends CharacterEscapes
    {
        /**
         * Holds an escape code for each ASCII character, indexed by code point: 0 means the
         * character is written as is, and ESCAPE_STANDARD means a backslash escape.
         */
        private final int[] m_asciiEscapes;

        public HTMLCharacterEscapes()
        {
            // start with standard set of JSON escapes
            int[] asciiEscapes = CharacterEscapes.standardAsciiEscapesForJSON();
            // ... and add HTML-escaping for <, > and &
            asciiEscapes['<'] = CharacterEscapes.ESCAPE_STANDARD;
            asciiEscapes['>'] = CharacterEscapes.ESCAPE_STANDARD;
            asciiEscapes['&'] = CharacterEscapes.ESCAPE_STANDARD;

            // remember to save results
            m_asciiEscapes = asciiEscapes;
        }

        // return the mappings computed in the constructor
        @Override
        public int[] getEscapeCodesForAscii() {
            return m_asciiEscapes;
        }

        // no custom escape sequences
        @Override
        public SerializableString getEscapeSequence(int ch) {
            // No table entry is ESCAPE_CUSTOM, so this only matters for characters outside ASCII,
            // which a null answer leaves unescaped unless the generator escapes non-ASCII.
            return null;
        }
    }
}
