/*
 * Updates an engine pool from a legacy API request. The request's pool description is converted
 * into a ScanEnginePool by an assembler, and the ScanEngine objects the service finds for the
 * pool's engine names are attached. The pool is then saved through the scan engine service, and
 * the resulting pool identifier is returned with the request's sync identifier.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

public class EnginePoolUpdateHandler extends Handler<EnginePoolUpdateRequest, EnginePoolUpdateResponse>
{
	public EnginePoolUpdateHandler()
	{
		super(EnginePoolUpdateRequest.class, EnginePoolUpdateResponse.class);
	}

	@Override
	public EnginePoolUpdateResponse handle(EnginePoolUpdateRequest request, HttpSession session) throws ScanEngineServiceException
	{
		ScanEngineService scanEngineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
		
		ScanEnginePool pool = this.getEnginePoolAssembler().convertToScanEnginePool(request.getEnginePoolTypeID());
		
		// The engine lookup runs only when the converted pool names at least one engine; otherwise
		// the pool is saved with no engines added here.
		if (!pool.getPoolScanEngineNames().isEmpty()) {
			Iterator engines = scanEngineService.getScanEngines(pool.getPoolScanEngineNames()).iterator();
			
			while (engines.hasNext()) {
				pool.addEngine((ScanEngine) engines.next());
			}
		}
				
		// The identifier the service returns becomes the response's pool id; a
		// ScanEngineServiceException is passed on to the caller.
		int enginePoolId = scanEngineService.updateScanEnginePool(pool);
		return new EnginePoolUpdateResponse(request.getSyncID(), enginePoolId);
	}
	
	/**
	 * @return  Creates an assembler that is used to bridge legacy APIs with current APIs.
	 */
	protected EnginePoolAssembler getEnginePoolAssembler()
	{
		// A new assembler is built on every call, and because the method is protected a subclass
		// can supply another.
		return new EnginePoolAssembler();
	}
}
