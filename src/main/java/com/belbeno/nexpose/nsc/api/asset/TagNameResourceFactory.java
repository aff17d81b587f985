/*
 * Spring component that turns an IdentifiableTag and its self-link builder into a TagNameResource,
 * handing along the link builder factory field it inherits from its base factory.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

/**
 * Creates instances of {@link TagNameResource}.
 */
@Component
public class TagNameResourceFactory extends APIIdentifiableResourceFactory<TagNameResource, IdentifiableTag, TagID>
{
    @Override
    public TagNameResource newInstance(IdentifiableTag tag, ISelfLinkBuilder<IdentifiableTag> linkBuilder)
    {
        return new TagNameResource(tag, linkBuilder, m_linkBuilderFactory);
    }
}
