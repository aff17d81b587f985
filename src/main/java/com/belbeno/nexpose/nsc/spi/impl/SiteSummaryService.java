/*
 * Adapts a Spring Data paging request to the repository's own paging model and back. findAll turns
 * a Pageable into PageCriteria, which carries the page size, the offset and the column sort
 * preferences. It then queries the repository and wraps the returned records and the total in a
 * PageImpl. Sort properties are translated through a property-to-column map built in the
 * constructor, which maps only "name". The count call passes through to the repository and rewraps
 * its exception.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.domain.SiteSummary;
import com.belbeno.nexpose.site.SiteSummaryRepository;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.spi.ISiteSummaryService;
import com.belbeno.nexpose.spi.SiteSummaryServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class SiteSummaryService implements ISiteSummaryService {
    /**
     * Maps Spring sort property names to repository column names. It is filled once by the
     * constructor and only read by forPageable afterwards.
     */
    private Map<String, String> m_propertyNamesToColumnNames;
    private SiteSummaryRepository m_repository;

    public SiteSummaryService(SiteSummaryRepository siteSummaryRepository) {
        this.m_repository = Objects.requireNonNull(siteSummaryRepository, "SiteSummaryRepository passed was null.");
        this.initPropertyColumnMappings();
    }

    @Override
    public Page<SiteSummary> findAll(Pageable pageable) throws SiteSummaryServiceException {
        com.belbeno.nex.system.paging.Page siteSummaryPage = this.m_repository.getSiteSummaries(this.forPageable(pageable));
        // A null repository page is returned as null, not as an empty Page.
        return siteSummaryPage != null ? this.forPage(siteSummaryPage, pageable) : null;
    }

    public int getSiteSummaryCount() throws SiteSummaryServiceException {
        try {
            return this.m_repository.getSiteCount();
        } catch (SiteRepositoryException e) {
            // Callers only ever see the service exception type; the repository failure is kept as
            // the cause.
            throw new SiteSummaryServiceException(e);
        }
    }

    private PageCriteria forPageable(Pageable pageable) {
        PageCriteria page = new PageCriteria(pageable.getPageSize(), pageable.getOffset());
        // Insertion order matters: the first Sort.Order stays the first column preference. If a
        // property is repeated, its later direction replaces the earlier one but keeps the
        // original position.
        LinkedHashMap columnPreferences = new LinkedHashMap();
        Sort sort = pageable.getSort();
        if (sort != null) {
            Iterator orderIterator = sort.iterator();

            while(orderIterator.hasNext()) {
                Sort.Order order = (Sort.Order)orderIterator.next();
                String prop = this.m_propertyNamesToColumnNames.get(order.getProperty());
                // Properties with no mapped column are dropped silently. For example, sorting by
                // "name" descending becomes site_name=false, while sorting by "id" adds nothing.
                if (prop != null) {
                    columnPreferences.put(prop, order.isAscending());
                }
            }
        }

        page.setColumnPreferences(columnPreferences);
        return page;
    }

    private Page<SiteSummary> forPage(com.belbeno.nex.system.paging.Page<SiteSummary> page, Pageable pageable) {
        // The total comes from the repository's count rather than the list size, so PageImpl
        // computes the page count over all rows, not just this page.
        ArrayList sList = new ArrayList(page.getRecords());
        return new PageImpl(sList, pageable, (long)page.getTotalRecords());
    }

    private void initPropertyColumnMappings() {
        this.m_propertyNamesToColumnNames = new HashMap();
        this.m_propertyNamesToColumnNames.put("name", "site_name");
    }
}
