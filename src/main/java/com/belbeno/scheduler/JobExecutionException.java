package com.belbeno.scheduler;

/**
 * Thrown when a job fails to run.
 */
public class JobExecutionException extends Exception
{
   private static final long serialVersionUID = 1L;

   public JobExecutionException(String message)
   {
      super(message);
   }

   public JobExecutionException(Throwable cause)
   {
      super(cause);
   }

   public JobExecutionException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
