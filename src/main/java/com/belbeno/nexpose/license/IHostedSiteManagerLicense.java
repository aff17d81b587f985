package com.belbeno.nexpose.license;

import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;

/**
 * A licence that decides whether a site scanned by a hosted scan engine may target the given hosts
 * and address ranges.
 */
public interface IHostedSiteManagerLicense
{
    /**
     * @param siteID The ID of the site, or -1 for a new site.
     * @return true if the licence permits the hosted site to target the hosts and ranges.
     */
    boolean permitHostedSiteManagement(int siteID, String[] hosts, AddressRange<IPAddress>[] ranges);
}
