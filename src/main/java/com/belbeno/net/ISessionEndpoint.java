package com.belbeno.net;

/**
 * The end of a session: a network node, a port and an IP protocol number.
 */
public interface ISessionEndpoint {

    INetworkNode getNetworkNode();

    int getPort();

    /**
     * @return the IP protocol number, such as {@link IPPacket#IPPROTO_TCP}
     */
    int getProtocol();
}
