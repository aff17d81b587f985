package com.belbeno.ingestor;

/**
 * Thrown when data cannot be ingested.
 */
public class IngestorException extends Exception
{
   private static final long serialVersionUID = 1L;

   public IngestorException(String message)
   {
      super(message);
   }

   public IngestorException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public IngestorException(Throwable cause)
   {
      super(cause);
   }
}
