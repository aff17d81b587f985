package com.belbeno.usermanage;

/**
 * Thrown when a configuration cannot be changed because others depend on it.
 */
public class ConfigDependencyException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ConfigDependencyException(String message)
   {
      super(message);
   }

   public ConfigDependencyException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ConfigDependencyException(Throwable cause)
   {
      super(cause);
   }
}
