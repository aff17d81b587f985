package com.belbeno.model.asset;

import com.belbeno.model.asset.types.FingerprintData;

import java.util.Objects;

/**
 * Software installed on an asset.
 */
public class Software extends FingerprintData {

    private static final long serialVersionUID = 1L;

    private final String m_type;

    public Software(String vendor, String family, String product, String version, String type) {
        super(vendor, family, product, version);
        m_type = type;
    }

    public String getType() {
        return m_type;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(m_type, ((Software) other).m_type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), m_type);
    }
}
