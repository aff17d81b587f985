package com.belbeno.auth;

/**
 * Thrown when credentials cannot be built from the values given.
 */
public class CredentialValidationException extends Exception
{
   private static final long serialVersionUID = 1L;

   public CredentialValidationException(String message)
   {
      super(message);
   }

   public CredentialValidationException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
