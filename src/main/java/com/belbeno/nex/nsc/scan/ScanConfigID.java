package com.belbeno.nex.nsc.scan;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.repositories.SiloScopeID;

/**
 * The ID of a scan configuration (a site's configuration) in its silo.
 */
public class ScanConfigID extends SiloScopeID<Integer>
{
	public ScanConfigID(SiloID siloID, int configID)
	{
		super(siloID, configID);
	}

	public int getConfigID()
	{
		return getID();
	}
}
