/*
 * Carries the IDs of asset groups found without synopsis data from test() to fix(). Being a
 * HashSet, a duplicate ID is stored once, and the getter returns the live set itself.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.HashSet;
import java.util.Set;

public class GroupSynopsisResult extends DiagTestResult
{
    protected Set<AssetGroupID> m_assetGroupID;

    public GroupSynopsisResult(IDiagTest diag)
    {
        super(diag);
        m_assetGroupID = new HashSet<>();
    }

    public void addAssetGroupID(AssetGroupID id)
    {
        m_assetGroupID.add(id);
    }

    public Set<AssetGroupID> getAssetGroupIDs()
    {
        return m_assetGroupID;
    }
}
