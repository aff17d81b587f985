package com.belbeno.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Parsing and checking of addresses, address ranges, CIDR blocks, endpoints and ports.
 */
public final class NetUtils {

    /** Flag of {@link #parseAddress(int, String)}: a text that is no IP address parses as a DNS name. */
    public static final int PARSE_HOST_NAMES = 1;

    private static final Pattern HOST_LABEL = Pattern.compile("[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?");

    private NetUtils() {
    }

    public static boolean isValidIPAddress(String text) {
        return IPAddress.parse(text) != null;
    }

    public static boolean isValidIPv6Address(String text) {
        byte[] bytes = IPAddress.parse(text);
        return bytes != null && bytes.length == 16;
    }

    /**
     * @return whether the text is a host name: dot-separated labels of letters, digits, '-' and
     *         '_' of up to 63 characters each, 253 characters at most, and not all digits
     */
    public static boolean isValidHostName(String text) {
        if (text == null) {
            return false;
        }
        String name = text.trim();
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.isEmpty() || name.length() > 253 || name.matches("[0-9.]+")) {
            return false;
        }
        for (String label : name.split("\\.", -1)) {
            if (!HOST_LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the port is set and within 1 to 65535
     */
    public static boolean isValidPort(Integer port) {
        return port != null && port > 0 && port <= 65535;
    }

    public static boolean isValidCIDR(String text) {
        try {
            parseCIDR(text);
            return true;
        } catch (InvalidAddressException e) {
            return false;
        }
    }

    /**
     * @return whether the text is a range "first - last" of IP addresses (a CIDR block is not: see
     *         {@link #isValidCIDR(String)}, which callers test apart)
     */
    public static boolean isValidRange(String text) {
        if (text != null && text.indexOf('/') >= 0) {
            return false;
        }
        try {
            parseRange(text);
            return true;
        } catch (InvalidAddressException e) {
            return false;
        }
    }

    /**
     * Parses an address, accepting host names.
     */
    public static IAddress<?> parseAddress(String text) throws InvalidAddressException {
        return parseAddress(PARSE_HOST_NAMES, text);
    }

    /**
     * Parses an IP address, or with {@link #PARSE_HOST_NAMES} in the flags also a host name. No
     * name is looked up.
     *
     * @param flags parse flags
     * @param text the address text
     * @return an {@link IPAddress} or a {@link DNSName}
     * @throws InvalidAddressException if the text is neither
     */
    public static IAddress<?> parseAddress(int flags, String text) throws InvalidAddressException {
        if (isValidIPAddress(text)) {
            return new IPAddress(text);
        }
        if ((flags & PARSE_HOST_NAMES) != 0 && isValidHostName(text)) {
            return new DNSName(text.trim());
        }
        throw new InvalidAddressException("Invalid address: " + text);
    }

    /**
     * Resolves a host name, or reads an IP address, to the text of its IP address.
     */
    public static String getIPAddress(String text) throws InvalidAddressException, UnknownHostException {
        IAddress<?> address = parseAddress(text);
        if (address instanceof IPAddress) {
            return address.toString();
        }
        return new IPAddress(InetAddress.getByName(((DNSName) address).getName())).toString();
    }

    /**
     * Parses a CIDR block such as "10.0.0.0/8" into the range of its addresses.
     */
    public static AddressRange<IPAddress> parseCIDR(String text) throws InvalidAddressException {
        int slash = text == null ? -1 : text.indexOf('/');
        if (slash < 0) {
            throw new InvalidAddressException("Invalid CIDR: " + text);
        }
        IPAddress base = new IPAddress(text.substring(0, slash).trim());
        int bits = base.isIPv4() ? 32 : 128;
        int prefix;
        try {
            prefix = Integer.parseInt(text.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            throw new InvalidAddressException("Invalid CIDR: " + text);
        }
        if (prefix < 0 || prefix > bits) {
            throw new InvalidAddressException("Invalid CIDR: " + text);
        }
        BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
        BigInteger first = base.toBigInteger().andNot(hostMask);
        return new AddressRange<>(base.withValue(first), base.withValue(first.or(hostMask)));
    }

    /**
     * Parses a range "first - last" of IP addresses, or a CIDR block.
     */
    public static AddressRange<IPAddress> parseRange(String text) throws InvalidAddressException {
        if (text != null && text.indexOf('/') >= 0) {
            return parseCIDR(text);
        }
        int dash = text == null ? -1 : text.indexOf('-');
        if (dash < 0) {
            throw new InvalidAddressException("Invalid address range: " + text);
        }
        IPAddress from = new IPAddress(text.substring(0, dash).trim());
        IPAddress to = new IPAddress(text.substring(dash + 1).trim());
        if (from.isIPv4() != to.isIPv4() || from.compareTo(to) > 0) {
            throw new InvalidAddressException("Invalid address range: " + text);
        }
        return new AddressRange<>(from, to);
    }

    /**
     * Parses "host:port" (an IPv6 address in brackets) into a TCP endpoint.
     */
    public static ISessionEndpoint parseEndpoint(String text) throws InvalidAddressException {
        return parseEndpoint(text, -1);
    }

    /**
     * Parses "host[:port]" into a TCP endpoint, with the default port when none is given.
     */
    public static ISessionEndpoint parseEndpoint(String text, int defaultPort) throws InvalidAddressException {
        if (text == null || text.trim().isEmpty()) {
            throw new InvalidAddressException("No endpoint given");
        }
        String host = text.trim();
        String port = null;
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            if (close < 0) {
                throw new InvalidAddressException("Invalid endpoint: " + text);
            }
            if (close + 1 < host.length()) {
                if (host.charAt(close + 1) != ':') {
                    throw new InvalidAddressException("Invalid endpoint: " + text);
                }
                port = host.substring(close + 2);
            }
            host = host.substring(1, close);
        } else if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            port = host.substring(host.indexOf(':') + 1);
            host = host.substring(0, host.indexOf(':'));
        }
        int portNumber = defaultPort;
        if (port != null) {
            try {
                portNumber = Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                throw new InvalidAddressException("Invalid port in endpoint: " + text);
            }
        }
        if (!isValidPort(portNumber)) {
            throw new InvalidAddressException("Invalid port in endpoint: " + text);
        }
        return new SessionEndpoint(new NetworkNode(parseAddress(PARSE_HOST_NAMES, host)), portNumber);
    }

    /**
     * @return whether the address is a loopback or wildcard address or one of this machine's own
     */
    public static boolean isLocalAddress(IAddress<?> address) {
        InetAddress inet = address == null ? null : address.inetAddress();
        if (inet == null) {
            return false;
        }
        if (inet.isLoopbackAddress() || inet.isAnyLocalAddress()) {
            return true;
        }
        try {
            return java.net.NetworkInterface.getByInetAddress(inet) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * @return the well-known port of a URL protocol, or -1 if it has none
     */
    public static int getDefaultPort(String protocol) {
        switch (protocol == null ? "" : protocol.toLowerCase(Locale.ROOT)) {
            case "http":
                return 80;
            case "https":
                return 443;
            case "ftp":
                return 21;
            case "smtp":
                return 25;
            case "ldap":
                return 389;
            case "ldaps":
                return 636;
            default:
                return -1;
        }
    }

    /**
     * Parses a comma-separated list of ports and port ranges ("22,80,8000-8080").
     *
     * @throws IllegalArgumentException if an entry is no port or port range
     */
    public static Iterator<PortRange> parsePortRanges(String listSpec) {
        List<PortRange> ranges = new ArrayList<>();
        for (String entry : listSpec.split(",")) {
            String spec = entry.trim();
            if (spec.isEmpty()) {
                continue;
            }
            int dash = spec.indexOf('-');
            int from = parsePort(dash < 0 ? spec : spec.substring(0, dash));
            int to = dash < 0 ? from : parsePort(spec.substring(dash + 1));
            ranges.add(new PortRange(from, to));
        }
        return ranges.iterator();
    }

    /**
     * Parses a comma-separated list of ports and port ranges into the ports it names, in order.
     *
     * @throws IllegalArgumentException if an entry is no port or port range
     */
    public static int[] parsePortList(String listSpec) {
        TreeSet<Integer> ports = new TreeSet<>();
        for (Iterator<PortRange> i = parsePortRanges(listSpec); i.hasNext();) {
            PortRange range = i.next();
            for (int port = range.from(); port <= range.to(); port++) {
                ports.add(port);
            }
        }
        return ports.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int parsePort(String text) {
        try {
            int port = Integer.parseInt(text.trim());
            if (isValidPort(port)) {
                return port;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("Invalid port: " + text.trim());
    }
}
