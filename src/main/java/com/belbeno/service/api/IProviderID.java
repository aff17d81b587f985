package com.belbeno.service.api;

/**
 * Identifies a provider of services, such as a scan engine.
 */
public interface IProviderID
{
   String getName();
}
