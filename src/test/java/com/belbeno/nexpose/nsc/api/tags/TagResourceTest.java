package com.belbeno.nexpose.nsc.api.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.domain.tag.Tag;

import org.junit.jupiter.api.Test;

/**
 * A tag posted to the experimental API, as the tag service takes it.
 */
class TagResourceTest
{
	/**
	 * The type is kept in upper case, as the service and the resource that shows the tag compare it.
	 */
	@Test
	void assemblesAPostedTag()
	{
		Tag tag = new TagResource().setName("web servers").setType("custom").setColor("blue").validate().assemble();
		assertEquals(Tag.CUSTOM, tag.getType());
		assertEquals(TagColorCodeResource.BLUE.getColorCode(), tag.getColor());
	}
}
