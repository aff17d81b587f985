package com.belbeno.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds out whether hosts are alive, by an ICMP echo or by TCP connections to ports.
 */
public class Pinger {

    /** Ping with an ICMP echo request. */
    public static final int ICMP_ECHO = 1;
    /** Ping with TCP connections to the ports. */
    public static final int TCP = 4;

    private static final int TIMEOUT = 3000;

    private final int m_type;
    private final int[] m_ports;
    private final NetworkInterface m_interface;
    private final List<IPingStatusListener> m_listeners = new CopyOnWriteArrayList<>();

    /**
     * @param type {@link #ICMP_ECHO} or {@link #TCP}
     * @param ports the ports that a TCP ping tries
     * @param networkInterface the interface to ping from, null for any
     */
    public Pinger(int type, int[] ports, NetworkInterface networkInterface) {
        if (type != ICMP_ECHO && type != TCP) {
            throw new IllegalArgumentException("Unknown ping type: " + type);
        }
        m_type = type;
        m_ports = ports == null ? new int[0] : ports.clone();
        m_interface = networkInterface;
    }

    public void addStatusListener(IPingStatusListener listener) {
        m_listeners.add(listener);
    }

    /**
     * Pings the host and tells the listeners its status: a TCP ping finds a host alive when a
     * port accepts or refuses the connection, and filtered when all ports time out.
     */
    public void pingHost(InetAddress host) throws IOException {
        byte status;
        if (m_type == ICMP_ECHO) {
            status = host.isReachable(m_interface, 0, TIMEOUT) ? IPingStatusListener.ALIVE : IPingStatusListener.DEAD;
        } else {
            status = IPingStatusListener.DEAD;
            for (int port : m_ports) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                    status = IPingStatusListener.ALIVE;
                } catch (ConnectException e) {
                    status = IPingStatusListener.ALIVE;
                } catch (SocketTimeoutException e) {
                    status = IPingStatusListener.FILTERED;
                }
                if (status == IPingStatusListener.ALIVE) {
                    break;
                }
            }
        }
        for (IPingStatusListener listener : m_listeners) {
            listener.hostStatus(host, status);
        }
    }
}
