/*
 * Accumulates the results gathered for a single scanned node: identity values such as IP, MAC,
 * host type, node ID and scan ID, plus collections of aliases, databases, fingerprints, endpoints,
 * software, users, groups, vulnerabilities, files and directories. The constructor creates every
 * collection up front, so the add methods can be called at once. Most setters and adders return
 * this so calls can be chained while a node is built. The getters hand back the live internal
 * collections, so changes made through them show up in the DTO.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanNodeDTO
{
    private String m_hostType;
    private String m_mac;
    private String m_ip;
    private List<String> m_aliases;

    private String m_osType;
    private String m_osImageName;
    private long m_scanID;
    private String m_nodeIDType;
    private String m_nodeID;

    private List<String> m_databases;
    private List<OperatingSystemFingerprintDTO> m_osFPs;
    private List<EndpointDTO> m_endpoints;
    private List<String> m_software;
    /**
     * Users and groups are hash sets, so adding the same name twice keeps one entry, and iteration
     * order does not follow insertion order.
     */
    private Set<String> m_users;
    private Set<String> m_groups;
    private List<VulnerabilityDTO> m_vulnerabilities;
    /**
     * Files and directories map each name string to a size; adding an existing key again replaces
     * its size instead of creating a second entry.
     */
    private Map<String, Long> m_files;
    private Map<String, Long> m_directories;

    public ScanNodeDTO()
    {
        // Creating all ten collections here is what lets the add methods skip null checks;
        // setVulnerabilities is the only setter that can later replace one of them.
        m_aliases = new ArrayList<String>();
        m_databases = new ArrayList<String>();
        m_osFPs = new ArrayList<OperatingSystemFingerprintDTO>();
        m_endpoints = new ArrayList<EndpointDTO>();
        m_software = new ArrayList<String>();
        m_users = new HashSet<String>();
        m_groups = new HashSet<String>();
        m_vulnerabilities = new ArrayList<VulnerabilityDTO>();
        m_files = new HashMap<String, Long>();
        m_directories = new HashMap<String, Long>();
    }

    public long getScanID()
    {
        return m_scanID;
    }

    public ScanNodeDTO setScanID(long scanID)
    {
        m_scanID = scanID;
        return this;
    }

    public String getNodeIDType()
    {
        return m_nodeIDType;
    }

    public ScanNodeDTO setNodeIDType(String nodeIDType)
    {
        m_nodeIDType = nodeIDType;
        return this;
    }

    public String getNodeID()
    {
        return m_nodeID;
    }

    public ScanNodeDTO setNodeID(String nodeID)
    {
        m_nodeID = nodeID;
        return this;
    }

    public List<VulnerabilityDTO> getVulnerabilities()
    {
        return m_vulnerabilities;
    }

    /**
     * Adopts the given list itself as the internal list, so later addVulnerability calls append to
     * the caller's list; the list must be non-null and modifiable for addVulnerability to keep
     * working.
     */
    public ScanNodeDTO setVulnerabilities(List<VulnerabilityDTO> vulnerabilities)
    {
        m_vulnerabilities = vulnerabilities;
        return this;
    }

    public ScanNodeDTO addVulnerability(VulnerabilityDTO vulnerability)
    {
        m_vulnerabilities.add(vulnerability);
        return this;
    }

    public ScanNodeDTO addUser(String user)
    {
        m_users.add(user);
        return this;
    }

    public ScanNodeDTO addGroup(String group)
    {
        m_groups.add(group);
        return this;
    }

    public Collection<String> getGroups()
    {
        return m_groups;
    }

    /**
     * Declared as a Collection rather than a Set, but the object returned is the internal HashSet,
     * so adding through it still drops duplicates.
     */
    public Collection<String> getUsers()
    {
        return m_users;
    }

    public List<EndpointDTO> getEndpoints()
    {
        return m_endpoints;
    }

    public ScanNodeDTO addEndpointDTO(EndpointDTO endpoint)
    {
        m_endpoints.add(endpoint);
        return this;
    }

    public ScanNodeDTO addSoftware(String software)
    {
        m_software.add(software);
        return this;
    }

    public List<String> getSoftware()
    {
        return m_software;
    }

    public ScanNodeDTO addFile(String file, long size)
    {
        m_files.put(file, size);
        return this;
    }
    
    /**
     * Records the file with size -1, the value used here when no size is given; if the file was
     * already added with a real size, that size is overwritten by -1.
     */
    public ScanNodeDTO addFile(String file)
    {
        m_files.put(file, -1L);
        return this;
    }

    public ScanNodeDTO addDirectory(String directory, long size)
    {
        m_directories.put(directory, size);
        return this;
    }

    /**
     * Works like addFile without a size: the directory is stored with -1, which replaces any size
     * recorded earlier for it.
     */
    public ScanNodeDTO addDirectory(String directory)
    {
        m_directories.put(directory, -1L);
        return this;
    }

    public Map<String, Long> getFiles()
    {
        return m_files;
    }

    public Map<String, Long> getDirectories()
    {
        return m_directories;
    }

    public List<OperatingSystemFingerprintDTO> getOsFps()
    {
        return m_osFPs;
    }

    public ScanNodeDTO addOsFP(OperatingSystemFingerprintDTO configuration)
    {
        m_osFPs.add(configuration);
        return this;
    }

    public ScanNodeDTO addDatabase(String database)
    {
        m_databases.add(database);
        return this;
    }

    public List<String> getDatabases()
    {
        return m_databases;
    }

    public ScanNodeDTO setOsType(String osType)
    {
        m_osType = osType;
        return this;
    }

    public String getOsType()
    {
        return m_osType;
    }

    public ScanNodeDTO setOsImageName(String imageName)
    {
        m_osImageName = imageName;
        return this;
    }

    public String getOsImageName()
    {
        return m_osImageName;
    }

    public ScanNodeDTO setMac(String mac)
    {
        m_mac = mac;
        return this;
    }

    public String getMac()
    {
        return m_mac;
    }

    /**
     * Unlike the other adders this returns void, so it cannot be placed inside a chain of calls.
     */
    public void addAlias(String alias)
    {
        m_aliases.add(alias);
    }

    public List<String> getAliases()
    {
        return m_aliases;
    }

    public ScanNodeDTO setIP(String ip)
    {
        m_ip = ip;
        return this;
    }

    public String getIP()
    {
        return m_ip;
    }

    public ScanNodeDTO setHostType(String hostType)
    {
        m_hostType = hostType;
        return this;
    }

    public String getHostType()
    {
        return m_hostType;
    }

}
