package com.belbeno.updater;

/**
 * Learns of the updates that are applied.
 */
public interface IUpdateListener
{
   void updateApplied(UpdateEvent event);
}
