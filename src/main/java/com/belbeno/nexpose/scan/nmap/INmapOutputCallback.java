package com.belbeno.nexpose.scan.nmap;

import com.belbeno.net.INetworkNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;

/**
 * Processes the output of an Nmap run, passing the progress of its tasks and what it found about
 * each host to the callbacks.
 */
public interface INmapOutputCallback
{
    /**
     * @param inputstream The Nmap output.
     * @param networknodemap The network nodes of each scanned address, which host results are
     *        reported for.
     * @throws IOException if the output cannot be read or understood.
     */
    void handle(InputStream inputstream, Map<InetAddress, Set<INetworkNode>> networknodemap,
            INmapTaskCallback nmaptaskcallback, INmapHostCallback nmaphostcallback) throws IOException;
}
