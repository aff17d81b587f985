/*
 * Value object describing a network service found on an asset: its address, port, protocol name,
 * node, device type and the name to display. The constructor converts the protocol number to a
 * name and picks the display name, which is the fingerprint when it is non-empty and the service
 * name otherwise. Equality and hashing use only address, port, protocol and display name, so two
 * services that differ only in node ID, device type or raw service name count as the same entry.
 */
package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.util.ObjectUtils;

import java.util.Objects;

public class PCIRemoteServiceSpecialNotes {

    private IAddress<?> m_ipAddress;

    private String m_serviceName;

    private String m_serviceFingerPrint;

    private String m_deviceType;

    private long m_nodeID;

    private int m_port;

    private String m_protocol;

    private String m_serviceDisplayName;

    /**
     * The display name is chosen only here; calling `setServiceName` or `setServiceFingerPrint`
     * later does not update it.
     */
    public PCIRemoteServiceSpecialNotes(IAddress<?> ipAddress, String serviceName, String serviceFingerPrint,
            String deviceType, long nodeID, int port, byte protocol) {
        setServiceName(serviceName);
        setIPAddress(ipAddress);
        setServiceFingerPrint(serviceFingerPrint);
        setDeviceType(deviceType);
        setNodeID(nodeID);
        setPort(port);
        setProtocol(protocol);

        if (serviceFingerPrint != null && !serviceFingerPrint.isEmpty()) {
            setServiceDisplayName(serviceFingerPrint);
        } else {
            setServiceDisplayName(serviceName);
        }
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return m_serviceName;
    }

    /**
     * @param serviceName
     *            the serviceName to set
     */
    public void setServiceName(String serviceName) {
        m_serviceName = serviceName;
    }

    /**
     * @return the IPAddress
     */
    public IAddress<?> getIPAddress() {
        return m_ipAddress;
    }

    /**
     * @param ipAddress
     *            the IPAddress to set
     */
    public void setIPAddress(IAddress<?> ipAddress) {
        m_ipAddress = ipAddress;
    }

    /**
     * @return the serviceFingerPrint
     */
    public String getServiceFingerPrint() {
        return m_serviceFingerPrint;
    }

    /**
     * @param serviceFingerPrint
     *            the serviceFingerPrint to set
     */
    public void setServiceFingerPrint(String serviceFingerPrint) {
        m_serviceFingerPrint = serviceFingerPrint;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return m_deviceType;
    }

    /**
     * @param deviceType
     *            the deviceType to set
     */
    public void setDeviceType(String deviceType) {
        m_deviceType = deviceType;
    }

    public void setNodeID(long nodeID) {
        m_nodeID = nodeID;
    }

    public long getNodeID() {
        return m_nodeID;
    }

    public void setPort(int port) {
        m_port = port;
    }

    /**
     * Returns the `int` port widened to `long`.
     */
    public long getPort() {
        return m_port;
    }

    public String getProtocol() {
        return m_protocol;
    }

    /**
     * Stores the protocol's name as given by `IPPacket.toProtocolName`, not the byte, so equality
     * compares names.
     */
    public void setProtocol(byte protocol) {
        m_protocol = IPPacket.toProtocolName(protocol);
    }

    public void setServiceDisplayName(String displayName) {
        m_serviceDisplayName = displayName;
    }

    public String getServiceDisplayName() {
        return m_serviceDisplayName;
    }

    /**
     * Uses the same four fields as `equals`; changing any of them while the object is in a
     * hash-based collection leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(new Object[]{m_ipAddress, m_port, m_protocol, m_serviceDisplayName});
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for null or any other type, and also compares subclass instances field by
        // field.
        if (!(o instanceof PCIRemoteServiceSpecialNotes)) {
            return false;
        }

        PCIRemoteServiceSpecialNotes service = (PCIRemoteServiceSpecialNotes) o;
        return Objects.equals(m_ipAddress, service.m_ipAddress)
                && Objects.equals(m_port, service.m_port)
                && Objects.equals(m_protocol, service.m_protocol)
                && Objects.equals(m_serviceDisplayName, service.m_serviceDisplayName);
    }
}
