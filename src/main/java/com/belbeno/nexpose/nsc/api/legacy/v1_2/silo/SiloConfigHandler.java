package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.tenant.ISiloConverter;
import com.belbeno.nexpose.tenant.SiloConversionException;
import com.belbeno.nexpose.tenant.SiloService;

import javax.servlet.http.HttpSession;

/**
 * Handles the {@link SiloConfigRequest} object. <p/>
 * This class is thread-safe.
 */
public class SiloConfigHandler extends SiloServiceHandler<SiloConfigRequest, SiloConfigResponse> {
    /**
     * Creates an instance of a {@code SiloConfigHandler} object.
     */
    public SiloConfigHandler() {
        super(SiloConfigRequest.class, SiloConfigResponse.class);
    }

    /**
     * Handles the specified {@link SiloConfigRequest} and returns the corresponding {@link SiloConfigResponse}. An
     * exception is thrown if the request is not processed.
     * @param request The {@link SiloConfigRequest} object.
     * @param session The current user's {@link HttpSession}.
     * @return The {@link SiloConfigResponse} object.
     * @throws Api12Exception The request is not processed.
     */
    @Override
    public SiloConfigResponse handle(SiloConfigRequest request, HttpSession session) throws Api12Exception {
        // Validate arguments.
        String siloID = request.getSiloID();
        // The ID is checked before the service is called. This error is an
        // IllegalArgumentException, not wrapped in Api12Exception.
        if (siloID == null || siloID.isEmpty()) {
            throw new IllegalArgumentException("The silo ID must be specified.");
        }

        // Call the silo service.
        SiloConfig result = null;
        try {
            // Both beans are looked up on every request rather than held in a field.
            SiloService siloService = NexsharedAvoidUsingMeBeanProvider.getLegacySiloService();
            ISiloConverter siloConverter = NexsharedAvoidUsingMeBeanProvider.getSiloConverter();
            Silo silo = siloService.getSilo(new SiloID(siloID));

            // Only the core fields are copied. Tenant and PCI info are added below, each only when
            // present.
            result = SiloAssembler.convert(silo);
            if (silo.getTenantInfo() != null) {
                // Tenant info takes a round trip: the converter writes it as XML, then the
                // assembler parses and checks it against the schema. A schema failure passes on as
                // Api12Exception.
                result.setOrganization(SiloAssembler.getOrganizationFromXML(
                        siloConverter.getTenantInfoXML(silo.getTenantInfo())));
            }
            PCIInfo pciInfo = silo.getPCIInfo();
            if (pciInfo != null){
                // Same XML round trip as for tenant info, so the merchant is checked against the
                // schema too.
                result.setMerchant(SiloAssembler.getMerchantFromXML(siloConverter.getPCIInfoXML(pciInfo)));
            }
        } // Handle this exception here to return a more appropriate exception to the client.
        catch (SiloServiceException|SiloConversionException e) {
            // Service and conversion failures become Api12Exception. Api12Exception from the
            // assembler passes through unchanged.
            throw new Api12Exception(e);
        }

        if (result == null) {
            throw new Api12Exception("A silo with ID '" + siloID + "' does not exist.", 104);
        }

        // The request's sync ID is echoed back so the client can match the response to its
        // request.
        return new SiloConfigResponse(request.getSyncID(), result);
    }
}
