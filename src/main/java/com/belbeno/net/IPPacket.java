package com.belbeno.net;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * The IP protocol numbers, as IPPROTO_ constants named after their protocols.
 */
public final class IPPacket {

    public static final byte IPPROTO_IP = 0;
    public static final byte IPPROTO_ICMP = 1;
    public static final byte IPPROTO_IGMP = 2;
    public static final byte IPPROTO_TCP = 6;
    public static final byte IPPROTO_UDP = 17;
    public static final byte IPPROTO_IPV6 = 41;
    public static final byte IPPROTO_ICMPV6 = 58;

    private IPPacket() {
    }

    /**
     * @return the lower-case name of the protocol number ("tcp" for 6), or the number itself when
     *         it has no IPPROTO_ constant
     */
    public static String toProtocolName(byte protocol) {
        for (Field field : IPPacket.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("IPPROTO_") && field.getByte(null) == protocol) {
                    return field.getName().substring("IPPROTO_".length()).toLowerCase(Locale.ROOT);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return Integer.toString(protocol & 0xff);
    }
}
