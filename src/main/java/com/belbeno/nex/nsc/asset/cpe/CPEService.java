package com.belbeno.nex.nsc.asset.cpe;

import com.belbeno.nex.nsc.asset.software.SoftwareID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

/**
 * Looks up the CPE names of stored software.
 */
public class CPEService extends DatabaseRepository<CPEService>
{
	@Override
	protected CPEService self()
	{
		return this;
	}

	/**
	 * @return The CPE name of the software, or {@code null} when it has none.
	 */
	public String getCPEName(SoftwareID softwareID)
	{
		List<String> names = m_queryExecutor.queryForList(getSQL("q_getSoftwareCPEName"),
			Parameters.params().set("softwareID", softwareID.getID()), String.class);
		return names.isEmpty() ? null : names.get(0);
	}
}
