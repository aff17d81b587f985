/*
 * Holds one discovery query, that is a named search criteria tied to a discovery configuration, as
 * an immutable value. The name, criteria and config ID are required. The query ID may be null.
 */
package com.belbeno.nexpose.config.discovery;

import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.config.ConfigID;

import java.util.Objects;

/**
 * The DiscoveryQuery class is a POJO containing the fields for a single discovery query
 *
 */

public final class DiscoveryQuery {
    private final DiscoveryQueryID m_discoveryQueryID;
    private final String m_name;
    private final SearchCriteria m_searchCriteria;
    private final ConfigID m_configID;

    public DiscoveryQuery(final DiscoveryQueryID discoveryQueryID, final String name,
        final SearchCriteria searchCriteria, final ConfigID configID){
        // The query ID is stored without a null check, unlike the other three arguments.
        m_discoveryQueryID = discoveryQueryID;

        m_name = Objects.requireNonNull(name, "Discovery Query name cannot be null");
        m_searchCriteria = Objects.requireNonNull(searchCriteria, "Search criteria cannot be null");
        m_configID = Objects.requireNonNull(configID, "Configuration ID cannot be null");
     }

    public DiscoveryQueryID getDiscoveryQueryID() {
        return m_discoveryQueryID;
    }


    public String getName() {
        return m_name;
    }

    public SearchCriteria getSearchCriteria() {
        return m_searchCriteria;
    }

    public ConfigID getConfigID() {
        return m_configID;
    }


}
