package com.belbeno.net;

import java.util.Locale;

/**
 * Ethernet helpers.
 */
public final class EthernetInterface {

    private EthernetInterface() {
    }

    /**
     * @return the twelve hexadecimal digits of a MAC address as colon-separated pairs, such as
     *         00:1A:2B:3C:4D:5E
     * @throws IllegalArgumentException if the text is not twelve hexadecimal digits
     */
    public static String formatMACAddress(String digits) {
        if (digits == null || !digits.matches("[0-9A-Fa-f]{12}")) {
            throw new IllegalArgumentException("Invalid MAC address: " + digits);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            text.append(i > 0 ? ":" : "").append(digits.substring(i, i + 2).toUpperCase(Locale.ROOT));
        }
        return text.toString();
    }
}
