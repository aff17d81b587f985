package com.belbeno.nexpose.nsc.controller.dto.discovery;

/**
 * A discovery connection that a discovery search can select: its ID, name and type.
 */
public class DiscoveryConfigurationOptionDTO {
    private String m_id;
    private String m_name;
    private String m_type;

    public DiscoveryConfigurationOptionDTO(String id, String name, String type) {
        m_id = id;
        m_name = name;
        m_type = type;
    }

    public String getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }
}
