package com.belbeno.nex.nsc.asset.service;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

/**
 * Looks up the names of service types, such as "HTTP" or "SSH".
 */
public class ServiceTypeService extends DatabaseRepository<ServiceTypeService>
{
	@Override
	protected ServiceTypeService self()
	{
		return this;
	}

	/**
	 * @return The name of the service type, or {@code null} when none has the ID.
	 */
	public String getServiceTypeName(ServiceTypeID serviceTypeID)
	{
		List<String> names = m_queryExecutor.queryForList(getSQL("q_getServiceTypeName"),
			Parameters.params().set("serviceTypeID", serviceTypeID.getID()), String.class);
		return names.isEmpty() ? null : names.get(0);
	}
}
