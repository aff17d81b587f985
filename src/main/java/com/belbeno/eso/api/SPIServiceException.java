package com.belbeno.eso.api;

/**
 * Thrown when a service of the service provider interface fails.
 */
public class SPIServiceException extends Exception
{
   private static final long serialVersionUID = 1L;

   public SPIServiceException(String message)
   {
      super(message);
   }

   public SPIServiceException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public SPIServiceException(Throwable cause)
   {
      super(cause);
   }
}
