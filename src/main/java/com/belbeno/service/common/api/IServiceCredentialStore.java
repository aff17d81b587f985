package com.belbeno.service.common.api;

import com.belbeno.service.api.IStateListener;

/**
 * Holds the credentials (by their type) that services need, and tells listeners when they change.
 */
public interface IServiceCredentialStore
{
   @SuppressWarnings("rawtypes")
   boolean providesCredentialFor(Class credentialType);

   /**
    * @return the credential of the type, or null.
    */
   <T> T getCredential(Class<T> credentialType);

   @SuppressWarnings("rawtypes")
   void addStateListener(IStateListener listener);

   @SuppressWarnings("rawtypes")
   void removeStateListener(IStateListener listener);
}
