package com.belbeno.credential.cert;

/**
 * Thrown when a certificate or a signature does not verify.
 */
public class InvalidCertificateException extends Exception
{
   private static final long serialVersionUID = 1L;

   public InvalidCertificateException(String message)
   {
      super(message);
   }

   public InvalidCertificateException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public InvalidCertificateException(Throwable cause)
   {
      super(cause);
   }
}
