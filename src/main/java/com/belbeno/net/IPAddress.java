package com.belbeno.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * An IPv4 or IPv6 address, held as its network-order bytes.
 */
public class IPAddress implements IAddress<IPAddress> {

    private static final long serialVersionUID = 1L;

    /** The lowest IPv4 address, 0.0.0.0. */
    public static final IPAddress MIN_IP4_ADDR = new IPAddress(new byte[4]);

    private final byte[] m_address;

    /**
     * Parses an IPv4 dotted quad or an IPv6 literal; no name is looked up.
     *
     * @param address the address text
     * @throws InvalidAddressException if the text is no IP address
     */
    public IPAddress(String address) throws InvalidAddressException {
        m_address = parse(address);
        if (m_address == null) {
            throw new InvalidAddressException("Invalid IP address: " + address);
        }
    }

    /**
     * @param address the address bytes, 4 for IPv4 or 16 for IPv6
     */
    public IPAddress(byte[] address) {
        if (address == null || (address.length != 4 && address.length != 16)) {
            throw new IllegalArgumentException("An IP address has 4 or 16 bytes");
        }
        m_address = address.clone();
    }

    public IPAddress(InetAddress address) {
        this(address.getAddress());
    }

    /**
     * @return the bytes of an IPv4 address held in an int, most significant first
     */
    public static byte[] intToBytes(int address) {
        return new byte[] {(byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address};
    }

    /**
     * @return the address bytes of the text, or null if it is no IP address
     */
    static byte[] parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.indexOf(':') >= 0) {
            if (!value.matches("[0-9a-fA-F:.]+")) {
                return null;
            }
            try {
                // A literal with a colon is parsed without any name lookup.
                byte[] bytes = InetAddress.getByName(value).getAddress();
                return bytes.length == 16 ? bytes : null;
            } catch (UnknownHostException e) {
                return null;
            }
        }
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty() || parts[i].length() > 3 || !parts[i].chars().allMatch(Character::isDigit)) {
                return null;
            }
            int octet = Integer.parseInt(parts[i]);
            if (octet > 255) {
                return null;
            }
            bytes[i] = (byte) octet;
        }
        return bytes;
    }

    /**
     * @return a copy of the address bytes
     */
    public byte[] getAddress() {
        return m_address.clone();
    }

    public boolean isIPv4() {
        return m_address.length == 4;
    }

    /**
     * @return the address as an unsigned number
     */
    public BigInteger toBigInteger() {
        return new BigInteger(1, m_address);
    }

    /**
     * @return the address of the given number with this address's length
     */
    IPAddress withValue(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[m_address.length];
        int length = Math.min(raw.length, bytes.length);
        System.arraycopy(raw, raw.length - length, bytes, bytes.length - length, length);
        return new IPAddress(bytes);
    }

    /**
     * @return the address one above this one, wrapping past the highest address
     */
    public IPAddress nextAddress() {
        return withValue(toBigInteger().add(BigInteger.ONE));
    }

    /**
     * @return the address one below this one, wrapping below the lowest address
     */
    public IPAddress previousAddress() {
        BigInteger value = toBigInteger().subtract(BigInteger.ONE);
        if (value.signum() < 0) {
            value = BigInteger.ONE.shiftLeft(m_address.length * 8).subtract(BigInteger.ONE);
        }
        return withValue(value);
    }

    @Override
    public InetAddress inetAddress() {
        try {
            return InetAddress.getByAddress(m_address);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * IPv4 addresses order before IPv6 ones; addresses of one family order by value.
     */
    @Override
    public int compareTo(IPAddress other) {
        if (m_address.length != other.m_address.length) {
            return m_address.length - other.m_address.length;
        }
        return toBigInteger().compareTo(other.toBigInteger());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IPAddress && Arrays.equals(m_address, ((IPAddress) other).m_address);
    }

    /**
     * An IPv4 address hashes to its value, 127.0.0.1 to 0x7F000001.
     */
    @Override
    public int hashCode() {
        return isIPv4() ? toBigInteger().intValue() : Arrays.hashCode(m_address);
    }

    /**
     * @return the dotted quad of an IPv4 address, or the text form of an IPv6 address
     */
    @Override
    public String toString() {
        if (isIPv4()) {
            return (m_address[0] & 0xff) + "." + (m_address[1] & 0xff) + "." + (m_address[2] & 0xff) + "." + (m_address[3] & 0xff);
        }
        return inetAddress().getHostAddress();
    }
}
