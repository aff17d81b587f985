/*
 * Pairs a UUID with a ScanPoolIDType; the subclasses fix the type. Equality and hashing use both
 * parts. Ordering sorts by the type's integer code first, then by UUID, so IDs of one type group
 * together.
 */
package com.belbeno.nexpose.scan.pool.id;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Contains the base id class
 *
 *
 */
public class ScanPoolID implements Comparable<ScanPoolID>, Serializable {

    //
    //
    // Private Data

    private final UUID m_uuid;
    /**
     * Both fields are final and set only in the constructor, so an ID never changes after
     * creation.
     */
    private final ScanPoolIDType m_type;

    //
    //
    // Constructor

    public ScanPoolID(final UUID uuid,
                      final ScanPoolIDType type)
    {
        m_uuid = uuid;
        m_type = type;
    }


    //
    //
    // Public API

    public UUID getUUID() {
        return m_uuid;
    }

    public ScanPoolIDType getType() {
        return m_type;
    }

    //
    //
    // Object overrides

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(m_type.toString());
        builder.append("[");
        // Produces strings such as "ENGINE_ID[" followed by the UUID and "]".
        builder.append(getUUID().toString());
        builder.append("]");
        return builder.toString();
    }

    public int compareTo(ScanPoolID id) {
        // Make sure we sort by type first
        int typeThis = m_type.toInteger();
        int typeThat = id.m_type.toInteger();
        if (typeThis != typeThat) {
            // For example, a console ID (code 0) sorts before an engine ID (code 1), whatever the
            // UUIDs.
            return Integer.compare(typeThis, typeThat);
        }

        // If we get here, the types match so sort by UUID
        return m_uuid.compareTo(id.m_uuid);
    }

    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(m_uuid);
        builder.append(m_type);
        return builder.toHashCode();
    }

    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        // instanceof accepts subclasses, so a ScanPoolConsoleID equals a plain ScanPoolID with the
        // same UUID and CONSOLE_ID type.
        if ((obj instanceof ScanPoolID)) {
            ScanPoolID scanTaskId = (ScanPoolID)obj;
            if (!m_uuid.equals(scanTaskId.m_uuid)) return false;
            if (!m_type.equals(scanTaskId.m_type)) return false;
            return true;
        }
        return false;
    }
}
