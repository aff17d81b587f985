package com.belbeno.nex.nsc.tag;

import com.belbeno.nex.nsc.asset.AssetCollectionID;

/**
 * The ID of a tag.
 */
public class TagID extends AssetCollectionID implements Comparable<TagID>
{
	/** The ID of an item that is not stored yet. */
	public static final TagID NEW_ID = new TagID(-1);

	public TagID(Integer id)
	{
		super(id);
	}

	@Override
	public int compareTo(TagID other)
	{
		return Integer.compare(getID(), other.getID());
	}
}
