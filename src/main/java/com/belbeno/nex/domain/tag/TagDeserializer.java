package com.belbeno.nex.domain.tag;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.tag.TagID;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a tag as the tag controller's requests send it: a tag that carries its ID ("tagID" or
 * "id") is a stored tag, another a new one. The other properties that a tag writes are ignored.
 */
public class TagDeserializer extends JsonDeserializer<Tag>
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
