package com.belbeno.net;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A network address: an IP address or a DNS name.
 *
 * @param <T> the concrete address type, so that addresses of one type compare with each other
 */
public interface IAddress<T extends IAddress<T>> extends Comparable<T>, Serializable {

    /**
     * @return the address as an {@link InetAddress}; a name is resolved, and gives null when it
     *         does not resolve
     */
    InetAddress inetAddress();
}
