// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.config;

/**
 * Stand-in for the host program's failure to read or write a server property.
 */
public class OrionServerPropertiesServiceException extends Exception
{
    public OrionServerPropertiesServiceException(String message)
    {
        super(message);
    }
}
