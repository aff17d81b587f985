/*
 * Gathers the options offered for discovery: configuration choices, two operator lists and field
 * metadata for each discovery type. Every collection starts empty, so the getters return empty
 * values rather than null until a setter replaces them.
 */
package com.belbeno.nexpose.nsc.controller.dto.discovery;

import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.nsc.controller.dto.entity.OperatorDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryMetadataOptionsDTO {

    private List<DiscoveryConfigurationOptionDTO> m_discoveryConfigurations = new ArrayList<>();
    /**
     * The matching-criteria and field operator lists have no add method, so they are filled only
     * by replacing the whole list.
     */
    private List<OperatorDTO> m_matchingCriteriaOperators = new ArrayList<>();
    private Map<String, DiscoveryMetadataDTO> m_metadata = new HashMap<>();
    private List<OperatorDTO> m_fieldOperators = new ArrayList<>();

    public List<DiscoveryConfigurationOptionDTO> getDiscoveryConfigurations() {
        return m_discoveryConfigurations;
    }

    public void setDiscoveryConfigurations(List<DiscoveryConfigurationOptionDTO> discoveryConfigurations) {
        m_discoveryConfigurations = discoveryConfigurations;
    }

    public void addDiscoveryConfiguration(DiscoveryConfigurationOptionDTO option){
        m_discoveryConfigurations.add(option);
    }

    public List<OperatorDTO> getMatchingCriteriaOperators() {
        return m_matchingCriteriaOperators;
    }

    public void setMatchingCriteriaOperators(List<OperatorDTO> matchingCriteriaFields) {
        m_matchingCriteriaOperators = matchingCriteriaFields;
    }

    public Map<String, DiscoveryMetadataDTO> getMetadata() {
        return m_metadata;
    }

    public void setMetadata(Map<String, DiscoveryMetadataDTO> metadata) {
        m_metadata = metadata;
    }

    /**
     * Stores under type.name(), so a constant named X lands under the key "X"; adding the same
     * type again replaces the earlier metadata, and a null type throws NullPointerException.
     */
    public void addMetada(DiscoveryType type, DiscoveryMetadataDTO metadata){
        m_metadata.put(type.name(), metadata);
    }

    public List<OperatorDTO> getFieldOperators() {
        return m_fieldOperators;
    }

    public void setFieldOperators(List<OperatorDTO> fieldOperators) {
        m_fieldOperators = fieldOperators;
    }

}
