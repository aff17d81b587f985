package com.belbeno.net;

import java.net.InetAddress;

/**
 * Turns addresses into IP addresses: a DNS name is resolved.
 */
public class HostnameToIPAddressCanonicalizer {

    /**
     * @return the IP address, or null for a name that does not resolve
     */
    public IPAddress canonicalize(IAddress<?> address) {
        if (address instanceof IPAddress) {
            return (IPAddress) address;
        }
        InetAddress inet = address == null ? null : address.inetAddress();
        return inet == null ? null : new IPAddress(inet);
    }
}
