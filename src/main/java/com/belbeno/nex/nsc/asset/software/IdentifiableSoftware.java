package com.belbeno.nex.nsc.asset.software;

import com.belbeno.model.asset.Software;

/**
 * A stored software fingerprint, with its ID.
 */
public class IdentifiableSoftware extends Software
{
	private static final long serialVersionUID = 1L;

	private final SoftwareID m_id;

	public IdentifiableSoftware(SoftwareID id, Software software)
	{
		super(software.getVendor(), software.getFamily(), software.getProduct(), software.getVersion(), software.getType());
		m_id = id;
	}

	public SoftwareID getID()
	{
		return m_id;
	}
}
