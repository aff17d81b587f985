package com.belbeno.model.asset.types;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * What a fingerprint identifies, such as an operating system or software: vendor, family,
 * product and version, with attributes.
 */
public abstract class FingerprintData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_vendor;
    private final String m_family;
    private final String m_product;
    private final String m_version;
    private final Set<Attribute> m_attributes = new LinkedHashSet<>();

    protected FingerprintData(String vendor, String family, String product, String version) {
        m_vendor = vendor;
        m_family = family;
        m_product = product;
        m_version = version;
    }

    public String getVendor() {
        return m_vendor;
    }

    public String getFamily() {
        return m_family;
    }

    public String getProduct() {
        return m_product;
    }

    public String getVersion() {
        return m_version;
    }

    public Set<Attribute> getAttributes() {
        return m_attributes;
    }

    public void addAttributes(Collection<Attribute> attributes) {
        m_attributes.addAll(attributes);
    }

    /**
     * @return vendor, family or product and version, those that are known, separated by spaces
     */
    public String getDescription() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {m_vendor, m_product != null ? m_product : m_family, m_version}) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        FingerprintData data = (FingerprintData) other;
        return Objects.equals(m_vendor, data.m_vendor) && Objects.equals(m_family, data.m_family)
            && Objects.equals(m_product, data.m_product) && Objects.equals(m_version, data.m_version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_vendor, m_family, m_product, m_version);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
