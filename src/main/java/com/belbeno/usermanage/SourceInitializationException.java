package com.belbeno.usermanage;

/**
 * Thrown when an authentication source cannot be initialised.
 */
public class SourceInitializationException extends Exception
{
   private static final long serialVersionUID = 1L;

   public SourceInitializationException(String message)
   {
      super(message);
   }

   public SourceInitializationException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public SourceInitializationException(Throwable cause)
   {
      super(cause);
   }
}
