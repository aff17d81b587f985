package com.belbeno.eso.api;

/**
 * Called once a silo has been saved.
 */
public interface ISiloPostSaveHook
{
   void siloSaved(ISiloID siloID);
}
