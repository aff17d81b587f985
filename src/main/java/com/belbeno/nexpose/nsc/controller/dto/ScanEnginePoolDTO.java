/*
 * Carries one scan-engine pool's summary data as a mutable bean whose getters return exactly what
 * the matching setters stored. Site and engine counts are stored as given rather than computed,
 * and the default-pool flag stays false until setDefaultEnginePool(true) is called.
 */
package com.belbeno.nexpose.nsc.controller.dto;

/**
 * The ScanEnginePoolDTO is a light-weight object for transmission of basic scan-engine pool data.
 */
public class ScanEnginePoolDTO
{
    private int m_id;
    private String m_name;
    private int m_siteCount;
    /**
     * Engine and site counts are independent stored numbers; nothing here keeps them consistent
     * with any real list of engines or sites.
     */
    private int m_engineCount;
    private boolean m_deletable;
    /**
     * Editable and deletable are separate flags, each false until it is set explicitly.
     */
    private boolean m_editable;
    private String m_scope;
    private String m_engineTypeCode;
    private boolean m_defaultEnginePool;

    public ScanEnginePoolDTO()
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

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public int getSiteCount()
    {
        return m_siteCount;
    }

    public void setSiteCount(int siteCount)
    {
        this.m_siteCount = siteCount;
    }

    public int getEngineCount()
    {
        return m_engineCount;
    }

    public void setEngineCount(int engineCount)
    {
        this.m_engineCount = engineCount;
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

    /**
     * The parameter shadows the field, so this. is required for the value to land in
     * m_engineTypeCode.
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

    public String getScope()
    {
        return m_scope;
    }

    public void setScope(String scope)
    {
        m_scope = scope;
    }

    public boolean isDefaultEnginePool()
    {
        return m_defaultEnginePool;
    }

    public void setDefaultEnginePool(boolean defaultEnginePool)
    {
        m_defaultEnginePool = defaultEnginePool;
    }
}
