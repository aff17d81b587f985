/*
 * Answers a legacy request for one scan engine's configuration. The handler validates the engine
 * ID, looks the engine up through the scan engine service and rejects virtual engines. It then
 * copies the engine's ID, name, address, port, scope and site map into an EngineConfig, which is
 * returned with the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.util.NumberUtils;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class EngineConfigHandler extends Handler<EngineConfigRequest, EngineConfigResponse> {
	/**
	 * Constructor for EngineConfigHandler
	 */
	public EngineConfigHandler() {
		super(EngineConfigRequest.class, EngineConfigResponse.class);
	}

	@Override
	public EngineConfigResponse handle(EngineConfigRequest request, HttpSession session) {
		/* extract the scan engine identifier from the request */
		int engineID = request.getEngineID();
		// The ID is checked before any lookup, and the message tells the caller that a positive
		// integer is expected.
		if (!NumberUtils.isPositive(engineID)) {
			throw new IllegalArgumentException("The engine identifier must be specified and be a positive integer.");
		}
		/* lookup the engine */ 
		ScanEngine scanEngine = getScanEngineService().getScanEngine(engineID);
		if (scanEngine != null) {
			if (scanEngine.isVirtual()) {
				throw new IllegalArgumentException(" Virtual engines are not supported ");
			}
			// The scope is converted through its string form into the API's MultiTenancyScope. The
			// EngineConfig setters validate every value, so a stored engine with an empty name or
			// a port outside 0 to 65535 throws here.
			EngineConfig config = new EngineConfig(scanEngine.getID(),
												   scanEngine.getName(),
												   scanEngine.getAddress(),
												   scanEngine.getPort(),
												   MultiTenancyScope.getMultiTenancyScope(scanEngine.getScope().toString())
												  );
			// The site map is cast to Integer keys and String names, and each entry becomes one
			// EngineSite.
			for (Map.Entry<Integer,String> entry : ((Map<Integer,String>) scanEngine.getSites()).entrySet()) {
				config.addSite(new EngineSite(entry.getKey(), entry.getValue()));
			}
			return new EngineConfigResponse(request.getSyncID(), config);
		}
		// Reached only when the lookup returned null.
		throw new IllegalArgumentException("An configuration for an engine with id '"+
										   engineID +"' could not be found");
	}

	/**
	 * @return the scan engine service for retrieving scan engine information.
	 */
	protected ScanEngineService getScanEngineService() {
		return NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
	}
}
