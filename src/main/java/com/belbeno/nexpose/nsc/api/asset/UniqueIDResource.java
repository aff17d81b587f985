/*
 * Wraps a UniqueID for the API in two directions. When serializing, the getters read source and
 * value from the wrapped object. When deserializing, the no-argument constructor and the setters
 * fill private fields, and assemble then builds a fresh UniqueID from those fields. The two paths
 * share no state, so calling a setter does not change what the getters return.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

/**
 * @see UniqueID
 */
public class UniqueIDResource extends APIComposedResource<UniqueID> implements IAssembler<UniqueID>, IValidatable<UniqueIDResource>
{
    public UniqueIDResource()
    {
        // needed for deserialization
    }

    public UniqueIDResource(UniqueID id)
    {
        super(id);
    }

    @JsonProperty("id")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getID()
    {
        return m_object.getValue();
    }

    public UniqueIDResource setID(String id)
    {
        m_id = id;
        return this;
    }

    @JsonProperty("source")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getSource()
    {
        return m_object.getSource();
    }

    public UniqueIDResource setSource(String source)
    {
        m_source = source;
        return this;
    }

    @Override
    public UniqueID assemble()
    {
        // Source is passed first and id second; validation only requires the id, so the source may
        // still be null here.
        return new UniqueID(m_source, m_id);
    }

    @Override
    public Validation<UniqueIDResource> validation()
    {
        return new Validation<UniqueIDResource>(this)
            .property("id").value(m_id).isNotNull().withDefaultMessage();
    }

    private String m_source;
    private String m_id;
}
