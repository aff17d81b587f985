package com.belbeno.mobilisafe.catalog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A mobile device of the catalog: its model and platform, the Exchange ActiveSync texts that
 * identify it, its update state and the CVEs of its platform version.
 */
public class Device
{
   private final String m_displayName;
   private final String m_model;
   private final Platform m_platform;
   private final Map<String, String> m_match;
   private final boolean m_upToDate;
   private final boolean m_updateAvailable;
   private final List<String> m_vulnCVEs;

   /**
    * @param match the texts that the ActiveSync data must contain, by field: userAgent, type,
    *        model, os
    */
   public Device(String displayName, String model, Platform platform, Map<String, String> match, boolean upToDate, boolean updateAvailable,
      List<String> vulnCVEs)
   {
      m_displayName = displayName;
      m_model = model;
      m_platform = platform;
      m_match = Collections.unmodifiableMap(match);
      m_upToDate = upToDate;
      m_updateAvailable = updateAvailable;
      m_vulnCVEs = vulnCVEs;
   }

   /**
    * @return the name shown for the device, by default its model.
    */
   public String getDisplayName()
   {
      return m_displayName != null ? m_displayName : m_model;
   }

   public String getModel()
   {
      return m_model;
   }

   public Platform getPlatform()
   {
      return m_platform;
   }

   /**
    * @return whether both the model and the platform version of the device are known.
    */
   public boolean isCompletelyIdentified()
   {
      return m_model != null && m_platform.getType() != PlatformType.unknown && m_platform.getVersion() != null;
   }

   public boolean isUpToDate()
   {
      return m_upToDate;
   }

   public boolean isUpdateAvailable()
   {
      return m_updateAvailable;
   }

   /**
    * @return the CVEs of the device's platform version, or null when none are listed.
    */
   public List<String> getVulnCVEs()
   {
      return m_vulnCVEs;
   }

   /**
    * @return how many of the device's texts the ActiveSync data holds (case aside), or -1 if it
    *         lacks one of them.
    */
   int match(Map<String, String> exchangeData)
   {
      for (Map.Entry<String, String> entry : m_match.entrySet())
      {
         String value = exchangeData.get(entry.getKey());
         if (value == null || !value.toLowerCase().contains(entry.getValue().toLowerCase()))
            return -1;
      }
      return m_match.size();
   }
}
