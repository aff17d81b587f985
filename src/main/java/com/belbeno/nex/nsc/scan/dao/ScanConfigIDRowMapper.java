package com.belbeno.nex.nsc.scan.dao;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeIntegerIDRowMapper;

/**
 * Maps the config_id column to a ScanConfigID of a silo.
 */
public class ScanConfigIDRowMapper extends TypeSafeIntegerIDRowMapper<ScanConfigID>
{
	private final SiloID m_siloID;

	/**
	 * @param siloID The silo of the scan configurations.
	 */
	public ScanConfigIDRowMapper(SiloID siloID)
	{
		super("config_id");
		m_siloID = siloID;
	}

	@Override
	protected ScanConfigID newInstance(Integer value)
	{
		return new ScanConfigID(m_siloID, value);
	}
}
