package com.belbeno.nexpose.pagination;

import com.belbeno.nex.system.paging.PageCriteria;

/**
 * Page criteria of a policy listing: which listing it is, and the page of it.
 */
public class PolicyPageCriteria extends PageCriteria
{
    /**
     * The listings that this criteria pages.
     */
    public enum PageType
    {
        POLICY_LISTING, ALL_POLICIES, ALL_POLICY_RULES, ALL_POLICY_RULE_RESULTS, ALL_POLICY_RULE_RESULTS_ASSETS, ALL_POLICY_RULE_RESULTS_CCE, ALL_POLICY_RULE_RESULTS_OVERRIDE
    }

    private final PageType m_pageType;

    /**
     * @param rowsPerPage The number of rows of a page; -1 for all.
     * @param startIndex The index of the first row; -1 for all.
     */
    public PolicyPageCriteria(PageType pageType, int rowsPerPage, long startIndex)
    {
        super(rowsPerPage, startIndex);
        m_pageType = pageType;
    }

    public PageType getPageType()
    {
        return m_pageType;
    }
}
