package com.belbeno.nex.nsc.asset.os;

import com.belbeno.model.asset.OperatingSystem;

/**
 * A stored operating system with the number of assets that run it.
 */
public class OperatingSystemSummary extends IdentifiableOperatingSystem
{
	private static final long serialVersionUID = 1L;

	private final int m_count;

	public OperatingSystemSummary(OperatingSystemID id, OperatingSystem operatingSystem, String cpe, int count)
	{
		super(id, operatingSystem, cpe);
		m_count = count;
	}

	/**
	 * @return The number of assets that run the operating system.
	 */
	public int getCount()
	{
		return m_count;
	}
}
