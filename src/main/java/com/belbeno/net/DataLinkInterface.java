package com.belbeno.net;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A network interface of this machine with its IP bindings.
 */
public class DataLinkInterface extends NetworkInterface {

    private final NetworkInterfaceBinding[] m_bindings;

    private DataLinkInterface(java.net.NetworkInterface networkInterface) {
        super(networkInterface.getName());
        List<NetworkInterfaceBinding> bindings = new ArrayList<>();
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
            bindings.add(new IPBinding(this, address));
        }
        m_bindings = bindings.toArray(new NetworkInterfaceBinding[0]);
    }

    public NetworkInterfaceBinding[] getBindings() {
        return m_bindings.clone();
    }

    /**
     * @return the interfaces of this machine that are up, loopback aside
     * @throws SocketException if the interfaces cannot be listed
     */
    public static NetworkInterface[] getInterfaces() throws SocketException {
        List<NetworkInterface> interfaces = new ArrayList<>();
        for (java.net.NetworkInterface networkInterface : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                interfaces.add(new DataLinkInterface(networkInterface));
            }
        }
        return interfaces.toArray(new NetworkInterface[0]);
    }
}
