package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nexpose.oem.OEMConfig;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The branding of the console that the web pages show: the product and vendor names, and the
 * help and support addresses.
 */
public class OEMConfigDTO {
    private final boolean m_isOEM;
    private final String m_productName;
    private final String m_vendorName;
    private final String m_helpURL;
    private final String m_supportEmail;
    private final String m_supportWebsite;

    public OEMConfigDTO(OEMConfig oemConfig) {
        m_isOEM = oemConfig.isOEM();
        m_productName = oemConfig.getProductName();
        m_vendorName = oemConfig.getVendorName();
        m_helpURL = oemConfig.getHelpURL();
        m_supportEmail = oemConfig.getSupportEmail();
        m_supportWebsite = oemConfig.getSupportWebsite();
    }

    @JsonProperty("oem")
    public boolean isOEM() {
        return m_isOEM;
    }

    @JsonProperty("productName")
    public String getProductName() {
        return m_productName;
    }

    @JsonProperty("vendorName")
    public String getVendorName() {
        return m_vendorName;
    }

    @JsonProperty("helpURL")
    public String getHelpURL() {
        return m_helpURL;
    }

    @JsonProperty("supportEmail")
    public String getSupportEmail() {
        return m_supportEmail;
    }

    @JsonProperty("supportWebsite")
    public String getSupportWebsite() {
        return m_supportWebsite;
    }
}
