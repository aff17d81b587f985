/*
 * Identifies one engine's part of a scan by storing the engine's scope as a string, its integer ID
 * and the scan's long ID, and rebuilding EngineID and ScanID objects from them on demand. Equality
 * compares the rebuilt objects, while the hash code uses the raw fields.
 */
package com.belbeno.nexpose.scan.id;

import com.google.common.base.Objects;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.io.Serializable;

/**
 *
 * In multi-engine environments there are multiple scans, one for each engine, that constitute a scan. This object
 * combines the scan ID with the engine ID to form an identifier that is unique across all engines.
 *
 */
public class EngineSubScanID implements Serializable
{
    /**
     * A scan ID of this value marks a sub-scan whose scan never started, as tested by
     * isFailedToStart.
     */
    public static final long FAILED_TO_START_SCAN_ID = -2;

    private final int m_engineIDInteger;
    private final String m_engineIDScope;
    private final Long m_scanID;

    private static final long serialVersionUID = -1045569181752035374L;

    public EngineSubScanID(EngineID engineID, ScanID scanID)
    {
        // The scope is kept as its string form and turned back into a scope in getEngineID; the
        // casts expect an Integer engine ID and a Long scan ID.
        m_engineIDScope = engineID.getScope().toString();
        m_engineIDInteger = (Integer)engineID.getID();
        m_scanID = (Long)scanID.getID();
    }

    public ScanID getScanID()
    {
        return new ScanID(m_scanID);
    }

    public EngineID getEngineID()
    {
        return new EngineID(MultiTenancyScope.getMultiTenancyScope(m_engineIDScope), m_engineIDInteger);
    }

    public int getEngineIDInteger()
    {
        return m_engineIDInteger;
    }

    public boolean isFailedToStart()
    {
        return m_scanID == FAILED_TO_START_SCAN_ID;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof EngineSubScanID))
        {
            return false;
        }
        final EngineSubScanID esi = (EngineSubScanID)object;
        return Objects.equal(getEngineID(), esi.getEngineID()) && Objects.equal(getScanID(), esi.getScanID());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_engineIDInteger, m_engineIDScope,m_scanID);
    }

    @Override
    public String toString()
    {
        // For example, engine 3 and scan 42 render as "<scope:3, 42>".
        return new StringBuilder().append("<").append(m_engineIDScope).append(":").append(m_engineIDInteger).append(", ").append(m_scanID).append(">").toString();
    }
}
