package com.belbeno.service.event;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a source of events.
 */
public class EventSourceID
{
   private final UUID m_id;

   public EventSourceID(UUID id)
   {
      m_id = Objects.requireNonNull(id, "ID");
   }

   public UUID getID()
   {
      return m_id;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof EventSourceID && m_id.equals(((EventSourceID) obj).m_id);
   }

   @Override
   public int hashCode()
   {
      return m_id.hashCode();
   }

   @Override
   public String toString()
   {
      return m_id.toString();
   }
}
