package com.belbeno.nex.domain.tag;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.Date;

/**
 * A stored tag, with its ID.
 */
public class IdentifiableTag extends Tag implements IIdentifiable<TagID>
{
	private final TagID m_id;

	public IdentifiableTag(TagID id, String name, String type, String value, String source, UserID creatorUserID, Date creationDate)
	{
		super(name, type, value, source, creatorUserID, creationDate);
		m_id = id;
	}

	public IdentifiableTag(TagID id, Tag tag)
	{
		super(tag);
		m_id = id;
	}

	@Override
	public TagID getID()
	{
		return m_id;
	}

	public TagID getTagID()
	{
		return m_id;
	}
}
