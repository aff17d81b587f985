package com.belbeno.service.common.api;

/**
 * Decides which types of services may run.
 */
public interface IServiceAuthorizer
{
   boolean isEnabled(String serviceType);
}
