package com.belbeno.extension;

/**
 * Thrown when an extension cannot be loaded or run.
 */
public class ExtensionException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ExtensionException(String message)
   {
      super(message);
   }

   public ExtensionException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ExtensionException(Throwable cause)
   {
      super(cause);
   }
}
