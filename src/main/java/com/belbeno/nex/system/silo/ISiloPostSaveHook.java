package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.SiloID;

/**
 * Runs when a silo is saved.
 */
public interface ISiloPostSaveHook
{
	void siloSaved(SiloID siloID);
}
