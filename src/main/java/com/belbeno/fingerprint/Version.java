package com.belbeno.fingerprint;

/**
 * A version written as numbers or words separated by dots or dashes, such as 6.5.2 or 2.0-beta.
 * Versions compare part by part, numerically where both parts are numbers; a version that has all
 * the parts of another and more comes after it.
 */
public class Version implements IVersion<Version>, Comparable<Version>
{
   private final String m_version;
   private final String[] m_parts;

   public Version(String version)
   {
      if (version == null)
         throw new IllegalArgumentException("The version cannot be null.");
      m_version = version.trim();
      m_parts = m_version.split("[.\\-_]");
   }

   @Override
   public String getVersionString()
   {
      return m_version;
   }

   /**
    * @return the version with its last numeric part increased by one, or null if it has none.
    */
   @Override
   public Version next()
   {
      for (int index = m_parts.length - 1; index >= 0; index--)
      {
         if (!m_parts[index].matches("\\d+"))
            continue;
         StringBuilder next = new StringBuilder();
         for (int part = 0; part < index; part++)
            next.append(m_parts[part]).append('.');
         return new Version(next.append(Long.parseLong(m_parts[index]) + 1).toString());
      }
      return null;
   }

   @Override
   public int compareTo(Version other)
   {
      for (int index = 0; index < Math.min(m_parts.length, other.m_parts.length); index++)
      {
         String mine = m_parts[index];
         String theirs = other.m_parts[index];
         int result = mine.matches("\\d+") && theirs.matches("\\d+") ? Long.compare(Long.parseLong(mine), Long.parseLong(theirs))
            : mine.compareToIgnoreCase(theirs);
         if (result != 0)
            return result;
      }
      return Integer.compare(m_parts.length, other.m_parts.length);
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof Version && compareTo((Version) obj) == 0;
   }

   @Override
   public int hashCode()
   {
      int hash = m_parts.length;
      for (String part : m_parts)
      {
         if (part.matches("\\d+"))
            hash = 31 * hash + part.replaceFirst("^0+(?=\\d)", "").hashCode();
         else
            for (char c : part.toCharArray())
               hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
      }
      return hash;
   }

   @Override
   public String toString()
   {
      return m_version;
   }
}
