package com.belbeno.nex.nsc.asset.os;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks up the stored operating systems of assets.
 */
public class OperatingSystemService
{
	private OperatingSystemRepository m_operatingSystemRepository;

	public void setOperatingSystemRepository(OperatingSystemRepository operatingSystemRepository)
	{
		m_operatingSystemRepository = operatingSystemRepository;
	}

	/**
	 * @return The operating system, or {@code null} when none has the ID or the ID is {@code null} (an asset
	 *         whose operating system is unknown).
	 */
	public IdentifiableOperatingSystem getOperatingSystem(OperatingSystemID id)
	{
		if (id == null)
			return null;
		List<IdentifiableOperatingSystem> operatingSystems = m_operatingSystemRepository.getOperatingSystems(Collections.singleton(id));
		return operatingSystems.isEmpty() ? null : operatingSystems.get(0);
	}

	/**
	 * @return The operating systems with the IDs; unknown IDs are left out.
	 */
	public Set<IdentifiableOperatingSystem> getOperatingSystems(Collection<OperatingSystemID> ids)
	{
		return new HashSet<>(m_operatingSystemRepository.getOperatingSystems(ids));
	}

	/**
	 * @return Each operating system that an asset runs, with the number of assets that run it.
	 */
	public List<OperatingSystemSummary> getOperatingSystemSummaries()
	{
		return m_operatingSystemRepository.getOSDetails();
	}

	/**
	 * @return The same as {@link #getOperatingSystemSummaries()}.
	 */
	public List<OperatingSystemSummary> getOSDetails()
	{
		return getOperatingSystemSummaries();
	}
}
