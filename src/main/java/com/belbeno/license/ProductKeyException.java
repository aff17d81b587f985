package com.belbeno.license;

/**
 * Thrown when a product key is not valid.
 */
public class ProductKeyException extends LicenseException
{
   private static final long serialVersionUID = 1L;

   public ProductKeyException(String message)
   {
      super(message);
   }

   public ProductKeyException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
