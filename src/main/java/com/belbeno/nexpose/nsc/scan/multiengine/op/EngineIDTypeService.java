package com.belbeno.nexpose.nsc.scan.multiengine.op;

import com.belbeno.nex.nsc.engine.EngineID;

/**
 * Tells what kind of scan engine an engine ID names.
 */
public interface EngineIDTypeService
{
    /**
     * @return whether the ID names the console's local engine.
     */
    boolean isLocalEngine(EngineID engineID);

    /**
     * @return whether the ID names a remote engine.
     */
    boolean isRemoteEngine(EngineID engineID);

    /**
     * @return whether the ID names the default engine pool.
     */
    boolean isDefaultEnginePool(EngineID engineID);

    /**
     * @return whether the ID names an engine pool.
     */
    boolean isEnginePool(EngineID engineID);
}
