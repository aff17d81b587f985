package com.belbeno.model.asset.types;

/**
 * The IP protocols of endpoints, with their protocol numbers.
 */
public enum ProtocolType {
    IP(0), ICMP(1), IGMP(2), GGP(3), TCP(6), PUP(12), UDP(17), IDP(22), ESP(50), ND(77), RAW(255);

    private final int m_number;

    ProtocolType(int number) {
        m_number = number;
    }

    /**
     * @return the IP protocol number
     */
    public int getNumber() {
        return m_number;
    }
}
