/*
 * Serves a request for one silo profile's full configuration. The request's ID is wrapped in a
 * SiloProfileID and looked up through the silo profile service. SiloProfileAssembler turns the
 * found profile into a SiloProfileConfig, which goes into a response with the request's sync ID.
 * Only lookup by ID is served; a name alone, or neither value, ends in an unchecked exception.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.SiloProfileService;
import com.belbeno.nexpose.tenant.SiloProfileServiceException;

import javax.servlet.http.HttpSession;

public class SiloProfileConfigHandler
	extends SiloProfileServiceHandler<SiloProfileConfigRequest, SiloProfileConfigResponse> {

	public SiloProfileConfigHandler() {
		super(SiloProfileConfigRequest.class, SiloProfileConfigResponse.class);
	}

	@Override
	public SiloProfileConfigResponse handle(SiloProfileConfigRequest request, HttpSession session)
		throws Api12Exception {

		String siloProfileId = request.getSiloProfileID();
		String siloProfileName = request.getSiloProfileName();

		SiloProfileConfig siloProfileConfig;

		// The ID is checked first, so a request carrying both an ID and a name is served by ID and
		// the name is ignored.
		if (siloProfileId != null && !siloProfileId.isEmpty()) {
			SiloProfileService service = NexsharedAvoidUsingMeBeanProvider.getSiloProfileService();

			try {
				SiloProfile siloProfile = service.getSiloProfile(new SiloProfileID(siloProfileId));

				// A missing profile becomes an Api12Exception naming the ID, instead of a null
				// config reaching the response.
				if (siloProfile == null) {
					throw new Api12Exception(
						"A silo profile with ID '" + siloProfileId + "' does not exist.",
						104);
				}

				siloProfileConfig = SiloProfileAssembler.convert(siloProfile);
			}
			catch (SiloProfileServiceException e) {
				throw new Api12Exception(e);
			}
		}
		else if (siloProfileName != null && !siloProfileName.isEmpty()) {
			throw new UnsupportedOperationException(
				"The config operation currently does not support retrieving silo profile " +
					"configurations by name.");
		}
		else {
			throw new IllegalArgumentException("Either the silo profile ID must be specified.");
		}

		return new SiloProfileConfigResponse(request.getSyncID(), siloProfileConfig);
	}

}
