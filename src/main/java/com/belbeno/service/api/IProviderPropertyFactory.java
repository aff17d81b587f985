package com.belbeno.service.api;

import com.google.common.collect.ClassToInstanceMap;

/**
 * Works out the properties of a provider of services, such as the ID of its scan engine.
 */
public interface IProviderPropertyFactory
{
   ClassToInstanceMap<Object> getProperties(IProvider provider);
}
