package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.SiloID;

/**
 * Runs when a silo is deleted.
 */
public interface ISiloPostDeleteHook
{
	void siloDelete(SiloID siloID);
}
