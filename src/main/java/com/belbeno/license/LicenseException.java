package com.belbeno.license;

/**
 * Thrown when a licence is missing, invalid or does not grant what is asked.
 */
public class LicenseException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public LicenseException(String message)
   {
      super(message);
   }

   public LicenseException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public LicenseException(Throwable cause)
   {
      super(cause);
   }
}
