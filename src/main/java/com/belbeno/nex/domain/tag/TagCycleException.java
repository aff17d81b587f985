package com.belbeno.nex.domain.tag;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;

/**
 * Thrown when tagging would make a tag or an asset group depend on itself through search criteria.
 */
public class TagCycleException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String m_tagName;

	/**
	 * @param collectionID The tag or asset group at which the cycle closes.
	 * @param tagName The name of the tag that takes part in the cycle.
	 */
	public TagCycleException(TypeSafeIntegerID collectionID, String tagName, String message)
	{
		super(message);
		m_tagName = tagName;
	}

	/**
	 * @param assetGroupID The asset group through which the cycle runs.
	 */
	public TagCycleException(TypeSafeIntegerID collectionID, String tagName, AssetGroupID assetGroupID, String message)
	{
		super(message);
		m_tagName = tagName;
	}

	public String getTagName()
	{
		return m_tagName;
	}
}
