/*
 * Looks up one engine pool by the name and scope in a details request. The assembler then turns
 * the stored pool into an EnginePoolDetailsType holding a summary and current status for each
 * engine. The result is returned under the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import java.io.IOException;

import javax.servlet.http.HttpSession;

public class EnginePoolDetailsHandler extends Handler<EnginePoolDetailsRequest, EnginePoolDetailsResponse> {

    public EnginePoolDetailsHandler() {
        super(EnginePoolDetailsRequest.class, EnginePoolDetailsResponse.class);
    }

    @Override
    public EnginePoolDetailsResponse handle(final EnginePoolDetailsRequest request, final HttpSession session)
            throws ScanEngineServiceException, IOException {
        ScanEngineService scanEngineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();

        BaseEnginePool epInfo = request.getBaseEnginePool();
        // Scope is converted to the silo type through its string form; getScope throws
        // IllegalArgumentException when it is unset.
        ScanEnginePool scanEnginePool = scanEngineService.getScanEnginePool(epInfo.getName(),
                MultiTenancyScope.getMultiTenancyScope(epInfo.getScope().toString()));

        EnginePoolDetailsResponse response = new EnginePoolDetailsResponse(request.getSyncID());
        // If the service returned null for the lookup, the assembler throws
        // IllegalArgumentException here.
        response.setEnginePoolDetailsType(getEnginePoolAssembler()
                .convertToEnginePoolDetailsType(scanEnginePool));

        return response;
    }

    /**
     * Creates a new assembler on each call; a subclass can override this to supply a different
     * one.
     */
    protected EnginePoolAssembler getEnginePoolAssembler() {
        return new EnginePoolAssembler();
    }
}
