package com.belbeno.updater;

/**
 * Thrown when an update cannot be fetched or applied.
 */
public class UpdateException extends Exception
{
   private static final long serialVersionUID = 1L;

   public UpdateException(String message)
   {
      super(message);
   }

   public UpdateException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public UpdateException(Throwable cause)
   {
      super(cause);
   }
}
