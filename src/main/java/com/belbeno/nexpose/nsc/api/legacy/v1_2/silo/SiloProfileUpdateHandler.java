/*
 * Validates a silo profile update request, converts its configuration into a silo profile and
 * saves it through the silo profile service. The reply carries the request's sync ID and the
 * profile's ID. Missing input fails with IllegalArgumentException before the service is fetched,
 * and only service exceptions are wrapped in Api12Exception.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.SiloProfileService;
import com.belbeno.nexpose.tenant.SiloProfileServiceException;

import javax.servlet.http.HttpSession;

/**
 * The handler for the silo profile update request.
 *
 */
public class SiloProfileUpdateHandler
    extends SiloProfileServiceHandler<SiloProfileUpdateRequest, SiloProfileUpdateResponse>
{
    /**
     * The default constructor.
     */
    public SiloProfileUpdateHandler()
    {
        super(SiloProfileUpdateRequest.class, SiloProfileUpdateResponse.class);
    }

    /**
     * Handles the request.
     * 
     * @param request The request. May not be <CODE>null</CODE>.
     * @param session The session. May be <CODE>null</CODE>.
     * 
     * @return The response. Will not be <CODE>null</CODE>.
     * 
     * @throws Api12Exception if an API error occurred.
     */    
    @Override
    public SiloProfileUpdateResponse handle(SiloProfileUpdateRequest request, HttpSession session) 
            throws Api12Exception
    {

        SiloProfileConfig siloProfileConfig = request.getSiloProfileConfig();

        // A request without a configuration is rejected before any field is read.
        if (siloProfileConfig == null)
        {
            throw new IllegalArgumentException(
                    "The silo profile configuration must be specified.");
        }
        
        String siloProfileId = siloProfileConfig.getSiloProfileID();
        String name = siloProfileConfig.getName();
        
        // Because of the trim, a whitespace-only ID such as "  " counts as missing, just as null
        // or "" do.
        if (siloProfileId == null || siloProfileId.trim().isEmpty())
        {
            throw new IllegalArgumentException(
                    "The silo profile ID must be specified.");
        }
        
        // Names follow the same rule as the ID: null, empty or blank is rejected.
        if (name == null || name.trim().isEmpty())
        {
            throw new IllegalArgumentException(
                    "The silo profile name must be specified.");
        }
        
        
        // Fetched only after validation passes, so a bad request never reaches the service.
        SiloProfileService siloProfileService = NexsharedAvoidUsingMeBeanProvider.getSiloProfileService();

        SiloProfile siloProfile = null;

        try
        {
            // The converter is given the service as well as the configuration, and its exceptions
            // are caught together with those of the update.
            siloProfile = SiloProfileAssembler.convert(
                    siloProfileConfig, siloProfileService);
            siloProfileService.updateSiloProfile(siloProfile);
        } 
        catch (SiloProfileServiceException e)
        {
            // These validation errors above stay unwrapped; only service failures become
            // Api12Exception.
            throw new Api12Exception(e);
        } 

        // Reached only when conversion and update both succeed, so siloProfile is set here.
        return new SiloProfileUpdateResponse(request.getSyncID(), (String)siloProfile.getID().getID());
    }    
    
}
