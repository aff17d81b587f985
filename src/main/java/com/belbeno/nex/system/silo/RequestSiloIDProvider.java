package com.belbeno.nex.system.silo;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Provides the silo of the user of the current request.
 */
public class RequestSiloIDProvider implements ISiloIDProvider
{
	@Override
	public SiloID getID()
	{
		return SecurityContextHolderFacade.getSiloID();
	}
}
