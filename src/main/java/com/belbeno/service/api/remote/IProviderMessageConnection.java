package com.belbeno.service.api.remote;

import com.belbeno.service.api.IProviderID;

/**
 * Carries messages to and from remote providers.
 */
public interface IProviderMessageConnection
{
   void addMessageListener(IProviderMessageListener listener);

   void removeMessageListener(IProviderMessageListener listener);

   void sendMessage(IProviderID providerID, Object content);
}
