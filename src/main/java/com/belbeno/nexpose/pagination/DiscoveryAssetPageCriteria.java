package com.belbeno.nexpose.pagination;

import com.belbeno.nex.system.paging.PageCriteria;

/**
 * Page criteria of a listing of discovered assets or discovery connections: which listing it is, and the page of it.
 */
public class DiscoveryAssetPageCriteria extends PageCriteria
{
    /**
     * The listings that this criteria pages.
     */
    public enum DiscoveryAssetPageType
    {
        ALL_DISCOVERY_CONFIGS, ALL_VMS, DISCOVERY_ASSET_EVENT_HISTORY, SITE_STATISTICS
    }

    private final DiscoveryAssetPageType m_pageType;

    /**
     * @param rowsPerPage The number of rows of a page; -1 for all.
     * @param startIndex The index of the first row; -1 for all.
     */
    public DiscoveryAssetPageCriteria(DiscoveryAssetPageType pageType, int rowsPerPage, long startIndex)
    {
        super(rowsPerPage, startIndex);
        m_pageType = pageType;
    }

    public DiscoveryAssetPageType getPageType()
    {
        return m_pageType;
    }

    /**
     * Adds a key that selects the listing, such as "siteID".
     */
    public void addKeyPair(String key, Object value)
    {
        getKeyMap().put(key, value);
    }

    /**
     * @return true when a sort column was chosen.
     */
    public boolean hasSortingPreference()
    {
        return getSortColumn() != null;
    }
}
