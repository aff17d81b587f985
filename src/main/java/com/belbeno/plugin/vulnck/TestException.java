package com.belbeno.plugin.vulnck;

/**
 * Thrown when a vulnerability test cannot be run.
 */
public class TestException extends Exception
{
   private static final long serialVersionUID = 1L;

   public TestException(String message)
   {
      super(message);
   }

   public TestException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public TestException(Throwable cause)
   {
      super(cause);
   }
}
