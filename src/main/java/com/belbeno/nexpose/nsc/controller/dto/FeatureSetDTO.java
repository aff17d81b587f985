package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The licensed features of the console (or of a silo) that the web pages show and hide by.
 */
public class FeatureSetDTO {
    private final String m_edition;
    private final boolean m_isEval;
    private final boolean m_isMultiTenantSupported;
    private final List<String> m_licensedOptions = new ArrayList<>();

    public FeatureSetDTO(IFeatureSet<?> featureSet) {
        m_edition = featureSet.getEdition();
        m_isEval = featureSet.isEval();
        m_isMultiTenantSupported = featureSet.isMultiTenantSupported();
        for (LicensedOption option : featureSet.getLicensedOptions()) {
            m_licensedOptions.add(option.name());
        }
    }

    @JsonProperty("edition")
    public String getEdition() {
        return m_edition;
    }

    @JsonProperty("eval")
    public boolean isEval() {
        return m_isEval;
    }

    @JsonProperty("multiTenantSupported")
    public boolean isMultiTenantSupported() {
        return m_isMultiTenantSupported;
    }

    @JsonProperty("licensedOptions")
    public List<String> getLicensedOptions() {
        return m_licensedOptions;
    }
}
