package com.belbeno.net;

/**
 * A network interface of this machine, by name.
 */
public abstract class NetworkInterface {

    private final String m_name;

    protected NetworkInterface(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
