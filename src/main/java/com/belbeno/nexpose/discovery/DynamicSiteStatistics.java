/*
 * Holds statistics for one site and discovery connection: two long counts, the site name, the site
 * ID and the connection name. The name setters trim their input and reject null or blank text. The
 * site ID must be non-null and non-negative. The two counts take any long value, negative ones
 * included.
 */
package com.belbeno.nexpose.discovery;

import com.belbeno.nex.nsc.site.SiteID;

public class DynamicSiteStatistics {
    private long m_scannedCount;
    private long m_discoveredAssets;
    private String m_siteName;
    private SiteID m_siteID;
    private String m_discoveryConnectionName;

    public long getScannedCount() {
        return m_scannedCount;
    }

    /**
     * Unlike the name and ID setters, this setter has no range check, so negative counts are
     * stored as given.
     */
    public void setScannedCount(long scannedCount) {
        m_scannedCount = scannedCount;
    }

    public long getDiscoveredAssets() {
        return m_discoveredAssets;
    }

    public void setDiscoveredAssets(long discoveredAssets) {
        m_discoveredAssets = discoveredAssets;
    }

    public String getSiteName() {
        return m_siteName;
    }

    public void setSiteName(String siteName) {
        if (siteName == null || siteName.trim().isEmpty())
            throw new IllegalArgumentException("Site name cannot be null or empty.");
        // The trimmed text is stored, so " Lab " is saved as "Lab". Whitespace-only input such as
        // "  " is rejected before this point.
        m_siteName = siteName.trim();
    }

    public String getDiscoveryConnectionName() {
        return m_discoveryConnectionName;
    }

    public void setDiscoveryConnectionName(String discoveryConnectionName) {
        if (discoveryConnectionName == null || discoveryConnectionName.trim().isEmpty())
            throw new IllegalArgumentException("Discovery Connection Name cannot be null or empty.");
        m_discoveryConnectionName = discoveryConnectionName.trim();
    }

    public SiteID getSiteID() {
	// The site ID is null until setSiteID succeeds.
	if (m_siteID == null)
	    return null;
	return m_siteID;
    }

    public void setSiteID(final SiteID siteID) {
        // A site ID of 0 is accepted, and -1 is rejected with IllegalArgumentException.
        if (siteID == null || ((Integer)siteID.getID()).intValue() < 0)
            throw new IllegalArgumentException("The site ID cannot be null or a negative number.");
        m_siteID = siteID;
    }
}
