/*
 * Serializes a tag for the API as its ID and name, both in summary and details views from version
 * 3 on, while the base class builds links from the builders passed in.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

/**
 * Exposes a tag as its name, plus the identifier and links handled by the base class.
 */
public class TagNameResource extends APIIdentifiableResource<IdentifiableTag, TagID>
{
    /**
     * Both builders are only handed on to the base class; nothing here uses them.
     */
    public TagNameResource(IdentifiableTag tag, ISelfLinkBuilder<IdentifiableTag> selfLinkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(tag, selfLinkBuilder, linkBuilderFactory);
    }

    /**
     * Overriding the base accessor lets the identifier carry these JSON and version annotations.
     */
    @Override
    @JsonProperty("id")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public TagID getID()
    {
        // The TagID object itself is returned, so its JSON form follows TagID's own serialization.
        return m_object.getID();
    }

    @JsonProperty("name")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getName()
    {
        // The name is read straight from the wrapped tag.
        return m_object.getName();
    }
}
