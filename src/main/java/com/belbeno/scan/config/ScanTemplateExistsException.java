package com.belbeno.scan.config;

/**
 * Thrown when a scan template is added under an ID that is taken.
 */
public class ScanTemplateExistsException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ScanTemplateExistsException(String message)
   {
      super(message);
   }

   public ScanTemplateExistsException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ScanTemplateExistsException(Throwable cause)
   {
      super(cause);
   }
}
