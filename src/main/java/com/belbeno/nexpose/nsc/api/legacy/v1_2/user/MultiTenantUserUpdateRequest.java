package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Updates a multi-tenant user.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "MultiTenantUserUpdateRequest")
public class MultiTenantUserUpdateRequest
    extends Request
{
    /**
     * Null until JAXB finds the MultiTenantUserConfig element. The element name differs from the
     * type name.
     */
    protected MultiTenantUserUpdateConfig m_mtUserUpdateConfig;

    /**
     * Multi-tenant user update configuration accessor.
     *
     * @return
     *     The multi-tenant user update configuration.
     */
    @XmlElement(name = "MultiTenantUserConfig", required = true)
    public MultiTenantUserUpdateConfig getMultiTenantUserUpdateConfig()
    {
        // Can still return null when the element was absent, because the setter is then never
        // called.
        return m_mtUserUpdateConfig;
    }

    /**
     * Multi-tenant user update configuration mutator.
     *
     * @param mtUserUpdateConfig
     *     The multi-tenant user update configuration to set.
     */
    public void setMultiTenantUserUpdateConfig(final MultiTenantUserUpdateConfig mtUserUpdateConfig)
    {
        // Null is rejected here, but the handler still checks the getter for null for the
        // absent-element case.
        if (mtUserUpdateConfig == null)
            throw new IllegalArgumentException("The multi-tenant user configuration cannot be null.");

        m_mtUserUpdateConfig = mtUserUpdateConfig;
    }
}
