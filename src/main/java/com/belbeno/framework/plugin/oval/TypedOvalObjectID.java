package com.belbeno.framework.plugin.oval;

import java.util.Objects;

/**
 * Identifies a version of an OVAL object within a policy benchmark; its text form is the key under
 * which the object's collected results are cached.
 */
public class TypedOvalObjectID
{
   private final String m_id;
   private final Object m_version;
   private final Object m_benchmarkID;

   public TypedOvalObjectID(String id, Object version, Object benchmarkID)
   {
      m_id = Objects.requireNonNull(id, "OVAL object ID");
      m_version = version;
      m_benchmarkID = benchmarkID;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof TypedOvalObjectID && toString().equals(obj.toString());
   }

   @Override
   public int hashCode()
   {
      return toString().hashCode();
   }

   @Override
   public String toString()
   {
      return m_benchmarkID + "|" + m_id + "|" + m_version;
   }
}
