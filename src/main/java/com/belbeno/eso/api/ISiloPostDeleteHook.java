package com.belbeno.eso.api;

/**
 * Called once a silo has been deleted.
 */
public interface ISiloPostDeleteHook
{
   void siloDelete(ISiloID siloID);
}
