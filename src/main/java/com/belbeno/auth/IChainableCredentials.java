package com.belbeno.auth;

/**
 * Credentials that can be followed by others, such as those of a privilege elevation.
 */
public interface IChainableCredentials extends ICredentials
{
   /**
    * Adds credentials at the end of the chain.
    */
   void chainCredential(IChainableCredentials credentials);

   boolean hasNextCredential();

   /**
    * @return the credentials that follow these, or null.
    */
   IChainableCredentials nextCredential();
}
