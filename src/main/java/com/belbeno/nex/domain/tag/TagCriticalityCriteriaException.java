package com.belbeno.nex.domain.tag;

import com.belbeno.nex.nsc.asset.AssetCollectionID;

import java.util.List;

/**
 * Thrown when the criticality criteria of an asset collection conflict with its risk score criteria.
 */
public class TagCriticalityCriteriaException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final AssetCollectionID m_collectionID;
	private final List<?> m_criticalityCriteria;

	public TagCriticalityCriteriaException(String message, AssetCollectionID collectionID, List<?> criticalityCriteria)
	{
		super(message);
		m_collectionID = collectionID;
		m_criticalityCriteria = criticalityCriteria;
	}

	public AssetCollectionID getCollectionID()
	{
		return m_collectionID;
	}

	public List<?> getCriticalityCriteria()
	{
		return m_criticalityCriteria;
	}
}
