/*
 * Answers a listing request by reading all scan engines from the scan engine service, skipping
 * virtual ones, and turning each of the rest into a summary with its ID, name, address, port,
 * status and scope. The summaries are returned in a response tagged with the request's sync ID.
 * The two protected getters supply the services, so a subclass can substitute its own.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * A handler for requests to list scan engines.
 */
public class EngineListingHandler extends Handler<EngineListingRequest, EngineListingResponse> {

  /**
   * Constructor.
   */
  public EngineListingHandler() {
    super(EngineListingRequest.class, EngineListingResponse.class);
  }

  protected ScanEngineService getScanEngineService() {
    return NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
  }

  protected IEngineInfoService getEngineInfoService() {
    return NSC.getEngineInfoService();
  }

  /** {@inheritDoc} */
  @Override
  public EngineListingResponse handle(EngineListingRequest request, HttpSession sess)
      throws IOException, ScanEngineServiceException {
    List<EngineSummary> summaries = new ArrayList<EngineSummary>();

    Collection<ScanEngine> engines = getScanEngineService().getScanEngines();
    // A null collection from the service yields an empty listing rather than an error.
    if (engines != null) {
      for (ScanEngine engine : engines) {
        if (!engine.isVirtual()) {
          String name = engine.getName();
          // Status comes from EngineStatus.getStatus, which reports UNKNOWN instead of throwing
          // when the lookup fails. The scope is converted into the API enum by its string form.
          summaries.add(new EngineSummary(engine.getID(), name, engine.getAddress(), engine.getPort(), EngineStatus
              .getStatus(engine.getEngineID(), getEngineInfoService()),MultiTenancyScope.getMultiTenancyScope(engine.getScope().toString())));
        }
      }
    }
    return new EngineListingResponse(request.getSyncID(), summaries);
  }
}
