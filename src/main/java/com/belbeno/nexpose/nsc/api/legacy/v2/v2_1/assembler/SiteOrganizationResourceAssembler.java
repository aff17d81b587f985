/*
 * Copies site organization contact details between the domain SiteOrganization and its API
 * resource, field by field in both directions. Each method returns null for null input, so an
 * absent organization stays absent through a round trip.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteOrganizationResource;
import com.belbeno.nexpose.site.SiteOrganization;

import javax.servlet.http.HttpServletRequest;

/**
 * Assembler for the {@link SiteOrganizationResource} DTO
 */
public class SiteOrganizationResourceAssembler
{

    /**
     * The assembler holds no state, so one instance can serve both directions.
     */
    public SiteOrganizationResourceAssembler()
    {
    }

    /**
     * This method creates a SiteOrganizationResource using the given SiteOrganization.
     * 
     * @param siteOrganization
     *            SiteOrganization
     * @param request
     *            HttpServletRequest
     * @return SiteOrganizationResource
     */
    public SiteOrganizationResource toResource(SiteOrganization siteOrganization, HttpServletRequest request)
    {
        SiteOrganizationResource siteOrganizationResource = null;

        // A null organization yields a null resource rather than an empty one.
        if (siteOrganization != null) {
            siteOrganizationResource = new SiteOrganizationResource(siteOrganization.getName(),
                    siteOrganization.getURL(), siteOrganization.getContact(), siteOrganization.getJobTitle(),
                    siteOrganization.getEmail(), siteOrganization.getPhone(), siteOrganization.getAddress(),
                    siteOrganization.getCity(), siteOrganization.getState(), siteOrganization.getCountry(),
                    siteOrganization.getZipCode());
        }

        return siteOrganizationResource;
    }

    /**
     * This method converts a SiteOrganizationResource to a SiteOrganization.
     * 
     * @param siteOrganizationResource
     *            SiteOrganizationResource
     * @return SiteOrganization
     */
    public SiteOrganization toSiteOrganization(SiteOrganizationResource siteOrganizationResource)
    {
        SiteOrganization siteOrganization = null;

        // A null resource yields a null organization, which toSiteConfig stores on the Site as is.
        if (siteOrganizationResource != null) {
            // The resource's email is read through getEmailID, while toResource reads getEmail
            // from the domain object; the eleven arguments must stay in the order of each
            // constructor's parameters.
            siteOrganization = new SiteOrganization(siteOrganizationResource.getName(), siteOrganizationResource
                    .getURL(), siteOrganizationResource.getContact(), siteOrganizationResource
                    .getJobTitle(), siteOrganizationResource.getEmailID(), siteOrganizationResource.getPhone(),
                    siteOrganizationResource.getAddress(), siteOrganizationResource.getCity(), siteOrganizationResource
                            .getState(), siteOrganizationResource.getCountry(), siteOrganizationResource.getZipCode());
        }

        return siteOrganization;
    }

}
