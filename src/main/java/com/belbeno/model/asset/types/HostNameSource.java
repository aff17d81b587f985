package com.belbeno.model.asset.types;

/**
 * The sources that report the host names of an asset.
 */
public enum HostNameSource {
    /** Given as a scan target. */
    TARGET,
    /** Found through DNS. */
    DNS,
    /** Found through NetBIOS. */
    NETBIOS,
    /** Reported by an endpoint security or virtualisation manager. */
    EPSEC,
    /** Given by a user. */
    USER,
    /** Of unknown source. */
    UNKNOWN;

    /**
     * @return the source of the name, {@link #UNKNOWN} for null or an unknown name
     */
    public static HostNameSource fromString(String name) {
        for (HostNameSource source : values()) {
            if (source.name().equalsIgnoreCase(name)) {
                return source;
            }
        }
        return UNKNOWN;
    }
}
