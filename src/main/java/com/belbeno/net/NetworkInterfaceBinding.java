package com.belbeno.net;

/**
 * An address that a network interface is bound to.
 */
public abstract class NetworkInterfaceBinding {

    private final NetworkInterface m_interface;

    protected NetworkInterfaceBinding(NetworkInterface networkInterface) {
        m_interface = networkInterface;
    }

    public NetworkInterface getInterface() {
        return m_interface;
    }
}
