package com.belbeno.usermanage;

/**
 * Learns of failed logins.
 */
public interface ILoginFailureCallback
{
   /**
    * @param userName the name under which the login failed.
    */
   void failed(String userName);
}
