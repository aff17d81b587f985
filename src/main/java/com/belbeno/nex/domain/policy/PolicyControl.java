package com.belbeno.nex.domain.policy;

import com.belbeno.model.identity.IIdentifiable;

import java.time.Instant;

/**
 * A control that a policy rule implements: a CCE item of a platform, with the date that it was
 * published.
 */
public class PolicyControl implements IIdentifiable<PolicyControlNaturalID>
{
	private final PolicyControlNaturalID m_id;
	private final String m_cceItemID;
	private final String m_platform;
	private final Instant m_publishedDate;

	public PolicyControl(PolicyControlNaturalID id, String cceItemID, String platform, Instant publishedDate)
	{
		m_id = id;
		m_cceItemID = cceItemID;
		m_platform = platform;
		m_publishedDate = publishedDate;
	}

	@Override
	public PolicyControlNaturalID getID()
	{
		return m_id;
	}

	public String getCCEItemID()
	{
		return m_cceItemID;
	}

	public String getPlatform()
	{
		return m_platform;
	}

	public Instant getPublishedDate()
	{
		return m_publishedDate;
	}
}
