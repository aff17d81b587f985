/*
 * Lists every engine pool the scan engine service returns, as EnginePoolSummary entries of ID,
 * name and API-side scope wrapped in a listing response. The handler reads nothing from the
 * request, so the result depends only on the service.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

public class EnginePoolListingHandler extends Handler<EnginePoolListingRequest, EnginePoolListingResponse> {

    public EnginePoolListingHandler() {
        super(EnginePoolListingRequest.class, EnginePoolListingResponse.class);
    }

    @Override
    public EnginePoolListingResponse handle(final EnginePoolListingRequest request, final HttpSession session)
            throws ScanEngineServiceException {
        List<EnginePoolSummary> enginePoolSummaries = new ArrayList<EnginePoolSummary>();

        // The cast through the raw Collection type retypes the service's result without a
        // compile-time check, so an element of another type would fail with ClassCastException in
        // the loop below.
        Collection<ScanEnginePool> enginePools = (Collection<ScanEnginePool>) (Collection) NexsharedAvoidUsingMeBeanProvider.getScanEngineService()
                .getScanEnginePools(false);

        for (ScanEnginePool ep : enginePools) {
            // Scope is mapped from the silo type to the API type through its string form, and
            // summaries keep the service's collection order.
            enginePoolSummaries.add(new EnginePoolSummary(ep.getID(), ep.getName(),
                    MultiTenancyScope.getMultiTenancyScope(ep.getScope().toString())));
        }

        return new EnginePoolListingResponse(enginePoolSummaries);
    }
}
