/*
 * Holds the JSON view of either a scan engine pool or a single scan engine, told apart by the type
 * string. The pool constructor builds one child item per engine in the pool. The engine
 * constructor fills the engine-only fields. Fields that a constructor does not set stay null or
 * zero until their setters run. The @JsonIgnore methods are left out of Jackson's property
 * mapping.
 */
package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEnginePool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EnginePoolConfigItem
{
    /**
     * Values for m_type. Only POOL and ENGINE are assigned by the constructors and tested by
     * isEngine and isEnginePool.
     */
    public static final String ENGINE_POOL_STRING = "POOL";
    public static final String ENGINE_STRING = "ENGINE";
    public static final String AWS_ENGINE_STRING = "AWS";

    private Integer m_id;
    private String m_name;
    private String m_type;
    private int m_siteCount;
    private String m_address;
    private String m_status;
    private int m_port;
    private List<String> m_associatedPools; // Engine Pool Names
    private List<EnginePoolConfigItem> m_engines;
    /**
     * No constructor sets this list, so it stays null until setSites runs, and addSite throws
     * NullPointerException before then.
     */
    private List<Integer> m_sites;
    /**
     * Starts as true for every item, whichever constructor builds it.
     */
    private boolean m_fieldsEditable = true;

    /**
     * Leaves type null, so isEngine and isEnginePool throw NullPointerException until setType is
     * called.
     */
    public EnginePoolConfigItem()
    {
    }

    /**
     * Builds a pool item. siteCount stays 0, and address, status and associatedPools stay null, so
     * addAssociatedPool fails on a pool item.
     */
    public EnginePoolConfigItem(ScanEnginePool pool)
    {
        m_id = pool.getID();
        m_name = pool.getName();
        setType(ENGINE_POOL_STRING);
        m_engines = new ArrayList<EnginePoolConfigItem>();
        // The values are cast through a raw Collection to view them as ScanEngine. This cast is
        // unchecked, so a value of another type fails only when the loop assigns it. Each engine
        // becomes a child built by the engine constructor.
        for (ScanEngine engine : (Collection<ScanEngine>) (Collection) pool.getScanEngines().values())
        {
            m_engines.add(new EnginePoolConfigItem(engine));
        }
    }

    public EnginePoolConfigItem(ScanEngine engine)
    {
        m_id = engine.getID();
        m_name = engine.getName();
        setType(ENGINE_STRING);
        // emptyList is immutable, so an engine item cannot hold children unless setEngines
        // replaces the list.
        m_engines = Collections.emptyList();
        m_siteCount = engine.getSites().size();
        // Virtual engines report an empty address instead of the engine's address.
        m_address = engine.isVirtual() ? "" : engine.getAddress();
        m_status = engine.getStatusString();
        // A fresh mutable list, so addAssociatedPool works on items built from an engine.
        m_associatedPools = new ArrayList<String>();
        m_port = engine.getPort();
    }

    public Integer getID()
    {
        return m_id;
    }

    public void setID(Integer id)
    {
        m_id = id;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public void setEngines(List<EnginePoolConfigItem> engines)
    {
        m_engines = engines;
    }

    public List<EnginePoolConfigItem> getEngines()
    {
        return m_engines;
    }

    @JsonIgnore
    public boolean isEngine()
    {
        // Compares on m_type, so it throws NullPointerException when the type is unset. A type
        // other than the two constants makes both checks false.
        return m_type.equals(ENGINE_STRING);
    }

    @JsonIgnore
    public boolean isEnginePool()
    {
        return m_type.equals(ENGINE_POOL_STRING);
    }

    public int getSiteCount()
    {
        return m_siteCount;
    }

    public void setSiteCount(int siteCount)
    {
        m_siteCount = siteCount;
    }

    public String getAddress()
    {
        return m_address;
    }

    public void setAddress(String address)
    {
        m_address = address;
    }

    public void setStatus(String status)
    {
        m_status = status;
    }

    public String getStatus()
    {
        return m_status;
    }

    public int getPort()
    {
        return m_port;
    }

    public void setPort(int port)
    {
        m_port = port;
    }

    public List<String> getAssociatedPools()
    {
        return m_associatedPools;
    }

    public void setAssociatedPools(List<String> associatedPools)
    {
        m_associatedPools = associatedPools;
    }

    @JsonIgnore
    public boolean addAssociatedPool(String associatedPool)
    {
        // Requires a non-null list. This holds after the engine constructor or setAssociatedPools,
        // but not after the pool or no-arg constructors.
        return m_associatedPools.add(associatedPool);
    }

    public List<Integer> getSites()
    {
        return m_sites;
    }

    public void setSites(List<Integer> sites)
    {
        m_sites = sites;
    }

    @JsonIgnore
    public boolean addSite(Integer site)
    {
        return m_sites.add(site);
    }

    public boolean isFieldsEditable()
    {
        return m_fieldsEditable;
    }

    public void setFieldsEditable(boolean fieldsEditable)
    {
        m_fieldsEditable = fieldsEditable;
    }
}
