/*
 * Translates between this API's XML-bound pool types and the engine-side ScanEnginePool. Two
 * overloads build a ScanEnginePool from request data by copying the name and scope and adding one
 * name-only ScanEngine per listed engine name. The third builds an EnginePoolDetailsType from a
 * stored pool, adding a summary with current status for each engine. Scope moves between the API's
 * and the silo's MultiTenancyScope types through its string form.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.EngineStatus;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.EngineSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnginePoolAssembler {
    public ScanEnginePool convertToScanEnginePool(final EnginePool enginePool) {
        if (null == enginePool) {
            throw new IllegalArgumentException("Engine Pool type cannot be null");
        }

        ScanEnginePool scanEnginePool = new ScanEnginePool();
        scanEnginePool.setName(enginePool.getName());
        // getScope throws IllegalArgumentException when no scope was set, so a pool without a
        // scope fails here before any engine is added.
        scanEnginePool.setScope(MultiTenancyScope.getMultiTenancyScope(enginePool.getScope().toString()));
        // Each ScanEngine built here carries only its name; the create handler then fetches the
        // full engines by these names.
        for (EngineName name : enginePool.getEngines()) {
            ScanEngine engine = new ScanEngine();
            engine.setName(name.getName());
            scanEnginePool.addEngine(engine);
        }

        return scanEnginePool;
    }

    public ScanEnginePool convertToScanEnginePool(final EnginePoolTypeID enginePoolTypeID) {
        if (null == enginePoolTypeID) {
            throw new IllegalArgumentException("Engine Pool type cannot be null");
        }

        ScanEnginePool scanEnginePool = new ScanEnginePool();
        // Unlike the EnginePool overload, this one also copies the pool ID.
        scanEnginePool.setID(enginePoolTypeID.getId());
        scanEnginePool.setName(enginePoolTypeID.getName());
        scanEnginePool.setScope(MultiTenancyScope.getMultiTenancyScope(enginePoolTypeID.getScope().toString()));
        for (EngineName name : enginePoolTypeID.getEngines()) {
            ScanEngine engine = new ScanEngine();
            engine.setName(name.getName());
            scanEnginePool.addEngine(engine);
        }

        return scanEnginePool;
    }

    public EnginePoolDetailsType convertToEnginePoolDetailsType(final ScanEnginePool scanEnginePool) throws IOException {
        if (null == scanEnginePool) {
            throw new IllegalArgumentException("ScanEnginePool cannot be null");
        }

        EnginePoolDetailsType enginePoolDetails = new EnginePoolDetailsType();
        enginePoolDetails.setId(scanEnginePool.getID());
        enginePoolDetails.setName(scanEnginePool.getName());
        enginePoolDetails
                .setScope(com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope.getMultiTenancyScope(scanEnginePool.getScope()
                        .toString()));

        Map<String, ScanEngine> scanEngines = scanEnginePool.getScanEngines();

        List<EngineSummary> engineSummaries = new ArrayList<EngineSummary>();

        // Summaries follow the iteration order of the map returned by getScanEngines.
        for (String key : scanEngines.keySet()) {
            ScanEngine scanEngine = scanEngines.get(key);

            // Status is looked up through NSC's scan manager by the engine's engine ID, once per
            // engine on every conversion.
            engineSummaries.add(new EngineSummary(scanEngine.getID(), scanEngine.getName(),
                    scanEngine.getAddress(), scanEngine.getPort(), EngineStatus.getStatus(scanEngine.getEngineID(),
                            NSC.getScanManager()),
                    com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope
                            .getMultiTenancyScope(scanEngine.getScope().toString())));
        }

        // When the pool has no engines the setter is skipped, and the details keep the empty list
        // they were constructed with.
        if (!engineSummaries.isEmpty()) {
            enginePoolDetails.setEngineSummaries(engineSummaries);
        }

        return enginePoolDetails;
    }

}
