package com.belbeno.nexpose.util;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Enumeration of update types supported by VersionInfo and other classes. Also records whether
 * each type is platform-specific.
 */
public enum UpdateType {
    /**
     * Product update.
     */
    PRODUCT("VersionID", true),
    /**
     * Content update.
     */
    CONTENT("ContentID", false),
    /**
     * JRE update.
     */
    JRE("JreID", true);

    /**
     * The property name corresponding to this enum constant.
     */
    private String m_propertyName = null;

    /**
     * Whether or not this UpdateType is platform-specific.
     */
    private boolean m_platformSpecific = false;

    /**
     * Creates a new enumeration instance.
     *
     * @param propertyName The property name corresponding this type.
     * @param specific Whether or not this type is platform-specific.
     */
    private UpdateType(String propertyName, boolean specific) {
        m_propertyName = propertyName;
        m_platformSpecific = specific;
    }

    /**
     * Gets the property name corresponding to this enum constant.
     *
     * @return The property name.
     */
    public String getPropertyName() {
        return m_propertyName;
    }

    /**
     * Returns whether or not this type is platform-specific.
     *
     * @return Whether or not this type is platform-specific.
     */
    public boolean isPlatformSpecific() {
        return m_platformSpecific;
    }

    /**
     * Gets the corresponding enum constant identified by the given string.
     *
     * @param type The property name for the UpdateType.
     * @return The corresponding constant.
     */
    public static UpdateType getTypeFromPropertyName(String type) {
        // Matches property names case-sensitively; a null type throws NullPointerException.
        if (type.equals(PRODUCT.getPropertyName())) {
            return PRODUCT;
        } else if (type.equals(CONTENT.getPropertyName())) {
            return CONTENT;
        } else if (type.equals(JRE.getPropertyName())) {
            return JRE;
        } else {
            throw new IllegalArgumentException("The update type " + type + " is invalid.");
        }
    }

    /**
     * Convenience method to get a constant from its string representation.
     */
    public static UpdateType fromString(String type) {
        // Compares case-insensitively with the lowercase names from toString, so "Product" and
        // "PRODUCT" both map to PRODUCT. Null fails every test and throws
        // IllegalArgumentException.
        if (CONTENT.toString().equalsIgnoreCase(type)) {
            return CONTENT;
        } else if (PRODUCT.toString().equalsIgnoreCase(type)) {
            return PRODUCT;
        } else if (JRE.toString().equalsIgnoreCase(type)) {
            return JRE;
        } else {
            throw new IllegalArgumentException("The update type " + type + " is invalid.");
        }
    }

    /**
     * Returns the type of update based on the ID contained in the given ResourceBundle.
     *
     * @param rsrcs The ResourceBundle that holds version information about the type and ID.
     * @param id The ID of the update.
     * @return The UpdateType.
     */
    public static UpdateType getType(ResourceBundle rsrcs, long id) {
        UpdateType url = null;
        UpdateType jr = null;
        UpdateType co = null;
        UpdateType ret = null;

        String idstr = String.valueOf(id);
        String s = null;
        // A ResourceBundle does not define its key order, so if two keys hold the same ID the
        // chosen type can vary.
        for (Enumeration<String> e = rsrcs.getKeys(); e.hasMoreElements();) {
            s = e.nextElement();
            // The first key whose value equals the ID's decimal text wins. That key must be
            // VersionID, ContentID or JreID, or getTypeFromPropertyName throws
            // IllegalArgumentException.
            if (idstr.equals(rsrcs.getString(s))) {
                ret = getTypeFromPropertyName(s);
                break;
            }
        }

        if (ret == null) {
            throw new IllegalArgumentException("Unknown type name for version ID: " + id);
        }

        return ret;
    }

    /**
     * Returns the string representation of this type.
     *
     * @return The string representation of this type.
     */
    public String toString() {
        // fromString depends on this lowercase form, e.g. "jre" for JRE.
        return super.toString().toLowerCase();
    }
}
