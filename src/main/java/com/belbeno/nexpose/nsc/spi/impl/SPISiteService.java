package com.belbeno.nexpose.nsc.spi.impl;

import com.google.common.base.Strings;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.SiteConfigDTO;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.domain.SiteSummaryDTO;
import com.belbeno.eso.nexpose.spi.ISPISiteService;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.ScanTargetUtils;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanTemplateRepository;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every service must be injected through its setter before use; each setter rejects null.
 */
public class SPISiteService implements ISPISiteService
{

   private SiteService m_siteService;
   private ScanService m_scanService;
   private SiteRepository m_siteRepository;
   private ScanTemplateRepository m_scanTemplateRepository;
   private DiscoveryConfigService m_discoveryConfigService;

   /**
    * set the site repository
    * @param in_siteRepository new site repository to be set
    */
   public void setSiteRepository(final SiteRepository in_siteRepository)
   {
      m_siteRepository = Objects.requireNonNull(in_siteRepository);
   }

   /**
    * set the sites service
    * @param in_siteService new site service to be set
    */
   public void setSiteService(SiteService in_siteService)
   {
      m_siteService = Objects.requireNonNull(in_siteService);
   }

   /**
    * sets the scan service
    * @param in_scanService new scan service to be set
    */
   public void setScanService(ScanService in_scanService)
   {
      m_scanService = Objects.requireNonNull(in_scanService);
   }

   public void setScanTemplateRepository(final ScanTemplateRepository in_scanTemplateRepository)
   {
      m_scanTemplateRepository = Objects.requireNonNull(in_scanTemplateRepository);
   }

   /**
    * sets the discovery config service
    * @param in_discoveryConfigService the new discovery config service to be set
    */
   public void setDiscoveryConfigService(DiscoveryConfigService in_discoveryConfigService)
   {
      m_discoveryConfigService = Objects.requireNonNull(in_discoveryConfigService);
   }

   /**
    * returns a site config if the site id exists
    * @param in_siteID the siteId to be retreived
    * @return site configuration.
    * @throws SPIServiceException if there's a site exception, throw an SPI service exception
    */
   public SiteConfigDTO getSiteConfig(final Integer in_siteID) throws SPIServiceException
   {
      // Checked before the try, so a null ID surfaces as a NullPointerException rather than an
      // SPIServiceException.
      Objects.requireNonNull(in_siteID, "Site ID cannot be null");
      try
      {
         SiteID siteID = new SiteID(in_siteID);
         SiteConfig siteConfig = m_siteService.getSiteConfig(siteID);
         Integer siteIDInt = siteConfig.getSiteID().getID();
         String siloIDStr = siteConfig.getSiloID().getID();
         SiteConfigDTO siteConfigDTO = new SiteConfigDTO();
         siteConfigDTO.setSiteID(siteIDInt);
         siteConfigDTO.setSiloID(siloIDStr);
         // Only included targets are exported; excluded targets are not part of the DTO.
         siteConfigDTO.setAddressRanges(getAddresses(siteConfig.getIncludedScanTargets()));
         siteConfigDTO.setDynamic(siteConfig.isDynamic());
         return siteConfigDTO;
      }
      catch (final SiteServiceException e)
      {
         throw new SPIServiceException("The site operation could not be completed successfully", e);
      }
   }

   @Override
   public boolean siteExists(final int in_siteId)
   {
      return m_siteService.siteExists(new SiteID(in_siteId));
   }

   /***
    * Method takes the SiteConfig DTO and adds its new addresses to the site's scan targets.
    * @param in_siteConfig A SiteConfig DTO gets passed in
    * @return false if the site has scans in progress, true otherwise
    * @throws com.belbeno.eso.api.SPIServiceException if the site could not be updated
    */
   public synchronized boolean updateSite(final SiteConfigDTO in_siteConfig) throws SPIServiceException
   {
      Objects.requireNonNull(in_siteConfig, "Site Configuration cannot be null");

      try
      {
         SiteID siteID = new SiteID(in_siteConfig.getSiteID());
         // Do not allow site updates if the site is in-progress
         if (!m_scanService.getScans(siteID, true).isEmpty())
         {
            // A busy site is reported with false rather than an exception, so callers can retry
            // later.
            return false;
         }

         // Get the site config and add the address ranges
         SiteConfig currentSiteConfig = m_siteService.getSiteConfig(siteID);
         Site site = m_siteService.getSite(siteID);

         // Only addresses are taken from the DTO; no excluded targets are passed here.
         ScanTargets newScanTargets = ScanTargetUtils.buildScanTargets(in_siteConfig.getAddressRanges(), null, false);
         ScanTargets existingScanTargets = site.getScanTargets();
         // The site is written only when addNewHostnamesAndIps returns true, so a request with
         // nothing new causes no update.
         if (ScanTargetUtils.addNewHostnamesAndIps(newScanTargets, existingScanTargets))
         {
            // Exclusions are carried over unchanged from the current config.
            m_siteService.updateScanTargets(siteID, newScanTargets, currentSiteConfig.getExcludedScanTargets());
         }
         return true;
      }
      catch (final SiteServiceException e)
      {
         throw new SPIServiceException("Update Site operation failed due to the following", e);
      }
   }

   /**
    * Returns a colleection of the site summary DTO's that the SPI replies to
    * @param in_siteFilter the filter that defines what sites can be selected
    * @return Collection
    * @throws com.belbeno.eso.api.SPIServiceException if the sites could not be retrieved successfully
    */
   public Collection<SiteSummaryDTO> retrieveSites(final SiteFilter in_siteFilter) throws SPIServiceException
   {
      try
      {
         // Resolved lazily on the first site and then reused: the silo comes from that first
         // site's config, and the discovery type is looked up once for the whole call.
         SiloID siloID = null;
         DiscoveryType discoveryType = null;
         Long discoveryId = in_siteFilter.getDiscoveryConfigId();
         final Collection<SiteSummaryDTO> siteDTOs = new ArrayList<>();
         final Collection<Site> sites = m_siteRepository.getAllSimpleSiteDefinitions();
         // Shared across all sites in this call, so each scan template is loaded at most once.
         final Map<String, Boolean> discoveryOnlyByTemplateId = new HashMap<>();
         for (Site site : sites)
         {
            // With no discovery config ID in the filter, discoveryType stays null and no
            // discovery-type filtering happens.
            if (discoveryId != null && siloID == null)
            {
               siloID = new SiloID(getSiteConfig(site.getID().getID()).getSiloID());
               ConfigID discoveryConfigId = new ConfigID(siloID, discoveryId);
               discoveryType = m_discoveryConfigService.getDiscoveryConfig(discoveryConfigId).getType();
            }
            if (passesFilter(site, in_siteFilter, discoveryType, discoveryOnlyByTemplateId))
            {
               siteDTOs.add(new SiteSummaryDTO(site.getName(), site.getID().getID()));
            }
         }
         return siteDTOs;
      }
      catch (final Exception e)
      {
         throw new SPIServiceException("Sites could not retrieved successfully", e);
      }
   }

   /**
    * checks if a site passes the filter
    * 
    * @param in_site the site to test
    * @param in_siteFilter the filter that defines what sites can be selected
    * @param in_discoveryType the discovery type, null if we shouldn't be filtering by discovery type
    * @param io_discoveryOnlyByTemplateId a map of any templates that we've looked up, key is the template ID, value is discovery only
    * @return true true if the site can be selected, false otherwise
    * @throws SiteServiceException
    * @throws SPIServiceException
    * @throws DiscoveryConfigServiceException
    */
   private boolean passesFilter(Site in_site, final SiteFilter in_siteFilter, final DiscoveryType in_discoveryType,
         final Map<String, Boolean> io_discoveryOnlyByTemplateId)
         throws SiteServiceException, SPIServiceException, DiscoveryConfigServiceException
   {
      // don't select if site engine is hosted and we're told to exclude it
      if (!in_siteFilter.isIncludeHostedEngine() && "Rapid7 Hosted Scan Engine".equals(in_site.getEngineName()))
      {
         return false;
      }

      // don't select if site is dynamic and we're told to exclude it
      if (!in_siteFilter.isIncludeDynamicSites() && in_site.isDynamic())
      {
         return false;
      }

      if (!in_siteFilter.isIncludeAgentSite() && Site.SiteType.AGENT.equals(in_site.getSiteType()))
      {
         return false;
      }

      // don't select if this site's discovery type doesn't match the one requested
      if (in_discoveryType != null)
      {
         // sites created manually cannot be AWS discovery type
         if (!in_site.isDynamic() && in_discoveryType == DiscoveryType.AWS)
         {
            return false;
         }
         else if (in_site.isDynamic())
         {
            // The simple site representation doesn't contain the discovery config ID, so we have to go through to the DB to get the site.
            in_site = m_siteRepository.getSite(in_site.getID());
            Long targetDiscoveryId = in_siteFilter.getDiscoveryConfigId();
            Long currentSiteDiscoveryId = in_site.getDiscoveryConfig().getConfigID().getID();
            // A site with no discovery config ID never matches.
            if (currentSiteDiscoveryId == null || !targetDiscoveryId.equals(currentSiteDiscoveryId))
            {
               return false;
            }
         }
      }

      // if we're told to include discovery only, then hey it'll be included
      if (!in_siteFilter.isIncludeDiscoveryOnly())
      {
         // This branch is reached only when discovery-only sites must be dropped.
         final String templateID = m_scanTemplateRepository.getScanTemplateID(in_site.getID());

         if (Objects.isNull(templateID))
         {
            // A site with no scan template is excluded, because it cannot be shown not to be
            // discovery-only.
            return false;
         }

         if (!io_discoveryOnlyByTemplateId.containsKey(templateID))
         {
            // Stores the result per template ID, so later sites with the same template reuse it.
            io_discoveryOnlyByTemplateId.put(templateID, m_scanTemplateRepository.getScanTemplate(templateID).discoveryOnly());
         }

         // return if the site has discovery only or not
         return !io_discoveryOnlyByTemplateId.get(templateID);
      }
      return true;
   }

   /**
    * A hostname's canonical name will be returned if not blank, it's a host name that can be resolved, otherwise it'll be
    * ignored
    * 
    * @param in_includedScanTargets get included address rages and host names
    * @return Set of all target addresses from the site included targets
    */
   private Set<String> getAddresses(final ScanTargets in_includedScanTargets)
   {
      // A set, so a hostname and range that render to the same string appear once.
      final Set<String> allTargets = new HashSet<>();
      // Add all host names
      for (final DNSName dnsName : in_includedScanTargets.namedHosts())
      {
         // use the canonical name. If it can't be resolved, it will be the the hostname
         final String canonicalName = dnsName.getCanonicalName();
         // Null or empty canonical names are skipped instead of being added.
         if (!Strings.isNullOrEmpty(canonicalName))
         {
            allTargets.add(canonicalName);
         }
      }

      // Add all address ranges
      for (final AddressRange addressRange : in_includedScanTargets.addressRanges())
      {
         // Ranges are exported in their toString form.
         allTargets.add(addressRange.toString());
      }

      return allTargets;
   }
}
