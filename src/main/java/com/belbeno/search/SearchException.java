package com.belbeno.search;

/**
 * Thrown when a search fails.
 */
public class SearchException extends Exception
{
   private static final long serialVersionUID = 1L;

   public SearchException(String message)
   {
      super(message);
   }

   public SearchException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public SearchException(Throwable cause)
   {
      super(cause);
   }
}
