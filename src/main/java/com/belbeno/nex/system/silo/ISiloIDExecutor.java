package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.SiloID;

/**
 * Work that runs in each silo, in the silo's context, and is given the silo's ID.
 */
@FunctionalInterface
public interface ISiloIDExecutor
{
	void execute(SiloID siloID) throws Exception;
}
