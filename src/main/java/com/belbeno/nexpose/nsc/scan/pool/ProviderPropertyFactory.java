/*
 * Supplies per-provider properties keyed by class. For a provider that is not local it stores the
 * provider's engine ID under EngineID.class; for a local provider it returns an empty map.
 */
package com.belbeno.nexpose.nsc.scan.pool;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderPropertyFactory;

public class ProviderPropertyFactory implements IProviderPropertyFactory
{
    //region Implementation
    //=========================================================
    @Override
    public ClassToInstanceMap<Object> getProperties (IProvider provider)
    {
        ClassToInstanceMap<Object> props = MutableClassToInstanceMap.create();

        if (!provider.isLocal())
        {
            // Non-local providers must carry a ProviderID; any other ID type makes this cast throw
            // ClassCastException.
            ProviderID pid = (ProviderID)provider.getID();
            EngineID eid = pid.getEngineID();
            props.putInstance(EngineID.class, eid);
        }

        return props;
    }
    //=========================================================
    //endregion
}
