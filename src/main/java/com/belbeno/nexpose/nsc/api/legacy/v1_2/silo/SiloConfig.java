package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.OrganizationContact;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.PCIMerchant;
import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the silo configuration.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloConfig extends SiloData {
    /**
     * The three limits are checked as non-negative by their setters. With the no-arg constructor
     * they stay 0 until set.
     */
    protected int m_maxAssets;
    protected int m_maxUsers;
    protected int m_maxHostedAssets;
    /**
     * Organization and merchant are optional and may stay null.
     */
    protected OrganizationContact m_organization;
    protected PCIMerchant m_merchant;

    /**
     * Creates an instance of a {@code SiloConfig} object. All properties are <c>null</c> or empty.
     */
    public SiloConfig() {
        // All limits are 0 and all references are null here. None of the setter checks have run
        // yet.
        super();
    }

    /**
     * Creates an instance of a {@code SiloConfig} object.
     * @param siloID The identifier of the silo. The value cannot be {@code null}.
     * @param name The silo name. The value cannot be {@code null}.
     * @param description The silo description. The value can be {@code null}.
     * @param siloProfileID The silo profile identifier. The value cannot be {@code null}.
     * @param maxAssets The maximum number of assets that can be scanned. The value must be non-negative.
     * @param maxUsers The maximum number of user accounts that can be created. The value must be non-negative.
     * @param maxHostedAssets The maximum number of hosted assets that can be scanned.
     * @param organization The {@link OrganizationContact} object. The value can be {@code null}.
     * @param merchant The {@link PCIMerchant} object. The value can be {@code null}.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public SiloConfig(String siloID, String name, String description, String siloProfileID, int maxAssets,
        int maxUsers, int maxHostedAssets, OrganizationContact organization, PCIMerchant merchant) {
        // The base constructor checks the ID, name and profile ID first. A bad one throws before
        // any limit is looked at.
        super(siloID, name, description, siloProfileID);

        // Setters run in order and the first bad value throws, so no half-built object is
        // returned.
        setMaxAssets(maxAssets);
        setMaxUsers(maxUsers);
        setMaxHostedAssets(maxHostedAssets);
        setOrganization(organization);
        setMerchant(merchant);
    }

    /**
     * Creates an instance of a {@code SiloConfig} object.
     * @param siloID The identifier of the silo. The value cannot be {@code null}.
     * @param name The silo name. The value cannot be {@code null}.
     * @param description The silo description. The value can be {@code null}.
     * @param siloProfileID The silo profile identifier. The value cannot be {@code null}.
     * @param maxAssets The maximum number of assets that can be scanned. The value must be non-negative.
     * @param maxUsers The maximum number of user accounts that can be created. The value must be non-negative.
     * @param maxHostedAssets The maximum number of hosted assets that can be scanned.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public SiloConfig(String siloID, String name, String description, String siloProfileID, int maxAssets,
        int maxUsers, int maxHostedAssets) {
        // This variant leaves organization and merchant null.
        super(siloID, name, description, siloProfileID);

        setMaxAssets(maxAssets);
        setMaxUsers(maxUsers);
        setMaxHostedAssets(maxHostedAssets);
    }

    /**
     * Gets the maximum number of assets that can be added.
     * @return The maximum number of assets that can be added.
     */
    @XmlAttribute(name = "max-assets", required = true)
    @XmlSchemaType(name = "nonNegativeInteger")
    public int getMaxAssets() {
        return m_maxAssets;
    }

    /**
     * Sets the maximum number of assets that can be added.
     * @param maxAssets The maximum number of assets that can be added. The value must be non-negative.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setMaxAssets(int maxAssets) {
        // Zero passes this check; only negative values are refused.
        if (!NumberUtils.isNonNegative(maxAssets)) {
            throw new IllegalArgumentException("The maximum number of assets must be non-negative.");
        }

        m_maxAssets = maxAssets;
    }

    /**
     * Gets the maximum number of users that can be created.
     * @return The maximum number of users that can be created.
     */
    @XmlAttribute(name = "max-users", required = true)
    @XmlSchemaType(name = "nonNegativeInteger")
    public int getMaxUsers() {
        return m_maxUsers;
    }

    /**
     * Sets the maximum number of users that can be created.
     * @param maxUsers The maximum number of users that can be created. The value must be non-negative.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setMaxUsers(int maxUsers) {
        // Zero passes this check; only negative values are refused.
        if (!NumberUtils.isNonNegative(maxUsers)) {
            throw new IllegalArgumentException("The maximum number of users must be non-negative.");
        }

        m_maxUsers = maxUsers;
    }

    /**
     * Gets the maximum number of hosted assets that can be added.
     * @return The maximum number of hosted assets that can be added.
     */
    @XmlAttribute(name = "max-hosted-assets")
    @XmlSchemaType(name = "nonNegativeInteger")
    public int getMaxHostedAssets() {
        return m_maxHostedAssets;
    }

    /**
     * Sets the maximum number of hosted assets that can be added.
     * @param maxHostedAssets The maximum number of hosted assets that can be added.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setMaxHostedAssets(int maxHostedAssets) {
        // Negative values are refused here, the same as for the other two limits.
        if (!NumberUtils.isNonNegative(maxHostedAssets)) {
            throw new IllegalArgumentException("The maximum number of hosted assets must be non-negative.");
        }

        m_maxHostedAssets = maxHostedAssets;
    }

    /**
     * Gets the {@link OrganizationContact} object.
     * @return The {@link OrganizationContact} object. This value can be {@code null}.
     */
    @XmlElement(name = "Organization")
    public OrganizationContact getOrganization() {
        return m_organization;
    }

    /**
     * Sets the {@link OrganizationContact} object.
     * @param organization The {@link OrganizationContact} object. This can be {@code null}.
     */
    public void setOrganization(OrganizationContact organization) {
        // No check is made; null clears the organization.
        m_organization = organization;
    }

    /**
     * Gets the {@link PCIMerchant} object.
     * @return The {@link PCIMerchant} object. This value can be {@code null}.
     */
    @XmlElement(name = "Merchant")
    public PCIMerchant getMerchant() {
        return m_merchant;
    }

    /**
     * Sets the {@link PCIMerchant} object.
     * @param merchant The {@link PCIMerchant} object. This can be {@code null}.
     */
    public void setMerchant(PCIMerchant merchant) {
        // No check is made; null clears the merchant.
        m_merchant = merchant;
    }
}
