package com.belbeno.scan.config;

/**
 * How much a scan logs of the configuration it collects from assets.
 */
public enum AssetConfigurationLoggingLevel
{
   DEFAULT,
   FULL;

   /**
    * @return the level named, ignoring case, or DEFAULT.
    */
   public static AssetConfigurationLoggingLevel getType(String name)
   {
      for (AssetConfigurationLoggingLevel level : values())
         if (level.name().equalsIgnoreCase(name))
            return level;
      return DEFAULT;
   }

   @Override
   public String toString()
   {
      return name().toLowerCase();
   }
}
