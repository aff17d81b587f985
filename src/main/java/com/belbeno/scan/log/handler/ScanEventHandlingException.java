package com.belbeno.scan.log.handler;

/**
 * Thrown when a scan event cannot be handled.
 */
public class ScanEventHandlingException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ScanEventHandlingException(String message)
   {
      super(message);
   }

   public ScanEventHandlingException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ScanEventHandlingException(Throwable cause)
   {
      super(cause);
   }
}
