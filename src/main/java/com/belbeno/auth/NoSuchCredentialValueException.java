package com.belbeno.auth;

/**
 * Thrown when a value that credentials need is not among the values given.
 */
public class NoSuchCredentialValueException extends CredentialValidationException
{
   private static final long serialVersionUID = 1L;

   public NoSuchCredentialValueException(Credential credential)
   {
      super("Missing credential value: " + credential);
   }
}
