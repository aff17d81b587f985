package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Provides the silo of the user of the current request; outside of a request, that of the silo task
 * that runs on the thread (such as a report's generation).
 */
public class RequestSiloIDProvider implements ISiloIDProvider
{
	@Override
	public SiloID getID()
	{
		SiloID siloID = SecurityContextHolderFacade.getSiloID();
		return siloID != null ? siloID : SiloTask.getCurrentSiloID();
	}
}
