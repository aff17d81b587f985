package com.belbeno.service.api.remote;

import com.belbeno.service.api.IProviderID;

/**
 * Receives the messages that providers send.
 */
public interface IProviderMessageListener
{
   void messageReceived(IProviderID providerID, String content);
}
