package com.belbeno.nexpose.pagination;

import com.belbeno.nex.system.paging.PageCriteria;

/**
 * Page criteria of an asset listing: which listing it is, and the page of it.
 */
public class AssetPageCriteria extends PageCriteria
{
    /**
     * The listings that this criteria pages.
     */
    public enum PageType
    {
        ALL_ASSETS, ASSETS_BY_SITE, ASSETS_BY_GROUP, ASSETS_BY_OS, ASSETS_BY_SOFTWARE, ASSETS_BY_SERVICE, ASSETS_BY_TAG, ASSETS_BY_SEARCH_FILTER, ASSETS_BY_SITE_SEARCH_FILTER, ASSETS_BY_POLICY_SEARCH_FILTER, UNMANAGED_ASSETS
    }

    private final PageType m_pageType;

    /**
     * @param rowsPerPage The number of rows of a page; -1 for all.
     * @param startIndex The index of the first row; -1 for all.
     */
    public AssetPageCriteria(PageType pageType, int rowsPerPage, long startIndex)
    {
        super(rowsPerPage, startIndex);
        m_pageType = pageType;
    }

    public PageType getPageType()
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
}
