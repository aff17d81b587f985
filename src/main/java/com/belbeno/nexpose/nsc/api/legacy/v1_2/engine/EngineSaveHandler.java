/*
 * Validates the engine configuration in a save request, then creates or updates the scan engine
 * and replies with the saved configuration and the sites assigned to that engine. The
 * configuration's ID picks the path: CREATE_ID asks for a new engine and a positive ID asks for an
 * update. Any other ID, or a blank name or address, raises IllegalArgumentException before the
 * service is touched. A missing scope defaults to SILO. The reply is rebuilt from the engine
 * object after the save, not copied from the request.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.util.NumberUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * A handler for requests to save engine configurations.
 */
public class EngineSaveHandler extends Handler<EngineSaveRequest, EngineSaveResponse> {

  /**
   * Constructor.
   */
  public EngineSaveHandler() {
    super(EngineSaveRequest.class, EngineSaveResponse.class);
  }

  /** {@inheritDoc} */
  @Override
  public EngineSaveResponse handle(EngineSaveRequest request, HttpSession sess)
      throws DataStoreException, SQLException, IOException, GeneralSecurityException,
      ScanEngineServiceException, SiteServiceException {
    EngineConfig instanceConfig = request.getEngineConfig();
    if (instanceConfig != null) {
      int engineID = instanceConfig.getID();
      String name = instanceConfig.getName();
      String address = instanceConfig.getAddress();
      // For example, 0 or -5 fail this check and reach the error below, while -1 and 7 pass.
      if (NumberUtils.isPositive(engineID) || engineID == CREATE_ID) {
        // Trimming makes a name of only spaces count as missing; the address check below does the
        // same.
        if (name != null && !name.trim().isEmpty()) {
          if (address != null && !address.trim().isEmpty()) {
            ScanEngine engine = instanceConfig.toScanEngine();
            ScanEngineService scanEngineService =
                NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
            MultiTenancyScope scope = instanceConfig.getScope();
            if (scope == null) {
              scope = MultiTenancyScope.SILO;
            }
            // The API scope is handed to the system-level enum by its string form.
            engine.setScope(com.belbeno.nex.system.silo.MultiTenancyScope
                .getMultiTenancyScope(scope.toString()));
            // The engine object's own ID, not the local engineID, decides between update and
            // create.
            if (NumberUtils.isPositive(engine.getID())) {
              scanEngineService.updateScanEngine(engine);
            } else {
              // After a create, engineID takes the ID the service assigned, so the site lookup
              // below reads the new engine.
              engineID = (Integer) scanEngineService.createScanEngine(engine).getID();
            }
            instanceConfig = new EngineConfig(engine.getID(), engine.getName(), engine.getAddress(),
                engine.getPort(), MultiTenancyScope.getMultiTenancyScope(engine.getScope().toString()));

            // The site map is fetched fresh from the service, with site IDs as keys and names as
            // values. EngineSite rejects a non-positive ID or empty name, so such an entry makes
            // the request fail.
            for (Map.Entry entry : (Set<Map.Entry>) (Set) scanEngineService.getScanEngine(engineID).getSites()
                .entrySet()) {
              instanceConfig.addSite(new EngineSite((Integer) entry.getKey(), (String) entry.getValue()));
            }
            return new EngineSaveResponse(request.getSyncID(), instanceConfig);
          } else {
            throw new IllegalArgumentException("The scan engine address must be specified.");
          }
        } else {
          throw new IllegalArgumentException("The scan engine name must be specified.");
        }
      } else {
        throw new IllegalArgumentException(
            "The scan engine ID must be specified. Set to " + CREATE_ID
                + " to create a new engine, or a positive integer to update an existing engine.");
      }
    } else {
      throw new IllegalArgumentException("An engine config must be specified");
    }
  }

  /**
   * Request ID that signals creating a new engine instead of updating one.
   */
  private static final int CREATE_ID = -1;
}
