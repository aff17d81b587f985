package com.belbeno.multitenant.silo;

import com.belbeno.logging.LogContext;

import java.io.Serializable;

/**
 * Identifies a silo (a tenant of the console) by its string ID. The default silo holds the data of
 * a console that is not multi-tenant.
 */
public class SiloID implements Serializable, Comparable<SiloID>
{
   private static final long serialVersionUID = 1L;

   /** The ID of the default silo. */
   public static final SiloID DEFAULT_SILO_ID = new SiloID("default");

   private final String m_id;

   public SiloID(String id)
   {
      if (id == null)
         throw new IllegalArgumentException("Silo ID cannot be null.");
      m_id = id;
   }

   /**
    * @return a log context that names the given silo.
    */
   public static LogContext siloIDContext(SiloID siloID)
   {
      return LogContext.context("Silo", siloID);
   }

   public String getID()
   {
      return m_id;
   }

   public boolean isDefaultSiloID()
   {
      return DEFAULT_SILO_ID.equals(this);
   }

   public boolean isEmpty()
   {
      return m_id.isEmpty();
   }

   @Override
   public int compareTo(SiloID other)
   {
      return m_id.compareTo(other.m_id);
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof SiloID && m_id.equals(((SiloID) obj).m_id);
   }

   @Override
   public int hashCode()
   {
      return m_id.hashCode();
   }

   @Override
   public String toString()
   {
      return m_id;
   }
}
