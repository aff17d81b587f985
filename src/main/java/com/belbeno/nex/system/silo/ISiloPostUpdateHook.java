package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.SiloID;

/**
 * Runs when a silo is updated.
 */
public interface ISiloPostUpdateHook
{
	void siloUpdated(SiloID siloID);
}
