package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Provides the silo of the silo task that runs on the current thread, else that of the user of the
 * current request (as the console's data source does).
 */
public class RequestSiloIDProvider implements ISiloIDProvider
{
	@Override
	public SiloID getID()
	{
		SiloID taskSiloID = SiloTask.getCurrentSiloID();
		return taskSiloID != null ? taskSiloID : SecurityContextHolderFacade.getSiloID();
	}
}
