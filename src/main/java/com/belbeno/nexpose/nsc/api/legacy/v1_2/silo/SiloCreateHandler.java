package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.OrganizationContact;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.PCIMerchant;
import com.belbeno.nexpose.tenant.ISiloConverter;
import com.belbeno.nexpose.tenant.SiloConversionException;
import com.belbeno.nexpose.tenant.SiloService;

import javax.servlet.http.HttpSession;

/**
 * Handles the {@link SiloCreateRequest} object. <p/>
 * This class is thread-safe.
 */
public class SiloCreateHandler extends SiloServiceHandler<SiloCreateRequest, SiloCreateResponse> {
    /**
     * Creates an instance of a {@code SiloCreateHandler} object.
     */
    public SiloCreateHandler() {
        super(SiloCreateRequest.class, SiloCreateResponse.class);
    }

    /**
     * Handles the specified {@link SiloCreateRequest} and returns the corresponding {@link SiloCreateResponse}. An
     * exception is thrown if the request is not processed.
     * @param request The {@link SiloCreateRequest} object.
     * @param session The current user's {@link HttpSession}.
     * @return The {@link SiloCreateResponse} object.
     * @throws Api12Exception The request is not processed.
     */
    @Override
    public SiloCreateResponse handle(SiloCreateRequest request, HttpSession session) throws Api12Exception {
        // Validate arguments.
        SiloConfig siloConfig = request.getSiloConfig();
        // The getter returns null when no config was set. Here this gives an
        // IllegalArgumentException, not an Api12Exception.
        if (siloConfig == null) {
            throw new IllegalArgumentException("The silo configuration must be specified.");
        }
        String siloName = siloConfig.getName();
        // Checked again because a config built with the no-arg constructor can still have a null
        // name.
        if (siloName == null || siloName.isEmpty()) {
            throw new IllegalArgumentException("The silo name must be specified.");
        }

        // Call the silo service.
        Silo silo;
        try {
            // The silo ID comes from the request's config. The response returns the ID held by
            // this Silo object.
            silo = SiloAssembler.convert(siloConfig);
            ISiloConverter siloConverter = NexsharedAvoidUsingMeBeanProvider.getSiloConverter();

            OrganizationContact organization = siloConfig.getOrganization();
            if (null != organization) {
                // Round trip: API object to XML, then XML to internal tenant info. Api12Exception
                // from the assembler is not caught and passes through.
                silo.setTenantInfo(siloConverter.getTenantInfoFromXML(SiloAssembler.getTenantInfoXML(organization)));
            }
            PCIMerchant merchant = siloConfig.getMerchant();
            if (null != merchant) {
                silo.setPCIInfo(siloConverter.getPCIInfoFromXML(SiloAssembler.getPCIInfoXML(merchant)));
            }

            // The service is called only after both conversions succeed. A bad organization or
            // merchant means no silo is created.
            SiloService siloService = NexsharedAvoidUsingMeBeanProvider.getLegacySiloService();
            siloService.createSilo(silo);
        } // Handle this exception here to return a more appropriate exception to the client.
        catch (SiloServiceException|SiloConversionException e) {
            // Service and conversion failures reach the client as Api12Exception.
            throw new Api12Exception(e);
        }

        // The cast requires the ID value to be a String.
        return new SiloCreateResponse(request.getSyncID(), (String)silo.getID().getID());
    }
}
