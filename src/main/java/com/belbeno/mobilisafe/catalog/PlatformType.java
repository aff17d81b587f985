package com.belbeno.mobilisafe.catalog;

/**
 * The platforms (operating systems) of mobile devices.
 */
public enum PlatformType
{
   android,
   ios,
   blackberry,
   blackberryTablet,
   windows,
   windowsRT,
   unknown;

   /**
    * @return the type of the name, or unknown for a name that is none.
    */
   public static PlatformType fromName(String name)
   {
      for (PlatformType type : values())
         if (type.name().equalsIgnoreCase(name))
            return type;
      return unknown;
   }
}
