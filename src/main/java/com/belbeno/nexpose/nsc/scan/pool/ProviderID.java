/*
 * Identifies a pool provider by its engine ID and carries the engine's display name for naming and
 * log output.
 */
package com.belbeno.nexpose.nsc.scan.pool;

import com.google.common.base.Objects;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.service.api.IProviderID;

public class ProviderID implements IProviderID
{
    //region Member Data
    //=========================================================
    private EngineID m_engineID;
    private String m_name;
    //=========================================================
    //endregion

    //region Constructor
    //=========================================================
    public ProviderID (EngineID engineID, String name)
    {
        m_engineID = engineID;

        m_name = name;
    }
    //=========================================================
    //endregion

    //region Interface Methods
    //=========================================================
    public EngineID getEngineID ()
    {
        return m_engineID;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    /**
     * Hash and equality both use only the engine ID, so two IDs for the same engine with different
     * names are equal and share one map key; the name never affects lookups.
     */
    @Override
    public int hashCode ()
    {
        return m_engineID.hashCode();
    }

    @Override
    public boolean equals ( Object obj )
    {
        if (obj == this)
            return true;

        if (obj instanceof ProviderID)
            return Objects.equal(m_engineID, ((ProviderID)obj).m_engineID);

        return false;
    }

    @Override
    public String toString()
    {
        // Name "scanner-a" with engine 3 gives "scanner-a(EID:3)". A null engine ID appends "No
        // EID" directly to the name, with no space or parentheses.
        return m_name + (m_engineID == null ? "No EID" : "(EID:"+m_engineID.getID()+")");
    }
    //=========================================================
    //endregion
}
