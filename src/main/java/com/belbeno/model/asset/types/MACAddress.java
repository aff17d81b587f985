package com.belbeno.model.asset.types;

import java.io.Serializable;
import java.util.Locale;

/**
 * The MAC address of an asset, held as its twelve hexadecimal digits. It parses the usual
 * notations: colons, dashes, dots or none between the digits.
 */
public class MACAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_digits;

    /**
     * @throws IllegalArgumentException if the text is no MAC address
     */
    public MACAddress(String address) {
        String digits = address == null ? "" : address.trim().replaceAll("[:\\-.]", "").toUpperCase(Locale.ROOT);
        if (!digits.matches("[0-9A-F]{12}")) {
            throw new IllegalArgumentException("Invalid MAC address: " + address);
        }
        m_digits = digits;
    }

    /**
     * @return the twelve digits without separators, such as 001A2B3C4D5E
     */
    public String plainNotation() {
        return m_digits;
    }

    /**
     * @return the address as six colon-separated pairs of digits, such as 00:1A:2B:3C:4D:5E
     */
    public String colonNotation() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                text.append(':');
            }
            text.append(m_digits, i, i + 2);
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MACAddress && m_digits.equals(((MACAddress) other).m_digits);
    }

    @Override
    public int hashCode() {
        return m_digits.hashCode();
    }

    @Override
    public String toString() {
        return colonNotation();
    }
}
