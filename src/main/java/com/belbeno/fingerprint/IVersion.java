package com.belbeno.fingerprint;

/**
 * A version of something.
 *
 * @param <T> the type of the versions.
 */
public interface IVersion<T>
{
   /**
    * @return the version as it is written.
    */
   default String getVersionString()
   {
      return toString();
   }

   /**
    * @return the version after this one, or null if there is none.
    */
   T next();
}
