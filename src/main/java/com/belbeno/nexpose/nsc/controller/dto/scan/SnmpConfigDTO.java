/*
 * SNMP alert config that adds only a community string to the name and endpoint kept by the base
 * class; the no-argument constructor leaves the community null.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

@ServiceType
public class SnmpConfigDTO extends AlertConfigDTO {
    private String m_community;

    public SnmpConfigDTO() {
    }

    public SnmpConfigDTO(String name, String endpoint, String community) {
        super(name, endpoint);
        this.m_community = community;
    }

    public String getCommunity() {
        return m_community;
    }

    public void setCommunity(String community) {
        this.m_community = community;
    }
}
