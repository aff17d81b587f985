package com.belbeno.model.asset;

import com.belbeno.model.asset.types.FingerprintData;

import java.util.Objects;

/**
 * A network service that an endpoint of an asset runs.
 */
public class Service extends FingerprintData {

    private static final long serialVersionUID = 1L;

    private final String m_name;

    public Service(String vendor, String family, String product, String version, String name) {
        super(vendor, family, product, version);
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(m_name, ((Service) other).m_name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), m_name);
    }
}
