package com.belbeno.scan.log.translator;

import com.belbeno.model.asset.types.ProtocolType;

/**
 * Translates the protocol numbers that scans record into protocol types.
 */
public final class ProtocolTypeTranslator
{
   private ProtocolTypeTranslator()
   {
   }

   /**
    * @return the protocol with the IP protocol number.
    * @throws IllegalArgumentException for a number that is not known.
    */
   public static ProtocolType getTypeFromCode(int code)
   {
      int number = code & 0xFF;
      for (ProtocolType type : ProtocolType.values())
         if (type.getNumber() == number)
            return type;
      throw new IllegalArgumentException("Unknown protocol number: " + number);
   }
}
