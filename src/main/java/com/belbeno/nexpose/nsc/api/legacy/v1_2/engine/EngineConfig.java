package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains all of the configuration attributes of the given engine,
 * sans the active data (statistics and scan information) of the engine when
 * obtained by the engine activity data request. 
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class EngineConfig extends EngineData {
    /** 
     * The associated sites are the list of sites for which this engine can be
     * used for on-premise scans.
     */
    protected List<EngineSite> m_sites;

    /**
     * Constructor for EngineConfig, a default constructor is necessary for 
     * serialization.
     */
    public EngineConfig() {
        // A new config starts with no sites, port 40814 and silo scope; unmarshalling then
        // overwrites these from the XML.
        setSites(new ArrayList<EngineSite>());
        setPort(40814);
        setScope(MultiTenancyScope.SILO);
    }

    /**
     * Constructor for EngineConfig.
     * 
     * @param id The unique identifier for the engine.
     * @param name The unique name of the engine.
     * @param address The IP address of the engine.
     * @param port The port for the engine.
     * @param scope The scope that the engine belongs to, global, silo, or OEM.
     */
    public EngineConfig(int id, String name,
            String address, int port, MultiTenancyScope scope) {
        // The base constructor does not set the scope, so it is set here afterwards.
        super(id, name, address, port);
        setSites(new ArrayList<EngineSite>());
        setScope(scope);
    }

    /**
     * @return the sites
     */
    @XmlElement(name = "Site")
    public List<EngineSite> getSites() {
        return m_sites;
    }

    /**
     * @param m_sites the sites to set
     */
    public void setSites(List<EngineSite> m_sites) {
        if (m_sites == null) {
            throw new IllegalArgumentException("The list of sites cannot be null");
        }
        this.m_sites = m_sites;
    }
    
    /**
     * Adds the given site as a member of the assigned sites to the engine.
     * @param site The site to add.
     */
    public void addSite(EngineSite site) {
        if (site == null) {
            throw new IllegalArgumentException("The site cannot be null");
        }
        // A duplicate site is added again; the list does not check for repeats.
        m_sites.add(site);
    }
    
    /**
     * Removes the given site from the list of assigned sites for the engine.
     * @param site The site to remove.
     * @return Whether or not the site was removed.
     */
    public boolean removeSite(EngineSite site) {
        return m_sites.remove(site);
    }

    /**
     * Returns whether or not the engine has any assigned sites.
     * @return Whether or not the engine has any assigned sites.
     */
    public boolean hasSites() {
        // The null check also covers a subclass that leaves the list unset.
        return ((m_sites != null) && !m_sites.isEmpty());
    }

    /**
     * @return A scan engine representation of this data.
     */
    public ScanEngine toScanEngine() {
        // Only ID, address, port, name and sites are copied; the scope is not carried into the
        // ScanEngine.
        ScanEngine engine = new ScanEngine();
        engine.setID(getID());
        engine.setAddress(getAddress());
        engine.setPort(getPort());
        engine.setName(getName());
        if (hasSites()) { /* set sites if there are any */
            for (EngineSite site : getSites()) {
                engine.addSite(site.getID(), site.getName());
            }
        }
        return engine;
    }
}
