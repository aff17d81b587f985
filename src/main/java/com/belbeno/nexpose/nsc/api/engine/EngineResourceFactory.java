/*
 * Spring component that builds an EngineResource from an engine and its self-link builder, adding
 * the URL version link builder factory held by its superclass.
 */
package com.belbeno.nexpose.nsc.api.engine;

import com.belbeno.nex.nsc.engine.Engine;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class EngineResourceFactory extends APIIdentifiableResourceFactory<EngineResource, Engine, EngineID>
{
    @Override
    public EngineResource newInstance(Engine object, ISelfLinkBuilder<Engine> linkBuilder)
    {
        return new EngineResource(object, linkBuilder, m_linkBuilderFactory);
    }
}
