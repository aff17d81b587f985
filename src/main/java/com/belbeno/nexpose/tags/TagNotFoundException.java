/*
 * Checked exception for a tag that could not be found; both constructors put the numeric ID in the
 * message and keep it as a TagID for getTagID.
 */
package com.belbeno.nexpose.tags;

import com.belbeno.nex.nsc.tag.TagID;

public class TagNotFoundException extends Exception {
	private TagID m_tagID;

	public TagNotFoundException(int id) {
		super(String.format("The tag - %d, not found", id));
		m_tagID = new TagID(id);
	}

	public TagNotFoundException(TagID id) {
		super(String.format("The tag - %d, not found", id.getID()));
		m_tagID = id;
	}

	public TagID getTagID() { return m_tagID; }
}
