package com.belbeno.nexpose.scan;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.maintenance.AbstractRetentionJob;

/**
 * Scan retention job
 *
 */
public class ScanRetentionJob  extends AbstractRetentionJob {

    /**
     * Constructor for the scan retention job with the id of the silo.
     *
     * @param siloID
     *            , the ID of the silo
     */
    public ScanRetentionJob(SiloID siloID){
        super(siloID);
    }

    @Override
    public String getUniqueID() {
        // Built from the silo ID, so each silo gets exactly one ID for this job.
        return "ScanRetentionJob-" + getSiloID().toString();
    }

    @Override
    public String getDisplayName(){
        return "Scan retention updater-" + getSiloID().toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Jobs for the same silo are equal; instanceof also rejects null.
        if (!(obj instanceof ScanRetentionJob)) {
            return false;
        }
        ScanRetentionJob myObj = (ScanRetentionJob) obj;
        return getUniqueID().equals(myObj.getUniqueID());
    }

}
