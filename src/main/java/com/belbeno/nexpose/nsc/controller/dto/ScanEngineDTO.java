/*
 * Carries one scan engine's descriptive data as a mutable bean, where each getter returns exactly
 * what its setter last stored, with no validation, conversion or cross-field logic. Numeric fields
 * start at 0, boolean flags at false and strings at null until a caller sets them, so readers must
 * handle unset values. The fields are independent of one another, so callers filling the object
 * may set them in any order.
 */
package com.belbeno.nexpose.nsc.controller.dto;

/**
 * The ScanEngineDTO is a light-weight object for transmission of basic scan-engine data.
 */
public class ScanEngineDTO
{
    private int m_id;
    private boolean m_hostedEngine;
    private int m_port;
    private int m_siteCount;
    /**
     * The last-update identifier and date are both raw longs stored exactly as given; nothing here
     * converts them or checks one against the other.
     */
    private long m_lastUpdateID;
    private long m_lastUpdateDate;
    /**
     * Unlike the last-update date, the refresh time is held as a String, so any formatting must
     * happen before setLastRefreshTime is called.
     */
    private String m_lastRefreshTime;
    private String m_name;
    private String m_address;
    private String m_os;
    private String m_status;
    private boolean m_deletable;
    /**
     * The editable and fields-editable flags are separate: setting one never changes the other, so
     * callers must set each one they rely on.
     */
    private boolean m_editable;
    private boolean m_fieldsEditable;
    private String m_scope;
    private String m_engineTypeCode;

    /**
     * The three update-data strings and the version string are opaque text, each with its own
     * getter and setter, and none of them is parsed here.
     */
    private String m_engineContentUpdateData;
    private String m_engineDynamicContentUpdateData;
    private String m_engineProductUpdateData;
    private String m_engineVersion;

    public ScanEngineDTO()
    {
        super();
    }

    public int getID()
    {
        return m_id;
    }

    public void setID(int engineID)
    {
        this.m_id = engineID;
    }

    /**
     * The port is a plain int with no range check, so values outside 0 to 65535 are stored
     * unchanged.
     */
    public int getPort()
    {
        return m_port;
    }

    public void setPort(int port)
    {
        this.m_port = port;
    }

    public int getSiteCount()
    {
        return m_siteCount;
    }

    public void setSiteCount(int siteCount)
    {
        this.m_siteCount = siteCount;
    }

    public long getLastUpdateID()
    {
        return m_lastUpdateID;
    }

    public void setLastUpdateID(long lastUpdateID)
    {
        this.m_lastUpdateID = lastUpdateID;
    }

    public long getLastUpdateDate()
    {
        return this.m_lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate)
    {
        this.m_lastUpdateDate = lastUpdateDate;
    }

    public void setLastRefreshTime(String lastRefreshTime)
    {
        m_lastRefreshTime = lastRefreshTime;
    }

    public String getLastRefreshTime()
    {
        return m_lastRefreshTime;
    }

    public String getOS()
    {
        return m_os;
    }

    public void setOS(String os)
    {
        this.m_os = os;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setStatus(String status)
    {
        m_status = status;
    }

    public String getStatus()
    {
        return m_status;
    }

    public String getAddress()
    {
        return m_address;
    }

    public void setAddress(String address)
    {
        m_address = address;
    }

    /**
     * Reports the hosted-engine flag exactly as last set; it is not derived from the address, port
     * or any other field.
     */
    public boolean isHostedEngine()
    {
        return m_hostedEngine;
    }

    public void setHostedEngine(boolean hostedEngine)
    {
        this.m_hostedEngine = hostedEngine;
    }

    public boolean isDeletable()
    {
        return m_deletable;
    }

    public void setDeletable(boolean deletable)
    {
        m_deletable = deletable;
    }

    public boolean isEditable()
    {
        return m_editable;
    }

    public boolean isFieldsEditable()
    {
        return m_fieldsEditable;
    }

    /**
     * The parameter has the same name as the field, so the this. qualifier is what makes the value
     * reach the field; without it the line would only reassign the parameter and the type code
     * would stay null.
     */
    public void setEngineTypeCode(String m_engineTypeCode)
    {
        this.m_engineTypeCode = m_engineTypeCode;
    }

    public String getEngineTypeCode()
    {
        return this.m_engineTypeCode;
    }

    public void setEditable(boolean editable)
    {
        m_editable = editable;
    }

    public void setFieldsEditable(boolean fieldsEditable)
    {
        m_fieldsEditable = fieldsEditable;
    }

    public String getScope()
    {
        return m_scope;
    }

    public void setScope(String scope)
    {
        m_scope = scope;
    }
    
    public String getEngineContentUpdateData()
    {
        return m_engineContentUpdateData;
    }
    
    public void setEngineContentUpdateData( String engineContentUpdateData )
    {
        m_engineContentUpdateData = engineContentUpdateData;
    }
    
    public String getEngineDynamicContentUpdateData()
    {
        return m_engineDynamicContentUpdateData;
    }
    
    public void setEngineDynamicContentUpdateData( String engineDynamicContentUpdateData )
    {
        m_engineDynamicContentUpdateData = engineDynamicContentUpdateData;
    }
    
    public String getEngineProductUpdateData()
    {
        return m_engineProductUpdateData;
    }
    
    public void setEngineProductUpdateData( String engineProductUpdateData )
    {
        m_engineProductUpdateData = engineProductUpdateData;
    }
    
    public String getEngineVersion()
    {
        return m_engineVersion;
    }
    
    public void setEngineVersion( String engineVersion )
    {
        m_engineVersion = engineVersion;
    }
}
