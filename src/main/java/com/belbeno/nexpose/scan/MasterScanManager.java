package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * The base of the console's manager of all scan engines: it names the engines and hands the
 * offline scans that the console imports to the local engine's scan manager.
 */
public abstract class MasterScanManager implements IMasterScanManager
{
    /**
     * @return the names of the scan engines.
     */
    public abstract Iterator<String> getScanEngineNames() throws IOException;

    /**
     * @return the IDs of the scan engines.
     */
    public abstract Collection<EngineID> getScanEngineIDs();

    /**
     * @return the validator of the credentials of the engine's scans, or null when there is no
     *         engine of the ID.
     */
    public abstract IEngineCredentialValidator getEngineCredentialValidator(EngineID engineID);

    /**
     * Has the local scan manager manage the offline scan until it finishes.
     *
     * @throws IllegalArgumentException when the scan's context has another scan ID.
     */
    protected void manageOfflineScan(ScanManager scanManager, OfflineScan offlineScan, ScanID scanID)
    {
        OfflineScanContext context = offlineScan.getContext();
        if (!scanID.equals(context.getScanID()))
            throw new IllegalArgumentException("The offline scan " + context.getScanID() + " is not scan " + scanID + ".");
        scanManager.manage(context);
    }
}
