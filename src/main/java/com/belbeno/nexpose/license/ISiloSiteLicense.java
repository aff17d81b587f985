package com.belbeno.nexpose.license;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;

/**
 * A licence that decides whether a site of a silo may target the given hosts and address ranges.
 */
public interface ISiloSiteLicense
{
    /**
     * @param siloID The silo of the site.
     * @param siteID The ID of the site, or -1 for a new site.
     * @param hosted Whether the site is scanned by a hosted scan engine.
     * @param discoverOnly Whether the site only discovers assets.
     * @return true if the licence permits the site to target the hosts and ranges.
     */
    boolean permitSiloSiteManagement(SiloID siloID, int siteID, String[] hosts, AddressRange<IPAddress>[] ranges,
            boolean hosted, boolean discoverOnly);
}
