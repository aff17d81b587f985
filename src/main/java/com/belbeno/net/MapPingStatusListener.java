package com.belbeno.net;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Keeps the ping status of each host in a map.
 */
public class MapPingStatusListener implements IPingStatusListener {

    private final HashMap<InetAddress, Byte> m_statuses;

    /**
     * @param expectedHosts the number of hosts that will be pinged
     */
    public MapPingStatusListener(int expectedHosts) {
        m_statuses = new HashMap<>(Math.max(16, expectedHosts * 2));
    }

    @Override
    public synchronized void hostStatus(InetAddress host, byte status) {
        m_statuses.put(host, status);
    }

    /**
     * @return the status of each host pinged, keyed by the host
     */
    public synchronized HashMap<InetAddress, Byte> getHostStatusMap() {
        return new HashMap<>(m_statuses);
    }
}
