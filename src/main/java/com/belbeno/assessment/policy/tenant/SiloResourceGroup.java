package com.belbeno.assessment.policy.tenant;

import com.belbeno.multitenant.silo.SiloID;

/**
 * The custom policy content of one silo, in the directory named by the silo.
 */
public class SiloResourceGroup extends ResourceGroup {

    private final SiloID m_siloID;

    public SiloResourceGroup(SiloID siloID) {
        super("silo-" + siloID.getID());
        m_siloID = siloID;
    }

    public SiloID getSiloID() {
        return m_siloID;
    }
}
