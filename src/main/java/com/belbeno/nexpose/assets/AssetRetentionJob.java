package com.belbeno.nexpose.assets;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.maintenance.AbstractRetentionJob;

/**
 * Asset retention updater job instance. This job runs in a
 * specified silo and performs the duties of the asset retention
 * updater
 */
public class AssetRetentionJob extends AbstractRetentionJob {

    public AssetRetentionJob(final SiloID siloID) {
        super(siloID);
    }

    @Override
    public String getUniqueID() {
        // Built from the silo ID, so jobs in the same silo share one unique ID.
        return "AssetRetentionJob-" + getSiloID().toString();
    }

    @Override
    public String getDisplayName() {
        return "Asset retention updater-" + getSiloID().toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof AssetRetentionJob)) {
            return false;
        }

        return this.getUniqueID().equals(((AssetRetentionJob) object).getUniqueID());
    }
}
