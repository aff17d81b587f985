package com.belbeno.nexpose.util;

/**
 * Implementations perform first-time setup; failures propagate as checked exceptions.
 */
public interface IFirstTimeConfigurator
{
    /**
     * Perform the actual first-time configuration.
     */
    public void configure() throws Exception;
}
