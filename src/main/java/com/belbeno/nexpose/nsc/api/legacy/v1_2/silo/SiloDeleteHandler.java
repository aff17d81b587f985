package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.SiloService;

import javax.servlet.http.HttpSession;

/**
 * Handles the {@link SiloDeleteRequest} object. <p/>
 * This class is thread-safe.
 */
public class SiloDeleteHandler extends SiloServiceHandler<SiloDeleteRequest, SiloDeleteResponse> {
    /**
     * Creates an instance of a {@code SiloDeleteHandler} object.
     */
    public SiloDeleteHandler() {
        super(SiloDeleteRequest.class, SiloDeleteResponse.class);
    }

    /**
     * Handles the specified {@link SiloDeleteRequest} and returns the corresponding {@link SiloDeleteResponse}. An
     * exception is thrown if the request is not processed.
     * @param request The {@link SiloDeleteRequest} object.
     * @param session The current user's {@link HttpSession}.
     * @return The {@link SiloDeleteResponse} object.
     * @throws Api12Exception The request is not processed.
     */
    @Override
    public SiloDeleteResponse handle(SiloDeleteRequest request, HttpSession session) throws Api12Exception {
        // Validate arguments.
        String siloID = request.getSiloID();
        // The ID is checked before the service is called. This error is an
        // IllegalArgumentException, not wrapped in Api12Exception.
        if (siloID == null || siloID.isEmpty()) {
            throw new IllegalArgumentException("The silo ID must be specified.");
        }

        // Call the silo service.
        try {
            SiloService siloService = NexsharedAvoidUsingMeBeanProvider.getLegacySiloService();
            // Only SiloServiceException is caught. No tenant or PCI conversion happens on delete.
            siloService.removeSilo(new SiloID(siloID));
        } // Handle this exception here to return a more appropriate exception to the client.
        catch (SiloServiceException e) {
            throw new Api12Exception(e);
        }

        // The response carries only the sync ID. Success shows only as the absence of an error.
        return new SiloDeleteResponse(request.getSyncID());
    }
}
