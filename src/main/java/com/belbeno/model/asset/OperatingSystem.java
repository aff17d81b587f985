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
