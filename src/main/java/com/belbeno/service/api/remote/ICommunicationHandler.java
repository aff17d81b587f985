package com.belbeno.service.api.remote;

/**
 * Talks to remote providers over a message connection.
 */
public interface ICommunicationHandler
{
   void setMessageConnection(IProviderMessageConnection connection);
}
