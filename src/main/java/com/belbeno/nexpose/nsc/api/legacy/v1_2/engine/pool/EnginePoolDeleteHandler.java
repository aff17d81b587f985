/*
 * Removes the engine pool named by a delete request's name and scope, converting the scope to the
 * silo type through its string form. It answers with a response that carries only the request's
 * sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import javax.servlet.http.HttpSession;

public class EnginePoolDeleteHandler extends Handler<EnginePoolDeleteRequest, EnginePoolDeleteResponse> {

    public EnginePoolDeleteHandler() {
        super(EnginePoolDeleteRequest.class, EnginePoolDeleteResponse.class);
    }

    @Override
    public EnginePoolDeleteResponse handle(final EnginePoolDeleteRequest request, final HttpSession session)
            throws ScanEngineServiceException {
        ScanEngineService scanEngineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();

        // getScope throws IllegalArgumentException when the pool has no scope, so the service is
        // not called in that case.
        BaseEnginePool basePool = request.getBaseEnginePool();
        scanEngineService.removeScanEnginePool(basePool.getName(), MultiTenancyScope.getMultiTenancyScope(basePool
                .getScope().toString()));
        return new EnginePoolDeleteResponse(request.getSyncID());
    }

    protected EnginePoolAssembler getEnginePoolAssembler() {
        return new EnginePoolAssembler();
    }
}
