package com.belbeno.credential;

import com.belbeno.credential.CryptoModes.Mode;

/**
 * The crypto mode that the console runs in: FIPS 140-2 when the system property
 * {@value #FIPS_PROPERTY} is true, else standard. It is read on each call.
 */
public final class FIPSMode
{
   public static final String FIPS_PROPERTY = "com.belbeno.fips";

   private FIPSMode()
   {
   }

   public static Mode getCryptoMode()
   {
      return Boolean.getBoolean(FIPS_PROPERTY) ? Mode.FIPS_140_2 : Mode.STANDARD;
   }
}
