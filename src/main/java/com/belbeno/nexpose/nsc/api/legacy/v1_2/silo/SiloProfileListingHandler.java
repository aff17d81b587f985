/*
 * Lists every silo profile the service returns. SiloProfileAssembler turns each SiloProfile into a
 * SiloProfileSummary, with the service passed in for the conversion. The summaries are gathered
 * into one SiloProfileSummaries, which is wrapped in the response with the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.SiloProfileService;
import com.belbeno.nexpose.tenant.SiloProfileServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

public class SiloProfileListingHandler
	extends SiloProfileServiceHandler<SiloProfileListingRequest, SiloProfileListingResponse> {

	public SiloProfileListingHandler() {
		super(SiloProfileListingRequest.class, SiloProfileListingResponse.class);
	}

	@Override
	public SiloProfileListingResponse handle(SiloProfileListingRequest request, HttpSession session)
		throws Api12Exception {

		List<SiloProfileSummary> siloProfileSummaries = new ArrayList<>();
		SiloProfileService service = NexsharedAvoidUsingMeBeanProvider.getSiloProfileService();

		SiloProfileSummaries summaries;

		try {
			Collection<SiloProfile> siloProfiles = service.getSiloProfiles();

			summaries = new SiloProfileSummaries();

			// An empty collection from the service yields an empty summaries object rather than an
			// error.
			for (SiloProfile siloProfile : siloProfiles) {
				summaries.addSiloProfileSummary(
					SiloProfileAssembler.convertToSummary(siloProfile, service));
			}
		}
		catch (SiloProfileServiceException e) {
			throw new Api12Exception(e);
		}

		return new SiloProfileListingResponse(request.getSyncID(), summaries);
	}
}
