/*
 * Creates a silo profile from the config in the request. The config's ID and name are checked, and
 * SiloProfileAssembler turns the config into a SiloProfile with help from the service. The service
 * then stores the profile, and the response returns that profile's ID with the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.SiloProfileService;
import com.belbeno.nexpose.tenant.SiloProfileServiceException;

import javax.servlet.http.HttpSession;

public class SiloProfileCreateHandler
	extends SiloProfileServiceHandler<SiloProfileCreateRequest, SiloProfileCreateResponse> {

	public SiloProfileCreateHandler() {
		super(SiloProfileCreateRequest.class, SiloProfileCreateResponse.class);
	}

	@Override
	public SiloProfileCreateResponse handle(SiloProfileCreateRequest request, HttpSession session)
		throws Api12Exception {

		SiloProfileConfig siloProfileConfig = request.getSiloProfileConfig();

		if (siloProfileConfig == null) {
			throw new IllegalArgumentException("The silo profile configuration must be specified.");
		}

		String siloProfileID = siloProfileConfig.getSiloProfileID();
		String siloProfileName = siloProfileConfig.getName();

		// Both ID and name must be non-empty before any service call; failures here are unchecked
		// IllegalArgumentExceptions, not Api12Exceptions.
		if (siloProfileID == null || siloProfileID.isEmpty()) {
			throw new IllegalArgumentException("The silo profile ID must be specified.");
		}
		if (siloProfileName == null || siloProfileName.isEmpty()) {
			throw new IllegalArgumentException("The silo profile name must be specified.");
		}

		SiloProfile siloProfile;

		try {
			SiloProfileService service = NexsharedAvoidUsingMeBeanProvider.getSiloProfileService();

			siloProfile = SiloProfileAssembler.convert(siloProfileConfig, service);

			service.createSiloProfile(siloProfile);
		}
		catch (SiloProfileServiceException e) {
			throw new Api12Exception(e);
		}

		// The returned ID is read from the converted profile and cast to String, not echoed from
		// the request config.
		return new SiloProfileCreateResponse(request.getSyncID(), (String) siloProfile.getID().getID());
	}

}
