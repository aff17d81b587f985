package com.belbeno.scan.log.record;

/**
 * Thrown when a record of a scan log cannot be read.
 */
public class RecordReadException extends Exception
{
   private static final long serialVersionUID = 1L;

   public RecordReadException(String message)
   {
      super(message);
   }

   public RecordReadException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public RecordReadException(Throwable cause)
   {
      super(cause);
   }
}
