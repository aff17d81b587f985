/*
 * Exposes discovery configurations, discovery metadata options and discovered-asset summaries to
 * SPI callers by converting domain objects into DTOs or a JSON string. The two discovery services
 * and the message source are injected through setters and must be set before the query methods
 * run, and one ObjectMapper is reused for every call. The asset summary query turns the caller's
 * filters into search criteria for one silo-scoped configuration, then drops assets that lack an
 * identity or a last-seen time.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.DiscoverAssetDTO;
import com.belbeno.eso.nexpose.domain.DiscoveryConfigurationSummary;
import com.belbeno.eso.nexpose.domain.FilterCriteria;
import com.belbeno.eso.nexpose.spi.ISPIDiscoveryService;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.IAddress;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.MetaDataFactory;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.belbeno.nexpose.discovery.DiscoveryAssetService;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;
import com.belbeno.nexpose.nsc.controller.converter.DiscoveryMetadataOptionsDTOConverter;
import com.belbeno.nexpose.nsc.controller.dto.discovery.DiscoveryMetadataOptionsDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.MessageSource;

/**
 * Implementation of all Discovery objects services that are provided to external services via SPI.
 *
 */
public class SPIDiscoveryService implements ISPIDiscoveryService
{
	private DiscoveryConfigService m_discoveryConfigService;
	private DiscoveryAssetService m_discoveryAssetService;
	/**
	 * Created once per instance and reused by every metadata serialization.
	 */
	private ObjectMapper m_mapper = new ObjectMapper();
	private MessageSource m_messageSource;
	
	public void setMessageSource(MessageSource messageSource)
	{
		m_messageSource = messageSource;
	}
	
	public void setDiscoveryConfigService(DiscoveryConfigService discoveryConfigService)
	{
		m_discoveryConfigService = discoveryConfigService;
	}

	public void setDiscoveryAssetService(DiscoveryAssetService discoveryAssetService)
	{
		m_discoveryAssetService = discoveryAssetService;
	}

	public Collection<DiscoveryConfigurationSummary> getAllDiscoveryConfigurations()
		throws SPIServiceException
	{
		Collection<DiscoveryConfig> discoveryConfigs = m_discoveryConfigService.getDiscoveryConfigs();
		Collection<DiscoveryConfigurationSummary> results = new ArrayList<DiscoveryConfigurationSummary>();
		for(DiscoveryConfig discoveryConfig : discoveryConfigs)
		{
			// The config ID value is cast to Long, so each configuration's ID must hold a Long
			// here or the cast throws.
			results.add(new DiscoveryConfigurationSummary(discoveryConfig.getName(), discoveryConfig.getType().toString(), 
					(Long) discoveryConfig.getConfigID().getID()));
		}
		return results;
	}
	
	public String getAllDiscoveryMetadataOptions(Locale locale)
		throws SPIServiceException
	{
		DiscoveryMetadataOptionsDTOConverter converter = new DiscoveryMetadataOptionsDTOConverter();
		// The converter needs the message source before convert is called.
		converter.setMessageSource(m_messageSource);
		DiscoveryMetadataOptionsDTO options = converter.convert(null, locale);
		String discoveryMetadataOptionsString = null;
		try
		{
			discoveryMetadataOptionsString = m_mapper.writeValueAsString(options);
        }
        catch(JsonProcessingException pe)
        {
            // On a serialization failure only an error is logged, so callers get null instead of
            // an exception.
            LoggerConstants.DEFAULT_LOGGER.error("Error parsing DiscoveryMetadata");
        }
		return discoveryMetadataOptionsString;
	}
	
	public Collection<DiscoverAssetDTO> getDiscoveredAssetsSummary(int discoveryId, Set<FilterCriteria> filterCriteria, String siloId, Locale locale)
			throws SPIServiceException
	{
		try
		{
			// The numeric discovery ID is scoped by the silo, so the same number in another silo
			// names a different configuration.
			ConfigID configId = new ConfigID(new SiloID(siloId), discoveryId);
			DiscoveryConfig discoveryConfig = m_discoveryConfigService.getDiscoveryConfig(configId);
			
			SearchCriteria searchCriteria = new SearchCriteria();
            // An empty filter set adds no criteria. Each operation string must equal a
            // CriterionOperator constant name, or valueOf throws IllegalArgumentException, which
            // the catch below does not handle.
            for (FilterCriteria filter : filterCriteria)
            {
                searchCriteria.addCriterion(CriterionOperator.valueOf(filter.getFilterOperation().getOperation()),
                    MetaDataFactory.getMetaData(filter.getFieldName()),
                    filter.getFilterOperation().getValues());
            }
            // Criteria are checked with the caller's locale before the asset query runs.
            searchCriteria.validateCriteria(locale);
			Collection<DiscoveryAsset> discoveryAssets = m_discoveryAssetService.getDiscoveredAssets(discoveryConfig, searchCriteria, null);
			discoveryAssets = m_discoveryAssetService.includeDiscoveredAssetsAncestors(discoveryAssets, "ResourcePool", "ResourcePoolToolTip");
			Collection<DiscoverAssetDTO> discoveryAssetDtos = new ArrayList<DiscoverAssetDTO>();
			for (DiscoveryAsset discoveryAsset : discoveryAssets)
			{
				IAddress discoveredAddress = discoveryAsset.getIPAddress();
				// Assets with neither an IP address nor a name are skipped. An asset with only a
				// name is kept, and its address string is null.
				if (discoveredAddress == null && discoveryAsset.getName() == null)
				{
					continue;
				}
				// Assets that have never been seen are left out even when they have an address or
				// name.
				if (discoveryAsset.getTimeLastSeen() == null)
				{
					continue;
				}
				discoveryAssetDtos.add(new DiscoverAssetDTO(discoveryAsset.getName(), discoveredAddress == null ? null : discoveredAddress.toString(), discoveryAsset.getTimeLastSeen()));
			}
			return discoveryAssetDtos;
			
		}
		catch (DiscoveryConfigServiceException | DiscoveryAssetServiceException e)
		{
			// Both service exception types are wrapped with their original message and cause, so
			// callers only handle SPIServiceException.
			throw new SPIServiceException(e.getMessage(), e);
		}
		
	}
}
