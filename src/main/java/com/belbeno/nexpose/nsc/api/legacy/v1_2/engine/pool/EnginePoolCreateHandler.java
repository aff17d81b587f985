/*
 * Handles an engine pool create request. The assembler first turns the request's EnginePool into a
 * ScanEnginePool holding name-only engines. Engines matching those names are then fetched from the
 * scan engine service and added to the pool. The service creates the pool and returns its new ID,
 * which is sent back together with the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

public class EnginePoolCreateHandler extends Handler<EnginePoolCreateRequest, EnginePoolCreateResponse> {

    public EnginePoolCreateHandler() {
        super(EnginePoolCreateRequest.class, EnginePoolCreateResponse.class);
    }

    @Override
    public EnginePoolCreateResponse handle(final EnginePoolCreateRequest request, final HttpSession session)
            throws ScanEngineServiceException {
        ScanEngineService scanEngineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();

        ScanEnginePool poolToCreate = getEnginePoolAssembler().convertToScanEnginePool(request.getEnginePool());

        // The service lookup runs only when at least one engine name was given.
        if (!poolToCreate.getPoolScanEngineNames().isEmpty()) {
            Collection<ScanEngine> retrievedEngines = scanEngineService.getScanEngines(poolToCreate.
                    getPoolScanEngineNames());
            Iterator<ScanEngine> engineIterator = retrievedEngines.iterator();

            while (engineIterator.hasNext()) {
                poolToCreate.addEngine(engineIterator.next());
            }
        }

        int newPoolId = scanEngineService.createScanEnginePool(poolToCreate);
        return new EnginePoolCreateResponse(request.getSyncID(), newPoolId);
    }

    /**
     * Creates a new assembler on each call; a subclass can override this to supply a different
     * one.
     */
    protected EnginePoolAssembler getEnginePoolAssembler() {
        return new EnginePoolAssembler();
    }
}
