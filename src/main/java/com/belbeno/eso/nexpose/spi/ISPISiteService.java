package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.SiteConfigDTO;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.domain.SiteSummaryDTO;

import java.util.Collection;

/**
 * The sites of the console, as the service provider interface offers them.
 */
public interface ISPISiteService
{
   SiteConfigDTO getSiteConfig(Integer siteID) throws SPIServiceException;

   boolean siteExists(int siteId);

   /**
    * @return whether the site's scan targets changed.
    */
   boolean updateSite(SiteConfigDTO siteConfig) throws SPIServiceException;

   Collection<SiteSummaryDTO> retrieveSites(SiteFilter siteFilter) throws SPIServiceException;
}
