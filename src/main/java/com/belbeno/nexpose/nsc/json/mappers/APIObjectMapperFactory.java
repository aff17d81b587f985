/*
 * Builds the ObjectMapper for the versioned REST API on top of the mapper that the REST base
 * factory creates. It then adds a problem handler, the asset model module, injectable values when
 * given, and non-null output, with every auto-detection switch turned off. Each newInstance call
 * returns a fresh mapper configured the same way.
 */
package com.belbeno.nexpose.nsc.json.mappers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.json.asset.JacksonAssetModelModule;
import com.belbeno.spring.hateoas.version.SupportedVersionProcessor;
import com.belbeno.spring.mvc.json.IgnoringDeserializationProblemHandler;
import com.belbeno.spring.mvc.request.IServerHttpRequestProvider;
import com.belbeno.spring.rest.json.JacksonRESTIntrospector;
import com.belbeno.spring.rest.json.RESTObjectMapperFactory;

import org.springframework.context.MessageSource;

public class APIObjectMapperFactory extends RESTObjectMapperFactory<APIVersion, ObjectMapper>
{
    /**
     * May be null; it is fixed at construction and shared by every mapper this factory builds.
     */
    private InjectableValues m_injectableValues;

    public APIObjectMapperFactory(MessageSource messageSource, IServerHttpRequestProvider requestProvider,
                                  SupportedVersionProcessor<APIVersion> versionProcessor,
                                  JacksonRESTIntrospector introspector, InjectableValues injectableValues)
    {
        // ObjectMapper::new is the supplier handed to the base factory; the other collaborators go
        // there unchanged.
        super(ObjectMapper::new, messageSource, requestProvider, versionProcessor, introspector);

        m_injectableValues = injectableValues;
    }

    @Override
    public ObjectMapper newInstance()
    {
        // The base mapper comes first so the settings below are applied over, not under, whatever
        // the base factory configured.
        ObjectMapper objectMapper = super.newInstance();

        // add a handler to ignore fields we do not expect in objects
        objectMapper.addHandler(new IgnoringDeserializationProblemHandler());

        // register jackson module for the asset model classes
        objectMapper.registerModule(new JacksonAssetModelModule());

        // disable all auto detection for this mapper
        objectMapper.disable(MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS,
                MapperFeature.AUTO_DETECT_SETTERS);

        // Skipped when null, leaving whatever injectable values the base mapper already had.
        if (m_injectableValues != null)
        {
            objectMapper.setInjectableValues(m_injectableValues);
        }

        // Only include non-null properties in the serialized JSON.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // With auto-detection off, the returned mapper maps only explicitly annotated members.
        return objectMapper;
    }
}
