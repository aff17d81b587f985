package com.belbeno.eso.api;

import java.util.Collection;

/**
 * The silos of the console, as the service provider interface offers them.
 */
public interface ISPISiloService
{
   Collection<String> getSiloIDs() throws SPIServiceException;

   void addSiloDeleteHook(ISiloPostDeleteHook hook);

   void addSiloCreateHook(ISiloPostSaveHook hook);
}
