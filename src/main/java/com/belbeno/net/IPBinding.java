package com.belbeno.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * An IP address of a network interface.
 */
public class IPBinding extends NetworkInterfaceBinding {

    /** The kernel's IPv4 routing table. */
    private static final Path ROUTE_TABLE = Paths.get("/proc/net/route");

    private final InetAddress m_address;

    public IPBinding(NetworkInterface networkInterface, InetAddress address) {
        super(networkInterface);
        m_address = address;
    }

    public InetAddress getAddress() {
        return m_address;
    }

    /**
     * @return the gateway of the interface's default route, or null if it has none or the
     *         routing table cannot be read
     */
    public InetAddress getDefaultGateway() {
        if (!Files.isReadable(ROUTE_TABLE)) {
            return null;
        }
        try (BufferedReader reader = Files.newBufferedReader(ROUTE_TABLE)) {
            reader.readLine();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 2 && fields[0].equals(getInterface().getName()) && fields[1].equals("00000000")) {
                    long gateway = Long.parseLong(fields[2], 16);
                    // The table holds addresses in the host's (little-endian) byte order.
                    return InetAddress.getByAddress(new byte[] {(byte) gateway, (byte) (gateway >> 8), (byte) (gateway >> 16), (byte) (gateway >> 24)});
                }
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return null;
    }
}
