package com.belbeno.support;

/**
 * Follows the sending of a support package.
 */
public interface ISupportTransportListener
{
   void onStart();

   /**
    * @param percent how much of the package has been sent.
    */
   void sendProgress(int percent);

   void onFinish(boolean success, String errorMessage);

   void log(String message);
}
