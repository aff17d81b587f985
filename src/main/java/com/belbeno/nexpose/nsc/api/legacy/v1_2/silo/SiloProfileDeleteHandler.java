/*
 * Deletes the silo profile whose ID the request carries by passing a SiloProfileID to the
 * service's delete call. It answers with a response that holds only the sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.SiloProfileService;
import com.belbeno.nexpose.tenant.SiloProfileServiceException;

import javax.servlet.http.HttpSession;

public class SiloProfileDeleteHandler
	extends SiloProfileServiceHandler<SiloProfileDeleteRequest, SiloProfileDeleteResponse> {

	public SiloProfileDeleteHandler() {
		super(SiloProfileDeleteRequest.class, SiloProfileDeleteResponse.class);
	}

	@Override
	public SiloProfileDeleteResponse handle(SiloProfileDeleteRequest request, HttpSession session)
		throws Api12Exception {
		
		String siloProfileID = request.getSiloProfileID();

		// Only the ID is read, so a request with just a name fails here with an unchecked
		// exception.
		if (siloProfileID == null || siloProfileID.isEmpty()) {
			throw new IllegalArgumentException("The silo profile ID must be specified.");
		}

		try {
			SiloProfileService service = NexsharedAvoidUsingMeBeanProvider.getSiloProfileService();
			
			service.deleteSiloProfile(new SiloProfileID(siloProfileID));
		}
		catch (SiloProfileServiceException e) {
			throw new Api12Exception(e);
		}

		return new SiloProfileDeleteResponse(request.getSyncID());
	}

}
