/*
 * Converts between a site's stored configuration and the SiteConfigurationResource exchanged by
 * the v2.1 API, in both directions. toResource reads a SiteConfig and fills the resource, handing
 * each nested part (alerts, organization, targets, users, credentials, tags, discovery, search
 * criteria, web credentials, schedules, blackout) to its own assembler, and ends with a self link.
 * toSiteConfig rebuilds a Site from a resource, resolves the scan template and scan config ID
 * through the injected services, then wraps the Site in a SiteConfig for the current silo and adds
 * the remaining parts. Collaborators arrive through setters, and both conversions dereference
 * them, so each assembler a conversion uses has to be set before that conversion runs.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import static com.belbeno.contracts.Contracts.nonNullValue;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.belbeno.lang.Collections;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.SearchCriteriaResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.SiteConfigurationResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.DiscoveryConfigurationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationTagResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteUserResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebAuthResource;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceCodedException;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Assembler for the {@link SiteConfigurationResource} DTO
 */
public class SiteConfigurationResourceAssembler
{
    /**
     * Supplies the silo ID that toSiteConfig uses both for a newly built ScanConfigID and for the
     * resulting SiteConfig.
     */
    private ISiloIDProvider m_siloIDProvider;
    /**
     * Resolves the resource's scan template ID in toSiteConfig; an unlicensed template or a null
     * result ends the conversion with an exception.
     */
    private ScanTemplateService m_scanTemplateService;
    /**
     * Queried only for the site's enabled scan config IDs, so that an existing site keeps its
     * highest one instead of getting a new ID.
     */
    private SiteService m_siteService;
    private ScanSchedulesResourceAssembler m_scanScheduleAssembler;
    private BlackoutConfigurationAssembler m_blackoutConfigurationAssembler;
    private ScanTargetsResourceAssembler m_scanTargetsAssembler;
    private SiteConfigurationTagResourceAssembler m_siteConfigurationTagResourceAssembler;
    private SiteOrganizationResourceAssembler m_siteOrganizationResourceAssembler;
    private TargetCredentialsResourceAssembler m_targetCredentialsResourceAssembler;
    private AlertResourceAssembler m_alertResourceAssembler;
    private SiteUserResourceAssembler m_siteUserResourceAssembler;
    private DiscoveryConfigurationAssembler m_discoveryConfigurationAssembler;
    private WebAuthResourceAssembler m_webAuthResourceAssembler;
    private CredentialAssembler m_credentialAssembler;

    /**
     * Stored as given, without the nonNullValue wrapper the service and most assembler setters
     * use; toSiteConfig is the only method that reads it.
     */
    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = siloIDProvider;
    }

    /**
     * Sets the scan template service.
     *
     * @param scanTemplateService
     *            the scan template service.
     */
    public void setScanTemplateService(ScanTemplateService scanTemplateService)
    {
        this.m_scanTemplateService = nonNullValue(scanTemplateService, "scan template service");
    }

    /**
     * Sets the site service.
     *
     * @param siteService
     *            the site service.
     */
    public void setSiteService(SiteService siteService)
    {
        this.m_siteService = nonNullValue(siteService, "site service");
    }

    /**
     * Sets the scan schedule assembler.
     *
     * @param scanScheduleAssembler
     *            the scan schedule assembler.
     */
    public void setScanScheduleResourceAssembler(ScanSchedulesResourceAssembler scanScheduleAssembler)
    {
        this.m_scanScheduleAssembler = nonNullValue(scanScheduleAssembler, "scan schedule assembler");
    }

    /**
     * Sets the blackout assembler.
     *
     * @param blackoutConfigurationAssembler
     *            the blackout configuration assembler.
     */
    public void setBlackoutConfigurationAssembler(BlackoutConfigurationAssembler blackoutConfigurationAssembler)
    {
        this.m_blackoutConfigurationAssembler = nonNullValue(blackoutConfigurationAssembler, "blackout assembler");
    }

    /**
     * Sets the scan targets assembler.
     *
     * @param scanTargetsAssembler
     *            the scan targets assembler.
     */
    public void setScanTargetsResourceAssembler(ScanTargetsResourceAssembler scanTargetsAssembler)
    {
        this.m_scanTargetsAssembler = nonNullValue(scanTargetsAssembler, "scan targets assembler");
    }

    /**
     * Sets the credentials assembler.
     *
     * @param targetCredentialsAssembler
     *            the credentials assembler.
     */
    public void setTargetCredentialsResourceAssembler(TargetCredentialsResourceAssembler targetCredentialsAssembler)
    {
        this.m_targetCredentialsResourceAssembler = nonNullValue(targetCredentialsAssembler, "credentials assembler");
    }

    /**
     * Sets the alert resource assembler.
     *
     * @param alertResourceAssembler
     *            the alert resource assembler.
     */
    public void setAlertResourceAssembler(AlertResourceAssembler alertResourceAssembler)
    {
        this.m_alertResourceAssembler = nonNullValue(alertResourceAssembler, "alert resource assembler");
    }

    public void setSiteUserResourceAssembler(SiteUserResourceAssembler siteUserResourceAssembler)
    {
        this.m_siteUserResourceAssembler = nonNullValue(siteUserResourceAssembler, "site user resource assembler");
    }

    /**
     * Sets SiteConfigurationTagResourceAssembler
     * 
     * @param siteConfigurationTagResourceAssembler
     *            SiteConfigurationTagResourceAssembler
     */
    public void setSiteConfigurationTagResourceAssembler(
            SiteConfigurationTagResourceAssembler siteConfigurationTagResourceAssembler)
    {
        this.m_siteConfigurationTagResourceAssembler = nonNullValue(siteConfigurationTagResourceAssembler,
                "site configuration tag resource assembler");
    }

    public void setDiscoveryConfigurationAssembler(DiscoveryConfigurationAssembler discoveryConfigurationAssembler)
    {
        m_discoveryConfigurationAssembler = nonNullValue(discoveryConfigurationAssembler,
                                                         "discovery configuration assembler");
    }

    /**
     * Stored as given; toResource always calls this assembler for web credentials, and
     * toSiteConfig calls it when the resource has any.
     */
    public void setWebAuthResourceAssembler(WebAuthResourceAssembler webAuthResourceAssembler)
    {
        this.m_webAuthResourceAssembler = webAuthResourceAssembler;
    }

    /**
     * Stored as given; only toSiteConfig uses it, to turn each site and global credential resource
     * back into a Credential.
     */
    public void setCredentialAssembler(CredentialAssembler credentialAssembler)
    {
        this.m_credentialAssembler = credentialAssembler;
    }

    /**
     * Stored as given; both conversions call this assembler, so it has to be set before either
     * method runs.
     */
    public void setSiteOrganizationResourceAssembler(SiteOrganizationResourceAssembler siteOrganizationResourceAssembler)
    {
        this.m_siteOrganizationResourceAssembler = siteOrganizationResourceAssembler;
    }

    /**
     * This method creates a SiteConfigurationResource using the given SiteConfig.
     * 
     * @param siteConfig
     *            SiteConfig
     * @return SiteConfigurationResource
     */
    public SiteConfigurationResource toResource(SiteConfig siteConfig, HttpServletRequest request)
    {
        // Convert the site configuration to resource.
        SiteConfigurationResource siteConfigurationResource = new SiteConfigurationResource();
        // The site ID is read once and reused for the resource ID, user and credential conversion,
        // the schedule conversion and the self link.
        SiteID siteId = siteConfig.getSiteID();

        siteConfigurationResource.setId(siteId.getID());
        siteConfigurationResource.setName(siteConfig.getName());
        // Engine, template ID, config ID, schedules and blackout all come from the ScanConfig
        // returned by getScanConfig.
        siteConfigurationResource.setEngineID(siteConfig.getScanConfig().getEngine());
        siteConfigurationResource.setScanTemplateID(siteConfig.getScanConfig().getScanTemplate().getID());
        siteConfigurationResource.setRiskFactor(siteConfig.getRiskFactor());
        // The alert assembler receives the whole SiteConfig rather than a single field.
        siteConfigurationResource.setAlerts(m_alertResourceAssembler.toResource(siteConfig, request));
        siteConfigurationResource.setDescription(siteConfig.getDescription());
        // The organization assembler returns null when the site has no organization, so the
        // resource's organization may be null.
        siteConfigurationResource.setOrganization(
                m_siteOrganizationResourceAssembler.toResource(siteConfig.getSiteOrganization(), request));
        siteConfigurationResource.setConfigID(siteConfig.getScanConfig().getID().getConfigID());
        siteConfigurationResource.setAutoEngineSelectionEnabled(siteConfig.isAutoEngineSelectionEnabled());
        // Included and excluded targets go through the same assembler method, so both lists are
        // rendered the same way.
        siteConfigurationResource.setIncludedTargets(
                m_scanTargetsAssembler.toResource(siteConfig.getIncludedScanTargets(), request));
        siteConfigurationResource.setExcludedTargets(
                m_scanTargetsAssembler.toResource(siteConfig.getExcludedScanTargets(), request));
        // Users are converted with the numeric site ID, not the SiteID wrapper.
        siteConfigurationResource.setUserResources(
                m_siteUserResourceAssembler.toResource(siteId.getID(), siteConfig.getUsers(), request));
        // Admin credentials are split by scope: each credential whose scope reports global goes to
        // the global list, every other one to the site list. For example, two site-scoped
        // credentials and one global one give a credentials list of two and a global list of one.
        List<TargetCredentialsResource> adminCredentials = new ArrayList<>();
        List<TargetCredentialsResource> globalAdminCredentials = new ArrayList<>();
        for (Credential credential : siteConfig.getAdminCredsCollection()) {
            TargetCredentialsResource targetCredentialsResource = m_targetCredentialsResourceAssembler.toResource(siteId,
                                                                                                                 credential,
                                                                                                                 request);
            if (credential.getScope().isGlobalScope()) {
                globalAdminCredentials.add(targetCredentialsResource);
            } else {
                adminCredentials.add(targetCredentialsResource);
            }
        }
        siteConfigurationResource.setCredentials(adminCredentials);
        siteConfigurationResource.setGlobalCredentialsConfig(globalAdminCredentials);

        // Tags are added one at a time through addTag here.
        for (Tag tag : siteConfig.getTags()) {
            siteConfigurationResource.addTag(m_siteConfigurationTagResourceAssembler.toResource(tag, request));
        }

        // discovery resource
        if (siteConfig.getDiscoveryConfig() != null) {
            // The discovery resource is set only when the site has a discovery config; otherwise
            // that field of the resource stays unset.
            siteConfigurationResource.setDiscoveryConfigurationResource(
                    m_discoveryConfigurationAssembler.toResource(siteConfig.getDiscoveryConfig(), request));
        }

        // Add search criteria if present
        if (siteConfig.getSearchCriteria() != null) {
            // A new SearchCriteriaResourceAssembler is created per call rather than injected.
            siteConfigurationResource.setSearchCriteria(
                    new SearchCriteriaResourceAssembler().toResource(siteConfig.getSearchCriteria()));
        }

        // Web configs are converted unconditionally; the collection is handed to toResources
        // whatever its size.
        siteConfigurationResource
                .setWebCredentials(m_webAuthResourceAssembler.toResources(siteConfig.getWebConfigs(), request));

        // Set scan preferences
        siteConfigurationResource.setScanSchedules(
                m_scanScheduleAssembler.toResource(siteId, siteConfig.getScanConfig().schedule(), request));
        // Blackout comes from the same ScanConfig as the schedules set just above.
        siteConfigurationResource.setScanBlackout(
                m_blackoutConfigurationAssembler.toResource(siteConfig.getScanConfig().getBlackout(), request));

        // The tags are converted again into a HashSet and passed to setTags, so the set holds one
        // entry per group of tag resources that compare equal under SiteConfigurationTagResource's
        // equals.
        Set<SiteConfigurationTagResource> tagN = new HashSet<>();
        for (Tag tag : siteConfig.getTags()) {
            tagN.add(m_siteConfigurationTagResourceAssembler.toResource(tag, request));
        }
        siteConfigurationResource.setTags(tagN);

        // The self link targets the controller's getSiteConfiguration handler with site_id taken
        // from the numeric ID, e.g. site 42 gives the path parameter "42"; the request is passed
        // to LinkBuilder with it.
        siteConfigurationResource.setUrl(LinkBuilder.buildURL(SiteConfigurationResourceController.class,
                                                              "getSiteConfiguration",
                                                              ImmutableMap.of("site_id", Integer.toString(siteId
                                                                      .getID())),
                                                              request));


        return siteConfigurationResource;
    }

    /**
     * Converts a SiteConfigurationResource DTO to a SiteConfig.
     * 
     * @param siteConfigurationResource
     * @return SiteConfig
     * @throws DiscoveryConfigServiceException
     * @throws SiteServiceException
     * @throws ScanCredentialsException 
     * @throws ScanConfigurationException 
     * @throws ScanCredentialServiceException 
     * @throws InvalidAddressException 
     */
    @SuppressWarnings("ConstantConditions")
    public SiteConfig toSiteConfig(SiteConfigurationResource siteConfigurationResource) throws SiteServiceException,
            DiscoveryConfigServiceException, ScanCredentialsException, ScanConfigurationException,
            ScanCredentialServiceException, InvalidAddressException
    {
        // The silo ID is fetched once and reused for the fallback ScanConfigID and for the
        // SiteConfig.
        SiloID siloId = m_siloIDProvider.getID();
        Site site = new Site();
        // A positive resource ID keeps the site's identity; zero or a negative value becomes -1,
        // e.g. an ID of 0 yields SiteID(-1).
        SiteID siteId = new SiteID(
                siteConfigurationResource.getId() > 0 ? siteConfigurationResource.getId() : -1);
        site.setID(siteId);
        site.setName(siteConfigurationResource.getName());
        final String description = siteConfigurationResource.getDescription();
        // A null or empty description is stored as an empty string in the site's tag field.
        site.setTag(Strings.isNullOrEmpty(description) ? "" : description);
        site.setRiskFactor(siteConfigurationResource.getRiskFactor());
        site.setAutoEngineSelectionEnabled(siteConfigurationResource.isAutoEngineSelectionEnabled());
        // Included targets are checked here: for a static site an empty result throws
        // SITE_CONFIG_NO_TARGETS, before the scan template or site service is consulted.
        site.setScanTarget(getIncludedScanTargets(siteConfigurationResource));
        site.setExcludeScanTargets(getExcludedScanTargets(siteConfigurationResource));
        // The type follows isDynamicSite: a discovery resource with a non-zero ID makes the site
        // DYNAMIC, anything else STATIC.
        site.setSiteType(isDynamicSite(siteConfigurationResource) ? Site.SiteType.DYNAMIC : Site.SiteType.STATIC);
        site.setSiteOrganization(m_siteOrganizationResourceAssembler
                .toSiteOrganization(siteConfigurationResource.getOrganization()));

        // Add alert settings
        final List<IAlertSettings>
                alertSettings =
                m_alertResourceAssembler.toAlertSettings(siteConfigurationResource.getAlerts());
        // Each alert setting goes to one of two lists by its enabled flag, so disabled alerts are
        // kept on the site rather than dropped.
        for (IAlertSettings alertSetting : alertSettings) {
            if (alertSetting.isEnabled()) {
                site.addAlertSetting(alertSetting);
            } else {
                site.addDisabledAlertSetting(alertSetting);
            }
        }

        // Add web configs
        if (!Collections.isNullOrEmpty(siteConfigurationResource.getWebCredentials())) {
            for (WebAuthResource webAuthResource : siteConfigurationResource.getWebCredentials())
            {
                // Each web auth resource is converted with the site ID so the resulting config is
                // tied to this site; a null or empty list skips this loop.
                site.addWebAppConfig(m_webAuthResourceAssembler.toWebAppAuthInfo(siteId, webAuthResource));
            }
        }

        BaseScanTemplate scanTemplate;
        // An unlicensed template is wrapped in a SiteServiceException carrying it as the cause.
        try {
            scanTemplate = m_scanTemplateService.getScanTemplate(siteConfigurationResource.getScanTemplateID());
        } catch (UnlicensedScanTemplateException ue) {
            throw new SiteServiceException(ue);
        }

        // A null template means the ID matched nothing; it is reported with the
        // INVALID_SCAN_TEMPLATE code.
        if (scanTemplate == null) {
            throw new SiteServiceCodedException(
                    "Scan template ID is invalid or does not exist.",
                    SiteServiceCodedException.ErrorCode.INVALID_SCAN_TEMPLATE);
        }

        // If the site has enabled scan configs, the greatest ScanConfigID by its natural ordering
        // is reused; otherwise a new ID is built from the silo and the resource's configID. The
        // size check keeps Collections.max from being called on an empty list, where it would
        // throw.
        List<ScanConfigID> ids = m_siteService.getEnabledScanConfigs(siteId);

        ScanConfigID id = null;
        if (ids != null && ids.size() > 0) {
            id = java.util.Collections.max(ids);
        } else {
            id = new ScanConfigID(siloId, siteConfigurationResource.getConfigID());
        }

        // The engine ID from the resource is passed as-is together with the resolved template.
        ScanConfig scanConfig = new ScanConfig(scanTemplate, siteConfigurationResource.getEngineID());
        scanConfig.setID(id);
        // Schedules are converted against the ID read back from the resolved template.
        scanConfig.schedule(m_scanScheduleAssembler.toSchedule(siteConfigurationResource.getScanSchedules(),
                                                               new ScanTemplateID(scanTemplate.getID())));
        scanConfig.setBlackout(m_blackoutConfigurationAssembler
                .toBlackout(siteConfigurationResource.getScanBlackout()));

        // Everything set so far lives on the Site; discovery, search criteria, credentials, tags
        // and users are added to the SiteConfig built next.
        site.addScanConfig(scanConfig);

        SiteConfig siteConfig = new SiteConfig(site, siloId);

        // Handle differences between dynamic and static sites.
        DiscoveryConfigurationResource
                discoveryConfigurationResource =
                siteConfigurationResource.getDiscoveryConfigurationResource();

        // Discovery is applied only when the discovery resource has a positive ID. Search criteria
        // depend on the discovery type, so they are converted after the discovery config is set
        // and ignored when no such discovery is given.
        if (discoveryConfigurationResource != null && discoveryConfigurationResource.getId() > 0) {
            siteConfig.setDiscoveryConfig(
                    m_discoveryConfigurationAssembler.toDiscoveryConfig(discoveryConfigurationResource,
                                                                        siteId));
            DiscoveryType discoveryType = siteConfig.getDiscoveryConfig().getType();
            // The search criteria ID is built from the resource's raw ID, not from the -1 fallback
            // used for siteId.
            if (siteConfigurationResource.getSearchCriteria() != null) {
                // Convert the DiscoverySearchCriteria from the resource.
                siteConfig.setSearchCriteria(
                        new IdentifiableSearchCriteria(
                                new SearchCriteriaID(siteConfigurationResource.getId()),
                                new SearchCriteriaResourceAssembler()
                                        .toDiscoverySearchCriteria(siteConfigurationResource.getSearchCriteria(),
                                                                   discoveryType)
                        )
                );
            }
        }

        List<TargetCredentialsResource>
                targetCredentialsResources =
                siteConfigurationResource.getCredentials();
        // Site and global credential resources come from separate lists, but both end up as admin
        // credentials; the scope code carried by each resource decides its CredentialScope. A null
        // or empty list adds nothing.
        if (!Collections.isNullOrEmpty(targetCredentialsResources)) {
            for (TargetCredentialsResource targetCredentialsResource : targetCredentialsResources) {
                siteConfig.addAdminCreds(m_credentialAssembler.toCredential(siteId,
                                                                            CredentialScope
                                                                                    .fromCode(targetCredentialsResource
                                                                                                      .getScope()),
                                                                            targetCredentialsResource));
            }
        }

        List<TargetCredentialsResource>
                globalAdminCredentials =
                siteConfigurationResource.getGlobalCredentialsConfig();
        // Same conversion as the loop above, applied to the global list.
        if (!Collections.isNullOrEmpty(globalAdminCredentials)) {
            for (TargetCredentialsResource targetCredentialsResource : globalAdminCredentials) {
                siteConfig.addAdminCreds(m_credentialAssembler.toCredential(siteId,
                                                                            CredentialScope
                                                                                    .fromCode(targetCredentialsResource
                                                                                                      .getScope()),
                                                                            targetCredentialsResource));
            }
        }

        // Each tag resource goes through toTag, which throws APIRequestException when the tag type
        // is null.
        Set<SiteConfigurationTagResource> tags = siteConfigurationResource.getTags();
        // Add tags
        for (SiteConfigurationTagResource tag : tags) {
            siteConfig.addTag(m_siteConfigurationTagResourceAssembler.toTag(tag));
        }

        // Add users
        for (SiteUserResource userResource : siteConfigurationResource.getUserResources())
        {
            // Only each user's ID is carried into the SiteConfig.
            siteConfig.addUser(userResource.getUserID());
        }

        return siteConfig;
    }

    /**
     * Any non-zero discovery ID, negative included, counts as dynamic, while toSiteConfig attaches
     * the discovery config only for a positive ID.
     */
    private boolean isDynamicSite(SiteConfigurationResource resource)
    {
        return (resource.getDiscoveryConfigurationResource() != null &&
                resource.getDiscoveryConfigurationResource().getId() != 0);
    }

    /**
     * Dynamic sites may have empty included targets; static sites must pass nonEmptyScanTargets.
     */
    private ScanTargets getIncludedScanTargets(SiteConfigurationResource siteConfigurationResource)
            throws SiteServiceCodedException
    {
        final ScanTargets
                scanTargets =
                m_scanTargetsAssembler.toScanTargets(siteConfigurationResource.getIncludedTargets());
        return isDynamicSite(siteConfigurationResource) ? scanTargets : nonEmptyScanTargets(scanTargets);
    }

    /**
     * Excluded targets are never checked for emptiness.
     */
    private ScanTargets getExcludedScanTargets(SiteConfigurationResource siteConfigurationResource)
            throws SiteServiceCodedException
    {
        return m_scanTargetsAssembler.toScanTargets(siteConfigurationResource.getExcludedTargets());
    }

    /**
     * Targets count as empty only when isEmpty reports true and there are no asset group IDs, so a
     * site whose only targets are asset groups passes.
     */
    private ScanTargets nonEmptyScanTargets(ScanTargets targets) throws SiteServiceCodedException
    {
        if (targets.isEmpty() && targets.assetGroupIDs().isEmpty()) {
            throw new SiteServiceCodedException(
                    "No valid scan targets found.",
                    SiteServiceCodedException.ErrorCode.SITE_CONFIG_NO_TARGETS);
        }
        return targets;
    }

}
