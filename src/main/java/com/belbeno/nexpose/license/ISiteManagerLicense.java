package com.belbeno.nexpose.license;

import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;

/**
 * A licence that decides whether a site may target the given hosts and address ranges.
 */
public interface ISiteManagerLicense
{
    /**
     * @param siteID The ID of the site, or -1 for a new site.
     * @return true if the licence permits the site to target the hosts and ranges.
     */
    boolean permitSiteManagement(int siteID, String[] hosts, AddressRange<IPAddress>[] ranges);
}
