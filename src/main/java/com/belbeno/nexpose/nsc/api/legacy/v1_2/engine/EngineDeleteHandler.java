/*
 * Deletes an on-premise scan engine for a legacy request. The handler validates the ID, resolves
 * the requested scope (SILO when omitted) into the system scope type, and loads the engine,
 * refusing engines that are missing, virtual or in another scope. Deletion goes ahead only when no
 * sites use the engine. The service then removes the engine, passing the OEM vendor ID if an OEM
 * configuration exists, and a second lookup confirms the engine is gone before the sync ID is
 * echoed back.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.util.NumberUtils;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

public class EngineDeleteHandler extends Handler<EngineDeleteRequest, EngineDeleteResponse> {

	public EngineDeleteHandler() {
		super(EngineDeleteRequest.class, EngineDeleteResponse.class);
	}

	
	@Override
	public EngineDeleteResponse handle(EngineDeleteRequest request,
			HttpSession session) throws DataStoreException, SQLException,
			IOException, ScanEngineServiceException {
		
        /* ensure that the identifier is valid */
		int engineID = request.getEngineID();
		
        if (!NumberUtils.isPositive(engineID) ) {
               throw new IllegalArgumentException("The engine identifier must be specified.");
        }
        
        ScanEngineService scanEngineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
        
        MultiTenancyScope scope = request.getScope();
		
        // A request that omits the scope is treated as silo-scoped.
        if (scope == null)
       	 scope = MultiTenancyScope.SILO;
        
        // The API enum is mapped by name to the system enum so that it can be compared with the
        // engine's stored scope below.
        com.belbeno.nex.system.silo.MultiTenancyScope multiTenancyScope = com.belbeno.nex.system.silo.MultiTenancyScope.getMultiTenancyScope(scope.toString());
        
        /* check if the scan engine exists. */

        ScanEngine scanEngine = scanEngineService.getScanEngine(engineID);
        
        /* ensure that the referenced resource both exists, is found on the server, 
        * and is an on-premise engine. */

        if (scanEngine == null)
              throw new IllegalArgumentException("An engine with ID '"+ engineID +"' does not exist.");
        if (scanEngine.isVirtual())
              throw new IllegalArgumentException("An engine with ID '"+ engineID +"' is virtual.");	        
        
        // For example, an engine stored in another scope and addressed with the default SILO scope
        // fails here, even though its ID exists.
        if(!multiTenancyScope.equals(scanEngine.getScope()))
       	 	  throw new IllegalArgumentException("An engine with ID '"+ engineID +"' does not exist in the given scope.");
			
		
		
		// Any site assignment blocks deletion, so an engine with 2 sites goes to the else branch;
		// the engine must first be detached from every site.
		if (scanEngine.getNumSites() == 0) {
			
            OEMConfig oemConfig = getOEMConfig();
            
            // Without an OEM configuration, the vendor ID passed is null.
            scanEngineService.removeScanEngine(engineID, oemConfig != null ? oemConfig.getVendorID(): null);
            
            /* check if removal was successful. */
           
            if(scanEngineService.getScanEngine(engineID) != null)
            {
            	 // The lookup after removal catches a removal call that returned normally but left
            	 // the engine in place.
            	 throw new IllegalArgumentException("Removal of the scan engine failed for an unknown reason.");
            }
			
        }
		else {
			
			throw new IllegalArgumentException(" Failed to delete engine with ID '"+ engineID +"' due to existing scan configuration.");
			
		}
			
		
		return new EngineDeleteResponse(request.getSyncID());
	}
	
	/**
	 * @return the OEM configuration, or null if there is none.
	 */
    protected OEMConfig getOEMConfig() {
        return NSC.getOEMConfig();
    }
	
	
}
