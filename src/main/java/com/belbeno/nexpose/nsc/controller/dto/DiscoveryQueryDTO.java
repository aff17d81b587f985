package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.config.discovery.DiscoveryQuery;
import com.belbeno.nexpose.config.discovery.DiscoveryQueryID;

/**
 * A saved discovery query: its name and search criteria, and the discovery connection that it
 * runs against. A query without ID is a new one.
 */
public class DiscoveryQueryDTO {
    private DiscoveryQueryID m_discoveryQueryID;
    private String m_name;
    private SearchCriteria m_searchCriteria;
    private long m_configID;

    public DiscoveryQueryDTO() {
    }

    public DiscoveryQueryDTO(DiscoveryQuery query) {
        m_discoveryQueryID = query.getDiscoveryQueryID();
        m_name = query.getName();
        m_searchCriteria = query.getSearchCriteria();
        m_configID = query.getConfigID().getID();
    }

    public DiscoveryQueryID getDiscoveryQueryID() {
        return m_discoveryQueryID;
    }

    public void setDiscoveryQueryID(DiscoveryQueryID discoveryQueryID) {
        m_discoveryQueryID = discoveryQueryID;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public SearchCriteria getSearchCriteria() {
        return m_searchCriteria;
    }

    public void setSearchCriteria(SearchCriteria searchCriteria) {
        m_searchCriteria = searchCriteria;
    }

    /**
     * @return the ID of the discovery connection.
     */
    public long getConfigID() {
        return m_configID;
    }

    public void setConfigID(long configID) {
        m_configID = configID;
    }
}
