package com.belbeno.net;

import java.net.InetAddress;

/**
 * Learns the status of each host that a {@link Pinger} pings.
 */
public interface IPingStatusListener {

    /** The host answered. */
    byte ALIVE = 1;
    /** The host did not answer. */
    byte DEAD = 2;
    /** Something answered for the host that blocks the probe, such as a firewall. */
    byte FILTERED = 3;
    /** The host's name did not resolve. */
    byte UNRESOLVED = 4;

    void hostStatus(InetAddress host, byte status);
}
