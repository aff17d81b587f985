package com.belbeno.nexpose.tenant.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloProfileID;

import java.util.Collection;

/**
 * Defines post update hook for when a silo profile is created, updated or deleted.
 */
public interface ISiloProfilePostUpdateHook {

    /**
     * Callback method fired when a silo profile is created, updated, or deleted.
     *
     * @param siloProfileId the id of the silo profile that updated, created or deleted
     * @param siloIds       the ids of the silos affected.
     */
    void siloProfileUpdate(SiloProfileID siloProfileId, Collection<SiloID> siloIds);
}
