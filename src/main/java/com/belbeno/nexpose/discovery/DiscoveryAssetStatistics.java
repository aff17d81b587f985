/*
 * Holds six integer counters for a virtualization platform. Each counter has a getter and a
 * setter, and every setter rejects values below zero with IllegalArgumentException, so every field
 * stays at zero or above. A counter that is never set reads as 0.
 */
package com.belbeno.nexpose.discovery;

/**
 * Model used to store virtualization platform statistics.
 */
public class DiscoveryAssetStatistics {

    /**
     * Int fields start at 0, and no setter accepts a negative value, so 0 is the lowest value any
     * getter can return.
     */
    private int m_numberVirtualMachines;
    private int m_numberHosts;
    private int m_numberDataCenters;
    private int m_numberOnlineGuests;
    private int m_numberOfflineGuests;
    private int m_numberVConnections;

    public int getNumberVirtualMachines() {
        return m_numberVirtualMachines;
    }

    public void setNumberVirtualMachines(int numberVirtualMachines) {
        // Zero is accepted. For example, -1 throws before the assignment, so the earlier count is
        // kept.
        if (numberVirtualMachines < 0)
            throw new IllegalArgumentException("The number of managed virtual machines cannot be a negative number.");
        m_numberVirtualMachines = numberVirtualMachines;
    }

    public int getNumberHosts() {
        return m_numberHosts;
    }

    public void setNumberHosts(int numberHosts) {
        if (numberHosts < 0)
            throw new IllegalArgumentException("The number of managed hosts cannot be a negative number.");
        m_numberHosts = numberHosts;
    }

    public int getNumberDataCenters() {
        return m_numberDataCenters;
    }

    public void setNumberDataCenters(int numberDataCenters) {
        if (numberDataCenters < 0)
            throw new IllegalArgumentException("The number of managed data centers cannot be a negative number.");
        m_numberDataCenters = numberDataCenters;
    }

    /**
     * The online and offline guest counts are set independently, and nothing here ties their sum
     * to the virtual machine count.
     */
    public int getNumberOnlineGuests() {
        return m_numberOnlineGuests;
    }

    public void setNumberOnlineGuests(int numberOnlineGuests) {
        if (numberOnlineGuests < 0)
            throw new IllegalArgumentException("The number of managed online guests cannot be a negative number.");
        m_numberOnlineGuests = numberOnlineGuests;
    }

    public int getNumberOfflineGuests() {
        return m_numberOfflineGuests;
    }

    public void setNumberOfflineGuests(int numberOfflineGuests) {
        if (numberOfflineGuests < 0)
            throw new IllegalArgumentException("The number of managed offline guests cannot be a negative number.");
        m_numberOfflineGuests = numberOfflineGuests;
    }

    public int getNumberVConnections() {
        return m_numberVConnections;
    }

    /**
     * The rule is the same as the other setters: 0 and any positive int are stored, and anything
     * negative throws.
     */
    public void setNumberVConnections(int numberVConnections) {
        if (numberVConnections < 0)
            throw new IllegalArgumentException("The number of managed vConnections cannot be a negative number.");
        m_numberVConnections = numberVConnections;
    }
}
