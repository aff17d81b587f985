package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a request that contains a {@link SiloConfig} child object.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloConfigInstanceRequest extends Request {
    /**
     * Null until the first call to setSiloConfig; after that it cannot be changed.
     */
    protected SiloConfig m_siloConfig;

    /**
     * Gets the silo configuration to create.
     * @return The {@link SiloConfig} object to create.
     */
    @XmlElement(name = "SiloConfig", required = true)
    public SiloConfig getSiloConfig() {
        return m_siloConfig;
    }

    /**
     * Sets the {@link SiloConfig} object.
     * @param siloConfig The {@link SiloConfig} object. The value cannot be {@code null}.
     * @throws IllegalStateException The object has already been set. It cannot be reset.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setSiloConfig(SiloConfig siloConfig) {
        // The null check comes first, so null throws IllegalArgumentException even when a config
        // is already set.
        if (siloConfig == null) {
            throw new IllegalArgumentException("The silo configuration cannot be null.");
        }

        // Prevent this action if the property has been previously set.
        if (m_siloConfig != null) {
            // Any second call throws, even one with the same object.
            throw new IllegalStateException("The silo configuration has already been set. It cannot be reset.");
        }

        m_siloConfig = siloConfig;
    }
}
