package com.belbeno.eso.api;

/**
 * Identifies a silo to the services of the service provider interface.
 */
public interface ISiloID
{
   String getSiloIDStr();
}
