/*
 * Validates a silo update request, converts its configuration into a silo, adds tenant and PCI
 * details when the request carries them, and saves it through the legacy silo service. Tenant and
 * PCI data take a round trip: the assembler renders each section to XML and the silo converter
 * parses it back. Conversion and service failures become Api12Exception, while missing input
 * raises IllegalArgumentException.
 */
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
 * The handler for the silo update request.
 *
 */
public class  SiloUpdateHandler 
    extends SiloServiceHandler<SiloUpdateRequest, SiloUpdateResponse>
{
    /**
     * The default constructor.
     */
    public SiloUpdateHandler()
    {
        super(SiloUpdateRequest.class, SiloUpdateResponse.class);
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
    public SiloUpdateResponse handle(SiloUpdateRequest request, HttpSession session) 
            throws Api12Exception
    {
        SiloConfig siloConfig = request.getSiloConfig();

        // A missing configuration is rejected before any field is read.
        if (siloConfig == null)
        {
            throw new IllegalArgumentException(
                    "The silo configuration must be specified.");
        }
        
        String name = siloConfig.getName();

        // Because of the trim, a whitespace-only name such as " " counts as missing.
        if (name == null || name.trim().isEmpty())
        {
            throw new IllegalArgumentException(
                    "The silo name must be specified.");
        }
        
        SiloService siloService = null;

        Silo silo = null;

        try
        {
            // Both services are fetched inside the try, after validation has passed.
            siloService = NexsharedAvoidUsingMeBeanProvider.getLegacySiloService();
            
            ISiloConverter siloConverter = NexsharedAvoidUsingMeBeanProvider.getSiloConverter();
            
            // The base silo is built from the configuration alone, and tenant and PCI info are
            // added to it afterwards.
            silo = SiloAssembler.convert(siloConfig);
            
            // Set the tenant info
            OrganizationContact organization = siloConfig.getOrganization();
            
            // Without an organization, this handler sets no tenant info.
            if (organization != null)
            {
                // The organization contact is turned into XML and parsed by the converter, and
                // conversion failures are caught below.
                silo.setTenantInfo(siloConverter.getTenantInfoFromXML(
                        SiloAssembler.getTenantInfoXML(organization)));
            }
            
            // set the pci info
            PCIMerchant merchant = siloConfig.getMerchant();
            
            // The merchant's PCI data is optional in the same way.
            if (merchant != null)
            {
                silo.setPCIInfo(siloConverter.getPCIInfoFromXML(
                        SiloAssembler.getPCIInfoXML(merchant)));
            }
            
            // The silo is saved only after both optional sections have been applied.
            siloService.updateSilo(silo);
        } 
        catch (SiloConversionException | SiloServiceException e)
        {
            // Conversion and service exceptions are both wrapped in the API's checked exception.
            throw new Api12Exception(e);
        } 

        // Reached only when the update succeeded, so silo is non-null and its ID is cast to String
        // for the response.
        return new SiloUpdateResponse(request.getSyncID(), (String)silo.getID().getID());
    }    
    
}
