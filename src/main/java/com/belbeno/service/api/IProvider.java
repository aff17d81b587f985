package com.belbeno.service.api;

/**
 * A provider of services: the console itself (the local provider) or a remote one.
 */
public interface IProvider
{
   IProviderID getID();

   boolean isLocal();

   /**
    * @return the property of the provider of the type, such as the ID of its scan engine, or null.
    */
   <T> T getProperty(Class<T> type);

   /**
    * @return the service of the type that the provider offers, or null.
    */
   <T extends IProviderService> T getService(Class<T> type);
}
