package com.belbeno.service.event;

/**
 * An event of a service, wrapping what happened (such as a discovered asset).
 */
public class Event
{
   private final EventSourceID m_sourceID;
   private final Object m_wrappedObject;

   public Event(EventSourceID sourceID, Object wrappedObject)
   {
      m_sourceID = sourceID;
      m_wrappedObject = wrappedObject;
   }

   public EventSourceID getSourceID()
   {
      return m_sourceID;
   }

   public Object getWrappedObject()
   {
      return m_wrappedObject;
   }
}
