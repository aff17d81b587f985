package com.belbeno.assessment.plugin.net;

import com.belbeno.net.NetUtils;

import java.util.Arrays;

/**
 * The ports that a scan probes: the ports and port ranges of a list, less those excluded. The
 * full list is worked out when the list is pinned.
 */
public class PortScanList {

    private final String m_included;
    private final String m_excluded;
    private int[] m_fullPortList;

    /**
     * @param included the ports and ranges to scan, such as "22,80,8000-8080"
     * @param excluded the ports and ranges not to scan, null or empty for none
     */
    public PortScanList(String included, String excluded) {
        m_included = included;
        m_excluded = excluded;
    }

    /**
     * Works out the full list of ports.
     *
     * @throws IllegalArgumentException if a list holds an entry that is no port or range
     */
    public void pinPortList() {
        int[] included = m_included == null || m_included.trim().isEmpty() ? new int[0] : NetUtils.parsePortList(m_included);
        int[] excluded = m_excluded == null || m_excluded.trim().isEmpty() ? new int[0] : NetUtils.parsePortList(m_excluded);
        m_fullPortList = Arrays.stream(included).filter(port -> Arrays.binarySearch(excluded, port) < 0).toArray();
    }

    /**
     * @return the ports to scan in ascending order, or null before the list is pinned
     */
    public int[] getFullPortList() {
        return m_fullPortList == null ? null : m_fullPortList.clone();
    }
}
