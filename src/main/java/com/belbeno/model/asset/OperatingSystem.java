package com.belbeno.model.asset;

import com.belbeno.model.asset.types.FingerprintData;

import java.util.Objects;

/**
 * An operating system of an asset.
 */
public class OperatingSystem extends FingerprintData {

    private static final long serialVersionUID = 1L;

    private final String m_architecture;
    private final String m_type;

    public OperatingSystem(String vendor, String family, String product, String version, String architecture, String type) {
        super(vendor, family, product, version);
        m_architecture = architecture;
        m_type = type;
    }

    public String getArchitecture() {
        return m_architecture;
    }

    public String getType() {
        return m_type;
    }

    /**
     * @return the vendor and the product, or the family where the product is unknown, those that are
     * known, separated by a space; the version is left out
     */
    public String getSystemName() {
        String name = getProduct() != null && !getProduct().isEmpty() ? getProduct() : getFamily();
        if (getVendor() == null || getVendor().isEmpty()) {
            return name == null ? "" : name;
        }
        return name == null || name.isEmpty() ? getVendor() : getVendor() + " " + name;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(m_architecture, ((OperatingSystem) other).m_architecture)
            && Objects.equals(m_type, ((OperatingSystem) other).m_type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), m_architecture, m_type);
    }
}
