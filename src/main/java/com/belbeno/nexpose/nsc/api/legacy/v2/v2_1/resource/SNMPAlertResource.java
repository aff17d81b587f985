/*
 * Holds an SNMP alert's community string on top of the name and description kept by the parent
 * alert class, and reports 162 as this alert type's port.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

/**
 * Responsible for storing the data received from the API POST/PUT calls to create/update
 * a SNMP alert
 *
 */
@ServiceType
public class SNMPAlertResource extends AlertResource
{
    public static final int DEFAULT_PORT = 162;

    private String m_community;
    
    public SNMPAlertResource()
    {
        super();
    }

    public SNMPAlertResource(String name, String description, String community)
    {
        super(name, description);
        m_community = community;
    }

    /**
     * JsonIgnore keeps this fixed port out of serialized JSON, so it is read only through the
     * parent's hook.
     */
    @Override
    @JsonIgnore
    public int getDefaultPort()
    {
        return DEFAULT_PORT;
    }

    public String getCommunity()
    {
        return m_community;
    }

    public void setCommunity(String community)
    {
        m_community = community;
    }
}
