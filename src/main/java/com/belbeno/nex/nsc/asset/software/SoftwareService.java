package com.belbeno.nex.nsc.asset.software;

import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;

/**
 * Serves the software inventory.
 */
public class SoftwareService
{
	private SoftwareRepository m_softwareRepository;

	public void setSoftwareRepository(SoftwareRepository softwareRepository)
	{
		m_softwareRepository = softwareRepository;
	}

	/**
	 * @return The page of the software inventory that the criteria ask for.
	 */
	public Page<SoftwareSynopsis> getSoftware(PageCriteria criteria)
	{
		return m_softwareRepository.getSoftware(criteria);
	}
}
