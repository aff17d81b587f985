/*
 * Silo-scoped long identifier for a configuration that rejects negative IDs, with NULL_ID as a
 * placeholder in the default silo.
 */
package com.belbeno.nexpose.config;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.repositories.SiloScopeID;

public class ConfigID extends SiloScopeID<Long> {
    public static ConfigID NULL_ID = new ConfigID();
    
    public ConfigID(SiloID siloID, long id) {
        super(siloID, id);

        if (id < 0)
            throw new IllegalArgumentException("Config ID cannot be a negative number.");
    }

    public boolean equals(Object o)
    {
        // Only another ConfigID can be equal; the field comparison is left to SiloScopeID.
        if (! (o instanceof ConfigID))
            return false;

        return super.equals(o);
    }

    /**
     * Calls the superclass directly, so the -1 sentinel skips the non-negative check in the public
     * constructor.
     */
    private ConfigID() {
        super(SiloID.DEFAULT_SILO_ID, -1L);
    }
}
