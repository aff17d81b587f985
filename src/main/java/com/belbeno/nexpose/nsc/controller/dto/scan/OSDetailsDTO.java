/*
 * Builds one details record per operating system ID from summary rows, adding up their counts and
 * linking IDs that share a vendor and product. getMapByOperatingSystemID creates a record the
 * first time an ID appears and adds each row's count to its instances. It also groups IDs under a
 * vendor-plus-product key. A final pass adds each group's IDs to the record of every member, so
 * getIDs returns the related group while getID keeps the ID the record was created with.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.google.common.base.Strings;
import com.belbeno.fingerprint.FingerprintUtils;
import com.belbeno.lang.Collections;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemSummary;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class OSDetailsDTO
{
    private OperatingSystemID m_id;
    private Set<OperatingSystemID> m_ids;
    private String m_os;
    private String m_architecture;
    private String m_vendor;
    private String m_osDescription;
    private int m_instances;

    public OSDetailsDTO(OperatingSystemID id, String os, String architecture, String vendor, String osDescription)
    {
        m_os = os;
        m_architecture = architecture;
        m_vendor = vendor;
        m_osDescription = osDescription;
        // Instances start at zero; the static builder then adds each row's count through
        // setInstances.
        m_instances = 0;

        m_id = id;
        // Seeds the ID set with the creating ID.
        addOSID(id);
    }

    public void addOSID(OperatingSystemID operatingSystemID)
    {
        addOSIDs(Collections.setOf(operatingSystemID));
    }

    public void addOSIDs(Set<OperatingSystemID> operatingSystemIDSet)
    {
        // The set is created on first add, which the constructor triggers, so a constructed object
        // does not return null from getIDs.
        if (m_ids == null) {
            m_ids = new HashSet<>();
        }
        m_ids.addAll(operatingSystemIDSet);
    }

    /**
     * Returns the group of related OperatingSystemIDs
     */
    public Set<OperatingSystemID> getIDs()
    {
        return m_ids;
    }

    /**
     * Returns the OperatingSystemID this model was created with.
     */
    public OperatingSystemID getID()
    {
        return m_id;
    }

    public String getOs()
    {
        return m_os;
    }

    public String getArchitecture()
    {
        return m_architecture;
    }

    public String getVendor()
    {
        return m_vendor;
    }

    public String getOsDescription()
    {
        return m_osDescription;
    }

    public int getInstances()
    {
        return m_instances;
    }

    public void setInstances(int instances)
    {
        m_instances = instances;
    }

    /**
     * Converts an {@link OperatingSystemSummary} collection into a map of details keyed by operating system ID.
     */
    public static HashMap<OperatingSystemID, OSDetailsDTO> getMapByOperatingSystemID(Collection<OperatingSystemSummary> operatingSystemModelList)
    {
        HashMap<OperatingSystemID, OSDetailsDTO> osModelMap = new HashMap<>();
        HashMap<String, Set<OperatingSystemID>> relatedOSIDMap = new HashMap<>();
        for (OperatingSystemSummary operatingSystemSummary : operatingSystemModelList)
        {
            OperatingSystemID subOSID = operatingSystemSummary.getID();
            // A repeated ID reuses the existing record, so product, architecture and description
            // come from the first row seen for that ID.
            OSDetailsDTO model = osModelMap.get(subOSID);
            // Computed outside the branch because the related-ID key below also needs it.
            String vendor = FingerprintUtils.unknownFingerprintToNull(operatingSystemSummary.getVendor());
            if (model == null)
            {
                String arch =  FingerprintUtils.unknownFingerprintToNull(operatingSystemSummary.getArchitecture());
                String desc = operatingSystemSummary.getDescription();
                // A null or empty description falls back to a fixed label.
                if (Strings.isNullOrEmpty(desc))
                    desc = "Unknown OS";
                // Only the literal text "null" becomes empty; an actual null architecture stays
                // null.
                if ("null".equals(arch))
                    arch ="";
                model = new OSDetailsDTO(subOSID, operatingSystemSummary.getProduct(), arch, vendor, desc);

                osModelMap.put(subOSID, model);
            } else
            {
                // The ID is already in this record's HashSet, so this add leaves the set
                // unchanged.
                model.addOSID(subOSID);
            }
            // Vendor and product joined by a space, or the product alone when vendor is null;
            // vendor "V" with product "P" gives the key "V P".
            String relatedOSKey = vendor != null ? vendor +" "+ operatingSystemSummary.getProduct(): operatingSystemSummary.getProduct();
            if (!relatedOSIDMap.containsKey(relatedOSKey)) {
                relatedOSIDMap.put(relatedOSKey, new HashSet<>());
            }
            Set<OperatingSystemID> relatedOSIDSet = relatedOSIDMap.get(relatedOSKey);
            relatedOSIDSet.add(subOSID);
            // Counts add up across rows with the same ID; rows with counts 3 and 2 leave instances
            // at 5.
            model.setInstances(model.getInstances() + operatingSystemSummary.getCount());
        }

        // Give each model every ID that shares its vendor and product key.
        relatedOSIDMap.values().stream().forEach(set -> set.stream().forEach(id -> osModelMap.get(id).addOSIDs(set)));

        return osModelMap;
    }
}
