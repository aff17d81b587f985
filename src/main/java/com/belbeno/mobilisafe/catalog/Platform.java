package com.belbeno.mobilisafe.catalog;

/**
 * The platform of a mobile device of the catalog: its type, version and the name shown for it.
 */
public class Platform
{
   private final PlatformType m_type;
   private final String m_version;
   private final String m_displayName;

   public Platform(PlatformType type, String version, String displayName)
   {
      m_type = type;
      m_version = version;
      m_displayName = displayName;
   }

   public PlatformType getType()
   {
      return m_type;
   }

   public String getVersion()
   {
      return m_version;
   }

   /**
    * @return the name shown for the platform, by default its type and version.
    */
   public String getDisplayName()
   {
      if (m_displayName != null)
         return m_displayName;
      return m_version == null ? m_type.name() : m_type.name() + " " + m_version;
   }
}
