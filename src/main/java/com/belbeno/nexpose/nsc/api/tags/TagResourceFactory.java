/*
 * Builds the API resource for a single IdentifiableTag as a Spring component, combining the
 * caller's self-link builder with the link builder factory held by the base factory.
 */
package com.belbeno.nexpose.nsc.api.tags;

import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class TagResourceFactory extends APIIdentifiableResourceFactory<TagResource, IdentifiableTag, TagID>
{
	@Override
	public TagResource newInstance(final IdentifiableTag tag, final ISelfLinkBuilder<IdentifiableTag> linkBuilder)
	{
		return new TagResource(tag, linkBuilder, m_linkBuilderFactory);
	}
}
