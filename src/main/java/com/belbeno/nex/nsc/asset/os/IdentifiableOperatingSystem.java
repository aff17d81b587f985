package com.belbeno.nex.nsc.asset.os;

import com.belbeno.model.asset.OperatingSystem;

/**
 * A stored operating system fingerprint, with its ID and its CPE name.
 */
public class IdentifiableOperatingSystem extends OperatingSystem
{
	private static final long serialVersionUID = 1L;

	private final OperatingSystemID m_id;
	private final String m_cpe;

	/**
	 * @param cpe The CPE name of the operating system, or {@code null}.
	 */
	public IdentifiableOperatingSystem(OperatingSystemID id, OperatingSystem operatingSystem, String cpe)
	{
		super(operatingSystem.getVendor(), operatingSystem.getFamily(), operatingSystem.getProduct(), operatingSystem.getVersion(),
				operatingSystem.getArchitecture(), operatingSystem.getType());
		m_id = id;
		m_cpe = cpe;
	}

	public OperatingSystemID getID()
	{
		return m_id;
	}

	public String getCPE()
	{
		return m_cpe;
	}
}
