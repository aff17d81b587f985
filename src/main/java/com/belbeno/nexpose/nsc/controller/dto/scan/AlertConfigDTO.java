/*
 * Abstract base for alert settings that carries the fields every alert kind shares: enabled flag,
 * name, severity threshold, scan filter, server and alert ID. When reading JSON, Jackson picks the
 * concrete class from the serviceType property, which must match one of the three registered
 * subtypes.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * With Id.NAME and no names given in JsonSubTypes, each subtype's name comes from its own
 * JsonTypeName annotation, or else from its unqualified class name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "serviceType")
@JsonSubTypes({
        @JsonSubTypes.Type(SnmpConfigDTO.class), @JsonSubTypes.Type(SmtpConfigDTO.class), @JsonSubTypes.Type(SyslogConfigDTO.class)
})
public abstract class AlertConfigDTO
{
    private boolean m_enabled;
    private String m_name;
    private int m_severityTreshold;
    private ScanFilterDTO m_scanFilter;
    private String m_server;
    private int m_alertID;

    public AlertConfigDTO()
    {
    }

    // Only name and server are set here; enabled stays false, threshold and alert ID stay zero,
    // and the scan filter stays null until set.
    public AlertConfigDTO(String name, String server)
    {
        m_name = name;
        m_server = server;
    }

    public String getServer()
    {
        return m_server;
    }

    public void setServer(String server)
    {
        m_server = server;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }

    public int getSeverityTreshold()
    {
        return m_severityTreshold;
    }

    public void setSeverityTreshold(int severityTreshold)
    {
        m_severityTreshold = severityTreshold;
    }

    public ScanFilterDTO getScanFilter()
    {
        return m_scanFilter;
    }

    public void setScanFilter(ScanFilterDTO scanFilter)
    {
        m_scanFilter = scanFilter;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public int getAlertID()
    {
        return m_alertID;
    }

    public void setAlertID(int alertID)
    {
        m_alertID = alertID;
    }
}
