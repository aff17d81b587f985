/*
 * Maps scan settings in both directions between the stored site model (SiteConfig, Site,
 * ScanConfig) and the ScanConfigurationDTO used by the controller layer. convertToDTO reads a
 * SiteConfig field by field and also calls the site, asset group, scan template and scan engine
 * services for data that the SiteConfig does not hold. convert builds a new Site from a DTO, adds
 * alerts, credentials, web authentication, a ScanConfig and an optional discovery config, then
 * wraps it in a SiteConfig before adding users and tags. The services are injected through setters
 * and must all be set before either conversion runs, because both directions dereference them
 * without null checks.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.fasterxml.jackson.databind.node.NullNode;
import com.google.common.base.Strings;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.lang.Collections;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.nexpose.NexposeAccountResolver;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.nsc.controller.converter.CredentialConverter;
import com.belbeno.nexpose.nsc.controller.converter.TagDTOConverter;
import com.belbeno.nexpose.nsc.controller.converter.TargetCredentialsDTOConverter;
import com.belbeno.nexpose.nsc.controller.converter.WebAuthDTOConverter;
import com.belbeno.nexpose.nsc.controller.dto.AssetGroupDTO;
import com.belbeno.nexpose.nsc.controller.dto.TagDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.TargetCredentialsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebAuthDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebFormAuthDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebHeaderAuthDTO;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanTargetUtils;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteOrganization;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthType;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Responsible for converting between an instance of {@link SiteConfig} and an
 * instance of {@link ScanConfigurationDTO}.
 * 
 */
public class ScanConfigurationConverter {
    /**
     * Built with a single NexposeAccountResolver. It is handed to every
     * TargetCredentialsDTOConverter created in setScanCredentials.
     */
    private AccountResolverFacade m_resolverFacade = new AccountResolverFacade(Arrays.asList(new NexposeAccountResolver()));
    private IAssetGroupService m_assetGroupService;
    private SecretEncryptor m_secretEncryptor;
    private SiteService m_siteService;
    private IScanCredentialService m_scanCredentialService;
    private ScanTemplateService m_scanTemplateService;
    private ScanEngineService m_scanEngineService;

    /**
     * Sets the asset group service.
     * 
     * @param assetGroupService to be used to support asset groups in scan
     *            configurations.
     */
    public void setAssetGroupService(IAssetGroupService assetGroupService) {
        m_assetGroupService = Objects.requireNonNull(assetGroupService, "The asset group service parameter cannot be null");
    }

    /**
     * Sets the secret encryptor.
     * 
     * @param encryptor to be used when dealing with encrypted secrets.
     */
    public void setEncryptor(SecretEncryptor encryptor) {
        m_secretEncryptor = Objects.requireNonNull(encryptor, "The secret encryptor parameter cannot be null");
    }

    /**
     * Sets the site service.
     * 
     * @param siteService to be used by this configuration converter.
     */
    public void setSiteService(SiteService siteService) {
        m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null.");
    }

    /**
     * Sets the scan credential service.
     * 
     * @param scanCredentialService to be used when converting scan credentials.
     */
    public void setCredentialService(IScanCredentialService scanCredentialService) {
        m_scanCredentialService = Objects.requireNonNull(scanCredentialService, "The scan credential service parameter cannot be null");
    }

    /**
     * @param scanTemplateService sets the service containing scan template
     *            information.
     */
    public void setScanTemplateService(ScanTemplateService scanTemplateService) {
        // Unlike the setters above, this accepts null. convertToDTO then fails at the default
        // template lookup.
        m_scanTemplateService = scanTemplateService;
    }

    /**
     * @param scanEngineService service for retrieving information about known
     *            scan engines.
     */
    public void setScanEngineService(ScanEngineService scanEngineService) {
        // Accepts null like the template service setter. convertToDTO catches only
        // ScanEngineServiceException, so a null service is not tolerated there.
        m_scanEngineService = scanEngineService;
    }

    /**
     * Converts the given {@link SiteConfig} instance to a {@link ScanConfigurationDTO}.
     * 
     * @param siteConfig is the site configuration object.
     * @return the corresponding scan configuration.
     * @throws ScanCredentialsException
     */
    public ScanConfigurationDTO convertToDTO(SiteConfig siteConfig) throws ScanCredentialsException {
        // Fields are copied in a fixed order because setAssetGroupTargets writes into the included
        // and excluded target DTOs, so those DTOs must already exist when it runs.
        ScanConfigurationDTO scanConfigurationDto = new ScanConfigurationDTO();
        scanConfigurationDto.setId(siteConfig.getSiteID().getID());
        scanConfigurationDto.setName(siteConfig.getName());
        scanConfigurationDto.setRiskFactor(siteConfig.getRiskFactor());
        scanConfigurationDto.setAlertConfigs(getAlertConfigs(siteConfig));
        scanConfigurationDto.setDescription(siteConfig.getDescription());
        SiteOrganization siteOrganization = siteConfig.getSiteOrganization();
        // A missing organization is replaced with an empty SiteOrganization, so clients always
        // receive an object here.
        scanConfigurationDto.setOrganization(siteOrganization != null ? siteOrganization : new SiteOrganization());
        if (null == siteConfig.getSearchCriteria()) {
            scanConfigurationDto.setSearchCriteria(null);
        } else {
            // The criteria are exposed as their JSON form. convert parses that JSON back from the
            // DTO.
            scanConfigurationDto.setSearchCriteria(siteConfig.getSearchCriteria().getJson());
        }
        scanConfigurationDto.setUserIDs(siteConfig.getUsers());
        scanConfigurationDto.setDynamic(siteConfig.isDynamic());
        scanConfigurationDto.setAutoEngineSelectionEnabled(siteConfig.isAutoEngineSelectionEnabled());
        // The site service answers whether the site is an NSX site, since the flag is not read
        // from the SiteConfig.
        scanConfigurationDto.setNsx(m_siteService.isNsxSite(siteConfig.getSiteID()));
        scanConfigurationDto.setCredentialsConfig(getCredentials(siteConfig));
        // Included targets are converted without a null check, so the site must have an included
        // ScanTargets.
        scanConfigurationDto.setIncludedTargets(getScanTargets(siteConfig.getIncludedScanTargets()));
        // Excluded targets go through the null-safe wrapper and stay null when the site has none.
        scanConfigurationDto.setExcludedTargets(getExcludeScanTargets(siteConfig.getExcludedScanTargets()));
        scanConfigurationDto.setWebCredentials(getWebAuthConfig(siteConfig.getWebConfigs()));
        // Must follow the two target assignments above, since it appends asset groups to the DTOs
        // created there.
        setAssetGroupTargets(siteConfig, scanConfigurationDto);
        DiscoveryConfig discoveryConfig = siteConfig.getDiscoveryConfig();
        if (discoveryConfig != null) {
            scanConfigurationDto.setDiscoveryConfigID(discoveryConfig.getConfigID().getID());
            scanConfigurationDto.setDiscoveryConfigType(discoveryConfig.getType());
        }
        // The scan config, its ID and its template are dereferenced directly and must all be
        // present.
        ScanConfig scanConfig = siteConfig.getScanConfig();
        scanConfigurationDto.setConfigID(scanConfig.getID().getConfigID());
        scanConfigurationDto.setConfigName(scanConfig.getName());
        scanConfigurationDto.setEngineID(scanConfig.getEngine());
        scanConfigurationDto.setTemplateID(scanConfig.getScanTemplate().getID());
        scanConfigurationDto.setVersion(scanConfig.getConfigVersion());
        // A null schedule or blackout maps to a null DTO instead of an empty one.
        scanConfigurationDto.setScanSchedule(getSchedule(scanConfig.schedule()));
        scanConfigurationDto.setScanBlackout(getBlackout(scanConfig.getBlackout()));
        scanConfigurationDto.setIncrementalScanSchedule(getSchedule(scanConfig.incrementalSchedule()));
        scanConfigurationDto.setIncrementalScanTriggered(scanConfig.updateTriggersIncrementalScan());
        scanConfigurationDto.setTags(convertToTagDTOs(siteConfig.getTags()));
        // Default template and engine IDs describe server defaults, not this site, so clients can
        // show them next to the site's own choices.
        scanConfigurationDto.setDefaultScanTemplateID(m_scanTemplateService.getDefaultScanTemplateID());
        EngineID defaultScanEngine = null;
        // Failing to find the default engine only logs a warning and leaves the default engine ID
        // unset, so the rest of the conversion still succeeds.
        try {
            defaultScanEngine = m_scanEngineService.getDefaultScanEngineID();
        } catch (ScanEngineServiceException e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to retrieve the default scan engine.", e);
        }
        if (defaultScanEngine != null) {
            scanConfigurationDto.setDefaultScanEngineID(defaultScanEngine.getID());
        }
        return scanConfigurationDto;
    }

    /**
     * A null set gives an empty list. HTTP_HEADER entries become header DTOs, and every other
     * authentication type is treated as a form DTO.
     */
    private List<WebAuthDTO> getWebAuthConfig(Set<WebAppAuthInfo> webAppAuthConfig) {
        List<WebAuthDTO> dtoList = new ArrayList<WebAuthDTO>();
        if (webAppAuthConfig != null) {
            for (WebAppAuthInfo authInfo : webAppAuthConfig) {
                WebAuthDTO dto = null;
                if (authInfo.getType() == WebAppAuthType.HTTP_HEADER) {
                    dto = new WebHeaderAuthDTO(authInfo);
                } else {
                    dto = new WebFormAuthDTO(authInfo);
                }
                dtoList.add(dto);
            }
        }
        return dtoList;
    }

    /**
     * Returns null rather than an empty set for null input, so the DTO keeps the difference
     * between no tags and an empty tag set. Duplicates collapse according to TagDTO equality.
     */
    private Set<TagDTO> convertToTagDTOs(Set<Tag> tags) {
        if (tags == null) {
            return null;
        }
        Set<TagDTO> tagDtos = new HashSet<>();
        for (Tag tag : tags) {
            tagDtos.add(new TagDTO(tag));
        }
        return tagDtos;
    }

    /**
     * The ID -1 is what convert assigns when the DTO ID is not positive. Such a site has no stored
     * asset group links to look up, so the method returns early.
     */
    private void setAssetGroupTargets(SiteConfig siteConfig, ScanConfigurationDTO scanConfigurationDto) {
        if (siteConfig.getSiteID().getID() == -1) {
            return;
        }

        // gather the site asset group targets
        Pair<List<IdentifiableAssetGroup>, List<IdentifiableAssetGroup>> targets = m_assetGroupService.getSiteAssetGroupTargets(siteConfig.getSiteID());
        if (targets != null) {
            if (targets.getA() != null) {
                List<AssetGroupDTO> includedAssetGroups = new ArrayList<AssetGroupDTO>();
                for (IdentifiableAssetGroup assetGroup : targets.getA()) {
                    // Each group contributes its numeric ID, name and asset count taken from its
                    // synopsis.
                    includedAssetGroups.add(new AssetGroupDTO(assetGroup.getID().getID(), assetGroup.getGroupName(), assetGroup.getAssetGroupSynopsis().getNumAssets()));
                }
                scanConfigurationDto.getIncludedTargets().setAssetGroups(includedAssetGroups);
            }

            if (targets.getB() != null) {
                List<AssetGroupDTO> excludedAssetGroups = new ArrayList<AssetGroupDTO>();
                for (IdentifiableAssetGroup assetGroup : targets.getB()) {
                    excludedAssetGroups.add(new AssetGroupDTO(assetGroup.getID().getID(), assetGroup.getGroupName(), assetGroup.getAssetGroupSynopsis().getNumAssets()));
                }
                // If the site had no excluded ScanTargets, getExcludedTargets here is the null
                // left by getExcludeScanTargets.
                scanConfigurationDto.getExcludedTargets().setAssetGroups(excludedAssetGroups);
            }
        }
    }

    /**
     * Converts the given {@link ScanConfigurationDTO} and silo to a
     * {@link SiteConfig}.
     * 
     * @param scanConfigurationDto is the scan configuration information.
     * @param siloID is the silo identifier.
     * @param defaultScanTemplate is the default scan template.
     * @return the site configuration.
     * @throws ScanConfigurationException for problems with the scan configuration.
     * @throws ScanCredentialsException for problems with the provided credentials.
     * @throws DiscoveryConfigServiceException for problems with the discovery configuration.
     * @throws ScanCredentialServiceException for problems with the scan credential service.
     */
    public SiteConfig convert(ScanConfigurationDTO scanConfigurationDto, SiloID siloID, BaseScanTemplate defaultScanTemplate) throws ScanConfigurationException, ScanCredentialsException, ScanCredentialServiceException, DiscoveryConfigServiceException {
        // Produces a fresh Site every time and never loads the stored one. Fields the DTO does not
        // carry start at the Site defaults.
        Site site = new Site();
        // Any ID that is not positive becomes -1. For example, 0 becomes -1 and 17 stays 17. The
        // same SiteID is later passed to the credential, web authentication and discovery lookups.
        SiteID id = new SiteID(scanConfigurationDto.getId() > 0 ? scanConfigurationDto.getId() : -1);
        site.setID(id);
        site.setName(scanConfigurationDto.getName());
        site.setSiteType(scanConfigurationDto.isDynamic() ? Site.SiteType.DYNAMIC : Site.SiteType.STATIC);
        site.setAutoEngineSelectionEnabled(scanConfigurationDto.isAutoEngineSelectionEnabled());
        // Null target DTOs yield null ScanTargets. Otherwise addresses and asset group IDs are
        // carried over.
        site.setScanTarget(getScanTargets(scanConfigurationDto.getIncludedTargets()));
        site.setExcludeScanTargets(getScanTargets(scanConfigurationDto.getExcludedTargets()));
        site.setRiskFactor(scanConfigurationDto.getRiskFactor());
        // A JSON null node counts as absent, as a Java null does.
        if (null == scanConfigurationDto.getSearchCriteria() || scanConfigurationDto.getSearchCriteria() instanceof NullNode) {
            site.setSearchCriteria(null);
        } else {
            SearchCriteria searchCriteria = new SearchCriteria(scanConfigurationDto.getSearchCriteria().toString());
            // The criteria JSON is parsed, and a result whose criteria list is empty is stored as
            // null, so an empty filter is never saved.
            site.setSearchCriteria(searchCriteria.getCriteria().isEmpty() ? null : searchCriteria);
        }
        site.setSiteOrganization(scanConfigurationDto.getOrganization() != null ? scanConfigurationDto.getOrganization() : new SiteOrganization());
        String description = scanConfigurationDto.getDescription();
        // A null description is stored as an empty string.
        site.setTag(description == null || description.isEmpty() ? "" : description);

        // alerts
        setAlertSettings(site, scanConfigurationDto.getAlertConfigs());

        // scan credentials
        setScanCredentials(site, scanConfigurationDto.getCredentialsConfig());

        // web credentials
        setWebAppAuth(site, scanConfigurationDto.getWebCredentials());

        // add the scan configuration
        site.addScanConfig(getScanConfig(scanConfigurationDto, siloID, defaultScanTemplate));

        // for discovery connections
        if (scanConfigurationDto.getDiscoveryConfigID() != null && scanConfigurationDto.getDiscoveryConfigID() > 0) {
            ConfigID configID = new ConfigID(siloID, scanConfigurationDto.getDiscoveryConfigID());
            site.setDiscoveryConfig(m_siteService.getDiscoveryConfig(id, configID));
        }

        // create and return the new site configuration
        SiteConfig siteConfig = new SiteConfig(site, siloID);

        if (scanConfigurationDto.getUserIDs() != null) {
            // Copies the user IDs into a new list so later changes to the DTO collection do not
            // reach the SiteConfig.
            siteConfig.setUsers(new ArrayList<>(scanConfigurationDto.getUserIDs()));
        }

        if (scanConfigurationDto.getTags() != null) {
            TagDTOConverter tagDtoConverter = new TagDTOConverter();

            // Each tag DTO is converted on its own and added one at a time, so a failing
            // conversion stops the loop partway.
            for (TagDTO tagDto : scanConfigurationDto.getTags()) {
                Tag convertedTag = tagDtoConverter.convert(tagDto);
                siteConfig.addTag(convertedTag);
            }
        }

        return siteConfig;
    }

    /**
     * A null or empty list adds nothing. Otherwise a converter with the site service and secret
     * encryptor is created once and reused for every entry.
     */
    private void setWebAppAuth(Site site, List<WebAuthDTO> webCredentials) throws ScanCredentialsException {
        if (!Collections.isNullOrEmpty(webCredentials)) {
            SiteID siteID = site.getID();
            WebAuthDTOConverter webAuthDTOConverter = new WebAuthDTOConverter();
            webAuthDTOConverter.setSiteService(m_siteService);
            webAuthDTOConverter.setSecretEncryptor(m_secretEncryptor);
            WebAppAuthInfo webappAuthInfo = null;
            for (WebAuthDTO webAuthDTO : webCredentials) {
                // Needs the site ID, which convert sets before calling this method.
                webappAuthInfo = webAuthDTOConverter.convert(siteID, webAuthDTO);
                site.addWebAppConfig(webappAuthInfo);
            }
        }
    }

    /**
     * A config ID that is not positive leaves the ScanConfig ID unset instead of inventing one.
     */
    private ScanConfig getScanConfig(ScanConfigurationDTO scanConfigurationDto, SiloID siloID, BaseScanTemplate defaultScanTemplate) {
        ScanConfig scanConfig = new ScanConfig();
        if (scanConfigurationDto.getConfigID() > 0) {
            scanConfig.setID(new ScanConfigID(siloID, scanConfigurationDto.getConfigID()));
        }
        scanConfig.setConfigVersion(scanConfigurationDto.getVersion());
        scanConfig.setEngine(scanConfigurationDto.getEngineID());
        // Name and template both come from the passed template, so a null template fails here.
        scanConfig.setName(defaultScanTemplate.getDescriptor().getTitle());
        scanConfig.setScanTemplate(defaultScanTemplate);

        // Null schedule, incremental schedule or blackout DTOs leave the ScanConfig values as they
        // were created.
        if (scanConfigurationDto.getScanSchedule() != null) {
            Schedule schedule = getSchedule(scanConfigurationDto.getScanSchedule());
            scanConfig.schedule(schedule);
        }

        if (scanConfigurationDto.getIncrementalScanSchedule() != null) {
            Schedule incrementalSchedule = getSchedule(scanConfigurationDto.getIncrementalScanSchedule());
            scanConfig.incrementalSchedule(incrementalSchedule);
        }

        if (scanConfigurationDto.getScanBlackout() != null) {
            Blackout blackout = getBlackout(scanConfigurationDto.getScanBlackout());
            scanConfig.setBlackout(blackout);
        }

        // The incremental trigger flag is copied unconditionally.
        scanConfig.updateTriggersIncrementalScan(scanConfigurationDto.isIncrementalScanTriggered());

        return scanConfig;
    }

    /**
     * Every repeater in the schedule must be a ScanRepeater. Any other type fails the cast.
     */
    private ScanScheduleDTO getSchedule(Schedule schedule) {
        ScanScheduleDTO result = null;
        if (schedule != null) {
            result = new ScanScheduleDTO();
            for (Iterator<?> it = schedule.getRepeaters(); it.hasNext();) {
                ScanRepeater repeater = (ScanRepeater) it.next();
                ScanRepeaterDTO dtoRepeater = new ScanRepeaterDTO(repeater);
                result.addScanRepeater(dtoRepeater);
            }
        }
        return result;
    }

    /**
     * Blackout repeaters need only be Repeater instances, because BlackoutRepeaterDTO wraps the
     * general type.
     */
    private ScanBlackoutDTO getBlackout(Blackout blackout) {
        ScanBlackoutDTO result = null;
        if (blackout != null) {
            result = new ScanBlackoutDTO();
            for (Iterator<?> it = blackout.getRepeaters(); it.hasNext();) {
                Repeater repeater = (Repeater) it.next();
                BlackoutRepeaterDTO dtoRepeater = new BlackoutRepeaterDTO(repeater);
                result.addRepeater(dtoRepeater);
            }
        }
        return result;
    }

    /**
     * Null-safe wrapper, needed because the ScanTargets overload dereferences its argument
     * directly.
     */
    private ScanTargetsDTO getExcludeScanTargets(ScanTargets scanTargets) {
        ScanTargetsDTO excludeTargets = null;
        if (scanTargets != null) {
            excludeTargets = getScanTargets(scanTargets);
        }
        return excludeTargets;
    }

    /**
     * Reverse of the Schedule to DTO mapping. Each DTO hands back its own Repeater, which is added
     * in list order. Null input gives null.
     */
    private Schedule getSchedule(ScanScheduleDTO scanSchedule) {
        Schedule schedule = null;
        if (scanSchedule != null) {
            schedule = new Schedule();
            for (ScanRepeaterDTO dtoRepeater : scanSchedule.getRepeaters()) {
                Repeater repeater = dtoRepeater.getRepeater();
                schedule.addRepeater(repeater);
            }
        }
        return schedule;
    }

    /**
     * Mirrors the schedule conversion for blackouts, with null in and null out.
     */
    private Blackout getBlackout(ScanBlackoutDTO scanBlackout) {
        Blackout blackout = null;
        if (scanBlackout != null) {
            blackout = new Blackout();
            for (BlackoutRepeaterDTO dtoRepeater : scanBlackout.getRepeaters()) {
                Repeater repeater = dtoRepeater.getRepeater();
                blackout.addRepeater(repeater);
            }
        }
        return blackout;
    }

    /**
     * Null or empty lists add nothing. A ScanEncryptor is wrapped around the shared secret
     * encryptor, and each credential is converted against the site ID.
     */
    private void setScanCredentials(Site site, List<TargetCredentialsDTO> credentialsConfig) throws ScanCredentialsException, ScanConfigurationException, ScanCredentialServiceException {
        if (credentialsConfig != null && !credentialsConfig.isEmpty()) {
            SiteID siteID = site.getID();
            TargetCredentialsDTOConverter targetCredentialsDTOConverter = new TargetCredentialsDTOConverter();
            targetCredentialsDTOConverter.setCredentialService(m_scanCredentialService);
            targetCredentialsDTOConverter.setResolverFacade(m_resolverFacade);
            targetCredentialsDTOConverter.setScanEncryptor(new ScanEncryptor(m_secretEncryptor));
            for (TargetCredentialsDTO scanCredential : credentialsConfig) {
                site.addSiteCredentials(targetCredentialsDTOConverter.convert(siteID, scanCredential));
            }
        }
    }

    /**
     * A null result from toAlert is skipped. The rest go into the enabled or disabled list
     * depending on isEnabled, which undoes the merge done by getAlertConfigs.
     */
    private void setAlertSettings(Site site, List<AlertConfigDTO> alertConfigs) throws ScanConfigurationException {
        SiteAlertConverter siteAlertConverter = new SiteAlertConverter();
        for (AlertConfigDTO alertConfigDTO : alertConfigs) {
            IAlertSettings alertSettings = siteAlertConverter.toAlert(alertConfigDTO);
            if (alertSettings != null) {
                if (alertSettings.isEnabled()) {
                    site.addAlertSetting(alertSettings);
                } else {
                    site.addDisabledAlertSetting(alertSettings);
                }
            }
        }
    }

    /**
     * Addresses go through ScanTargetUtils with an empty list and false. Only the IDs of the asset
     * groups are kept, and their names and counts are dropped. The asset group list must be
     * non-null.
     */
    private ScanTargets getScanTargets(ScanTargetsDTO targetsDto) {
        if (targetsDto != null) {
            List docTargets = new ArrayList<>();
            ScanTargets targets = ScanTargetUtils.buildScanTargets(targetsDto.getAddresses(), docTargets, false);
            
            for (AssetGroupDTO assetGroupDto : targetsDto.getAssetGroups()) {
                targets.addAssetGroupID(new AssetGroupID(assetGroupDto.getID()));
            }
            return targets;
        }
        return null;
    }

    /**
     * Named hosts come first, skipping those with a null or empty canonical name, followed by each
     * address range in its string form. Asset groups are added later by setAssetGroupTargets.
     */
    private ScanTargetsDTO getScanTargets(ScanTargets scanTargets) {
        ScanTargetsDTO scanTargetsDTO = new ScanTargetsDTO();
        for (DNSName dnsName : scanTargets.namedHosts()) {
            String canonicalName = dnsName.getCanonicalName();
            if (!Strings.isNullOrEmpty(canonicalName)) {
                scanTargetsDTO.addAddress(canonicalName);
            }
        }
        for (AddressRange addressRange : scanTargets.addressRanges()) {
            scanTargetsDTO.addAddress(addressRange.toString());
        }
        return scanTargetsDTO;
    }

    /**
     * Enabled and disabled alerts are merged into one list, with the enabled ones first. Either
     * source iterator may be null and is then skipped.
     */
    private List<AlertConfigDTO> getAlertConfigs(SiteConfig siteConfig) {
        List<AlertConfigDTO> alertsConfig = new ArrayList<AlertConfigDTO>();
        SiteAlertConverter siteAlertConverter = new SiteAlertConverter();

        if (siteConfig.getAlertSettings() != null) {
            Iterator<?> alertIterator = siteConfig.getAlertSettings();
            while (alertIterator.hasNext()) {
                IAlertSettings alert = (IAlertSettings) alertIterator.next();
                alertsConfig.add(siteAlertConverter.toAlertDTO(alert));
            }
        }

        if (siteConfig.getDisabledAlertSettings() != null) {
            Iterator<?> disabledIterator = siteConfig.getDisabledAlertSettings();
            while (disabledIterator.hasNext()) {
                IAlertSettings alert = (IAlertSettings) disabledIterator.next();
                alertsConfig.add(siteAlertConverter.toAlertDTO(alert));
            }
        }
        return alertsConfig;
    }

    /**
     * The credential converter is bound to the site ID before the loop.
     */
    private List<TargetCredentialsDTO> getCredentials(SiteConfig siteConfig) throws ScanCredentialsException {
        List<TargetCredentialsDTO> creds = new ArrayList<TargetCredentialsDTO>();
        CredentialConverter credentialConverter = new CredentialConverter();
        credentialConverter.setSiteID(siteConfig.getSiteID());
        try {
            for (Credential credential : siteConfig.getAdminCredsCollection()) {
                creds.add(credentialConverter.convert(credential));
            }
        } catch (IllegalArgumentException iae) {
            throw new ScanCredentialsException(iae.getMessage(), ScanCredentialsException.ErrorCode.UNKNOWN_TYPE);
        }
        return creds;
    }
}
