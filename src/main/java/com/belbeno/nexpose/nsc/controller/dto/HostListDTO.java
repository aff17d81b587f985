package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The targets of a scan as text: the included and the excluded address ranges and host names,
 * each under the keys "ranges" and "hosts", and the included asset groups.
 */
public class HostListDTO {
    private final List<Integer> m_assetGroups = new ArrayList<>();
    private final Map<String, List<String>> m_inclusions;
    private final Map<String, List<String>> m_exclusions;

    /**
     * Any argument may be null for none.
     */
    public HostListDTO(Collection<AssetGroupID> assetGroups, List<AddressRange<IPAddress>> ranges, List<DNSName> hosts,
                       List<AddressRange<IPAddress>> excludedRanges, List<DNSName> excludedHosts) {
        if (assetGroups != null) {
            for (AssetGroupID assetGroup : assetGroups) {
                m_assetGroups.add(assetGroup.getID());
            }
        }
        m_inclusions = toMap(ranges, hosts);
        m_exclusions = toMap(excludedRanges, excludedHosts);
    }

    private static Map<String, List<String>> toMap(List<AddressRange<IPAddress>> ranges, List<DNSName> hosts) {
        Map<String, List<String>> map = new HashMap<>();
        List<String> rangeTexts = new ArrayList<>();
        if (ranges != null) {
            for (AddressRange<IPAddress> range : ranges) {
                rangeTexts.add(range.toString());
            }
        }
        List<String> hostNames = new ArrayList<>();
        if (hosts != null) {
            for (DNSName host : hosts) {
                hostNames.add(host.getCanonicalName());
            }
        }
        map.put("ranges", rangeTexts);
        map.put("hosts", hostNames);
        return map;
    }

    public List<Integer> getAssetGroups() {
        return m_assetGroups;
    }

    public Map<String, List<String>> getInclusions() {
        return m_inclusions;
    }

    public Map<String, List<String>> getExclusions() {
        return m_exclusions;
    }
}
