package com.belbeno.multitenant.silo;

/**
 * Provides the ID of the silo that the current work runs in.
 */
public interface ISiloIDProvider
{
   SiloID getID();
}
