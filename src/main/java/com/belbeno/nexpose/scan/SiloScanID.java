/*
 * Pairs a numeric scan ID from ScanID with the silo it belongs to, so equal numbers in different
 * silos stay distinct. Equality and hashing use both parts, and ordering compares the silo's ID
 * first, then the scan number.
 */
package com.belbeno.nexpose.scan;

import com.google.common.base.Objects;
import com.belbeno.logging.LogContext;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;

/**
 * A silo-specific ScanID used to correlate a Scan with a {@link SiloID}
 */
public class SiloScanID extends ScanID {

    protected SiloID m_siloID;

    public SiloScanID(SiloID siloID, long id) {
        super(id);
        this.m_siloID = siloID;
    }

    public SiloID getSiloID() {
        return m_siloID;
    }

    public static LogContext siloScanIDContext(SiloScanID id) {
        return LogContext.context("Scan ID", id);
    }


    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof SiloScanID)) {
            final SiloScanID otherScanID = (SiloScanID) obj;
            return Objects.equal(getID(), otherScanID.getID()) &&
                    Objects.equal(getSiloID(), otherScanID.getSiloID());
        }
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The shift binds before XOR, so this is id ^ (id >> 32) ^ silo hash, kept to its low 32
        // bits; for id 0x100000002 the first two terms give 3 in the low bits.
        return (int) ((Long) getID() ^ (Long) getID() >> 32 ^ m_siloID.hashCode());
    }

    public int compareTo(SiloScanID otherScanID) {
        // Requires each silo's ID to be a String, or the cast fails.
        int compare = ((String) getSiloID().getID()).compareTo((String) otherScanID.getSiloID().getID());

        if (compare != 0) {
            return compare;
        }

        // Within one silo, orders by scan ID.
        return Long.compare(getID(), otherScanID.getID());
    }

}
