package com.belbeno.assessment.policy.tenant;

import com.belbeno.multitenant.silo.SiloID;

/**
 * The custom policy content of one silo as older versions stored it, in the directory named by
 * the silo ID alone.
 */
public class LegacySiloResourceGroup extends ResourceGroup {

    public LegacySiloResourceGroup(SiloID siloID) {
        super(String.valueOf(siloID.getID()));
    }
}
