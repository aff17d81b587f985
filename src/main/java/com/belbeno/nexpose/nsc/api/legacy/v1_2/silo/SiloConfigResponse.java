package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a response that contains a {@link SiloConfig} child object.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloConfigResponse")
public class SiloConfigResponse extends Response {
    private SiloConfig m_siloConfig;

    /**
     * This constructor may not be invoked.
     */
    public SiloConfigResponse() {
        // JAXB needs a no-arg constructor to exist. This one must call super first, then always
        // throws, so it cannot create an empty response.
        super(null);

        // A response built through this path would have no config. Throwing keeps the config
        // non-null.
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Creates an instance of a {@code SiloConfigResponse} object.
     * @param syncID The response synchronization identifier.
     * @param siloConfig The {@link SiloConfig} object. The value cannot be {@code null}.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public SiloConfigResponse(String syncID, SiloConfig siloConfig) {
        super(syncID);

        // Goes through the setter so that null throws IllegalArgumentException.
        setSiloConfig(siloConfig);
    }

    /**
     * Gets the silo configuration.
     * @return The {@link SiloConfig} object.
     */
    @XmlElement(name = "SiloConfig", required = true)
    public SiloConfig getSiloConfig() {
        return m_siloConfig;
    }

    /**
     * Sets the {@link SiloConfig} object.
     * @param siloConfig The {@link SiloConfig} object. The value cannot be {@code null}.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setSiloConfig(SiloConfig siloConfig) {
        // A null config is refused, so a built response always holds one.
        if (siloConfig == null) {
            throw new IllegalArgumentException("The silo configuration cannot be null.");
        }

        m_siloConfig = siloConfig;
    }
}
