package com.belbeno.nexpose.scan.nmap;

import com.belbeno.net.INetworkNode;

/**
 * Receives what an Nmap run found about each network node.
 */
public interface INmapHostCallback
{
    /**
     * A port of the node, with its state and the reason Nmap gives for it.
     */
    void handle(INetworkNode node, NmapPortProtocol protocol, Integer port, NmapPortState state, String reason);

    /**
     * An operating system match of the node, with its accuracy.
     */
    void handle(INetworkNode node, String vendor, String family, String generation, String type, String name,
            String accuracy);

    /**
     * The TCP sequence prediction index of the node.
     */
    void handle(INetworkNode node, String tcpSequenceIndex);

    /**
     * The status of the node, with its MAC address (or null) and the times Nmap scanned it.
     */
    void handle(INetworkNode node, String macAddress, String startTime, String endTime, NmapHostState state,
            String reason);

    /**
     * A node that Nmap was told about by a host hint.
     */
    void handle(INetworkNode node);
}
