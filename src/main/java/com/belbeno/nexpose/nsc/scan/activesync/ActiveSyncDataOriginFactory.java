package com.belbeno.nexpose.nsc.scan.activesync;

import com.belbeno.contracts.Contracts;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.nex.scan.ScanID;

import java.util.Date;

public class ActiveSyncDataOriginFactory implements IDataOriginFactory {
    private ScanID m_scanID;

    /**
     * Constructs an instance based upon the specified scan ID.
     * @param scanID The scan ID.
     */
    public ActiveSyncDataOriginFactory(ScanID scanID) {
        // A null scan ID is rejected at construction, so newInstance never dereferences null.
        m_scanID = Contracts.nonNullValue(scanID, "scan ID");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataOrigin newInstance(Date date) {
        // Every origin carries the scan's numeric ID and the fixed source "ACTIVE-SYNC". The third
        // argument is always null.
        return new DataOrigin((Long) m_scanID.getID(), "ACTIVE-SYNC", null, date);
    }
}
