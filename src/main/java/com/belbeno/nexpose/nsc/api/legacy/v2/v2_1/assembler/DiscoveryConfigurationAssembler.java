package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.google.common.collect.ImmutableMap;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.DiscoveryConfigurationController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.DiscoveryConfigurationResource;
import com.belbeno.nexpose.site.SiteService;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Converts between discovery configuration entities and their v2.1 API resources.
 */
public class DiscoveryConfigurationAssembler {

    private ISiloIDProvider m_siloIDProvider;
    private SiteService m_siteService;
    
    /**
     * This must be set before toDiscoveryConfig is called with a positive ID. Unlike the site
     * service, it is not null-checked here.
     */
    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = siloIDProvider;
    }
    
    public void setSiteService(SiteService siteService) {
        m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null.");
    }

    public DiscoveryConfigurationResource toResource(final DiscoveryConfig config,
        final HttpServletRequest request) {
        
        DiscoveryConfigurationResource resource = new DiscoveryConfigurationResource();
        
        // -1 marks a config with no ID, and that value then also appears in the config link below.
        resource.setId(config.getConfigID() == null ? -1 : (long) config.getConfigID().getID());
        resource.setName(config.getName());
        resource.setConnectionType(config.getType());

        // Add sub resource references
        final Map<String, String> placeholders = ImmutableMap.of(
            "discovery_id", String.valueOf(resource.getId()));
        
        // The link points at the controller's getConfig endpoint with discovery_id filled in, and
        // is built against the current request.
        resource.setConfig(new Resource(LinkBuilder.buildURL(
            DiscoveryConfigurationController.class, "getConfig", placeholders, request)));

        return resource;
    }
    
    /**
     * Converts the discovery configuration resource into an entity.
     * 
     * @param resource the discovery configuration resource
     * @param siteID The site containing the dynamic discovery configuration.
     * @return the discovery configurations entity, or null if none was referenced.
     * 
     * @throws DiscoveryConfigServiceException if it was unable to load the config
     */
    public DiscoveryConfig toDiscoveryConfig(final DiscoveryConfigurationResource resource, SiteID siteID) 
            throws DiscoveryConfigServiceException {

        DiscoveryConfig discoveryConfig = null;
                
        // only load discovery config if provided, otherwise return null
        if (resource != null && resource.getId() > 0) 
        {
            // The config ID is scoped to the current silo.
            final ConfigID configID = new ConfigID(m_siloIDProvider.getID(), resource.getId());
            discoveryConfig = m_siteService.getDiscoveryConfig(siteID, configID);
        }
        
        return discoveryConfig;
    }
}
