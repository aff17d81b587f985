package com.belbeno.service.event.api;

import com.belbeno.service.event.Event;

/**
 * Receives the events of a service.
 */
public interface IEventListener
{
   void eventOccured(Event event);
}
