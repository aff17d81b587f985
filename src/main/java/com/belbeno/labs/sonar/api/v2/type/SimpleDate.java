package com.belbeno.labs.sonar.api.v2.type;

/**
 * A date of the Sonar data, in milliseconds since the epoch.
 */
public class SimpleDate implements Comparable<SimpleDate>
{
   private final long m_time;

   public SimpleDate(long time)
   {
      m_time = time;
   }

   public long getTime()
   {
      return m_time;
   }

   @Override
   public int compareTo(SimpleDate other)
   {
      return Long.compare(m_time, other.m_time);
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof SimpleDate && m_time == ((SimpleDate) obj).m_time;
   }

   @Override
   public int hashCode()
   {
      return Long.hashCode(m_time);
   }
}
