/*
 * Describes one metadata field for discovery: its field name, display name, type, allowed
 * criterion operators, and a map of option codes to display names.
 */
package com.belbeno.nexpose.nsc.controller.dto.discovery;

import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.MetaDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MetadataFieldDTO {
    private String m_fieldName;
    private String m_displayName;
    /**
     * Starts empty and has no add method, so it is filled only through setOperators.
     */
    private List<CriterionOperator> m_operators = new ArrayList<>();
    private MetaDataType m_type;
    /**
     * A TreeMap keeps options in natural String order of their codes, so codes added as "b" then
     * "a" iterate as "a", "b".
     */
    private SortedMap<String, String> m_setOptions = new TreeMap<>();

    public MetadataFieldDTO () {}

    public String getFieldName() {
        return m_fieldName;
    }

    public void setFieldName(String fieldName) {
        m_fieldName = fieldName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    public List<CriterionOperator> getOperators() {
        return m_operators;
    }

    public void setOperators(List<CriterionOperator> operators) {
        m_operators = operators;
    }

    public MetaDataType getType() {
        return m_type;
    }

    public void setType(MetaDataType type) {
        m_type = type;
    }

    public SortedMap<String, String> getSetOptions() {
        return m_setOptions;
    }

    public void setSetOptions(SortedMap<String, String> setOptions) {
        m_setOptions = setOptions;
    }

    /**
     * A code that is already present gets its display name replaced; with the default map a null
     * code throws NullPointerException.
     */
    public void addSetOption(String code, String displayName){
        m_setOptions.put(code, displayName);
    }

}
