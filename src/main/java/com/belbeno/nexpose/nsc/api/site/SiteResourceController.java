package com.belbeno.nexpose.nsc.api.site;

import com.google.common.collect.Lists;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.engine.EngineService;
import com.belbeno.nex.nsc.integrator.Integration;
import com.belbeno.nex.nsc.integrator.IntegrationException;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.alert.AlertID;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.assetgroups.AssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepositoryException;
import com.belbeno.nexpose.credentials.service.ScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.alert.AlertResource;
import com.belbeno.nexpose.nsc.api.alert.NotificationType;
import com.belbeno.nexpose.nsc.api.alert.SMTPAlertResource;
import com.belbeno.nexpose.nsc.api.alert.SNMPAlertResource;
import com.belbeno.nexpose.nsc.api.alert.SyslogAlertResource;
import com.belbeno.nexpose.nsc.api.asset.AssetResource;
import com.belbeno.nexpose.nsc.api.asset.AssetResourceController;
import com.belbeno.nexpose.nsc.api.asset.AssetResourceFactory;
import com.belbeno.nexpose.nsc.api.asset.group.AssetGroupResource;
import com.belbeno.nexpose.nsc.api.asset.group.AssetGroupResourceController;
import com.belbeno.nexpose.nsc.api.asset.group.AssetGroupResourceFactory;
import com.belbeno.nexpose.nsc.api.credentials.CredentialResource;
import com.belbeno.nexpose.nsc.api.engine.EngineResource;
import com.belbeno.nexpose.nsc.api.engine.EngineResourceFactory;
import com.belbeno.nexpose.nsc.api.site.organization.SiteOrganizationResource;
import com.belbeno.nexpose.nsc.api.site.schedule.BlackoutRepeaterResource;
import com.belbeno.nexpose.nsc.api.site.schedule.BlackoutResource;
import com.belbeno.nexpose.nsc.api.site.schedule.ScheduleRepeaterResource;
import com.belbeno.nexpose.nsc.api.site.schedule.ScheduleResource;
import com.belbeno.nexpose.nsc.api.site.targets.ScanTargetsResource;
import com.belbeno.nexpose.nsc.api.tags.TagResource;
import com.belbeno.nexpose.nsc.api.tags.TagResourceController;
import com.belbeno.nexpose.nsc.api.tags.TagResourceFactory;
import com.belbeno.nexpose.nsc.api.template.TemplateResource;
import com.belbeno.nexpose.nsc.api.user.UserResource;
import com.belbeno.nexpose.nsc.api.user.UserResourceController;
import com.belbeno.nexpose.nsc.api.user.UserResourceFactory;
import com.belbeno.nexpose.nsc.api.web.credentials.WebCredentialResource;
import com.belbeno.nexpose.nsc.api.web.credentials.WebFormAuthResource;
import com.belbeno.nexpose.nsc.api.web.credentials.WebHeaderAuthResource;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteOrganization;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.site.service.ActiveScanException;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.tags.TagService;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoID;
import com.belbeno.nexpose.webapp.WebAppAuthInfoRepositoryException;
import com.belbeno.nexpose.webapp.WebAppAuthType;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Schedule;
import com.belbeno.spring.hateoas.resource.ReferenceResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.error.RESTException;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;
import com.belbeno.spring.rest.resource.assembler.RESTResourcesAssembler;
import com.belbeno.validation.Validation;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.PagedResources;
import org.springframework.hateoas.Resources;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Provides the implementation of the APIs that make up the site related endpoints.
 */
@PublicAPI
public class SiteResourceController extends URLVersionedController<APIVersion>
{
    @Autowired private AssetService                 m_assetService;
    @Autowired private SiteService                  m_siteService;
    @Autowired private TagService                   m_tagService;
    @Autowired private UserService                  m_userService;
    @Autowired private AssetGroupService            m_assetGroupService;
    @Autowired private EngineService                m_engineService;
    @Autowired private ScanEngineService            m_scanEngineService;
    @Autowired private ScanTemplateService          m_scanTemplateService;
    @Autowired private ScanCredentialService        m_scanCredentialService;
    /**
     * The encryptor seals web application credentials before they are handed to the site service.
     */
    @Autowired private SecretEncryptor              m_secretEncryptor;
    /**
     * The provider supplies the silo ID used whenever a SiteConfig is built in this controller.
     */
    @Autowired private ISiloIDProvider              m_siloIDProvider;
    @Autowired private AssetResourceFactory         m_assetResourceFactory;
    /**
     * This is the server certificate bean selected by qualifier. It is handed to credential
     * resources for both reading and writing.
     */
    @Autowired @Qualifier("serverCertificate") private Certificate m_serverCertificate;
    @Autowired private SiteResourceFactory          m_siteResourceFactory;
    @Autowired private TagResourceFactory           m_tagResourceFactory;
    @Autowired private UserResourceFactory          m_userResourceFactory;
    @Autowired private AssetGroupResourceFactory    m_assetGroupResourceFactory;
    @Autowired private EngineResourceFactory        m_engineResourceFactory;
    @Autowired private RESTPagedResourcesAssembler<Site> m_siteAssembler;
    @Autowired private RESTResourcesAssembler<IdentifiableTag> m_tagAssembler;
    @Autowired private RESTResourcesAssembler<AppUser> m_userAssembler;
    @Autowired private RESTResourcesAssembler<IdentifiableAssetGroup> m_assetGroupAssembler;
    @Autowired private RESTPagedResourcesAssembler<IdentifiableAsset> m_assetAssembler;

    /**
     * Default constructor providing an autowiring annotation to implement the controller.
     *
     * @param factory   The factory of {@link URLVersionLinkBuilder}s used to create links for the controller.
     */
    @Autowired
    public SiteResourceController(URLVersionLinkBuilderFactory<APIVersion> factory)
    {
        // The link builder factory is passed up so that linkThat and invokes can build versioned
        // links for every endpoint.
        super(factory);
    }

    /**
     * Obtains the options for the {@link SiteResourceController}.
     *
     * @return  A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Sites")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getSitesOptions()
    {
        // The collection advertises paging, sorting and view support. The single-site and
        // sub-resource endpoints advertise at most view support.
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.POST)
            .header("Supports", SupportsHeader.features(SupportsFeatures.PAGE, SupportsFeatures.SORT, SupportsFeatures.VIEW))
            .build();
    }

    /**
     * Obtains a paged-list of {@link SiteResource}s from the system with the page size and index specified by {@link Pageable}.
     *
     * @param pageable  The {@link Pageable} class containing the desired page size and page number to obtain from this call.
     * @return          A paged-list of {@link SiteResource}s.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites", method = { RequestMethod.GET, RequestMethod.HEAD })
    public PagedResources<SiteResource> getSites(@PageableDefault Pageable pageable)
    {
        // Each site in the page links to its own getSite endpoint. Paging follows the request's
        // Pageable, or the @PageableDefault values when none is given.
        return m_siteAssembler.toResource(m_siteService.getAllSites(pageable), m_siteResourceFactory,
            site -> self(linkThat(invokes(SiteResourceController.class).getSite(site.getID()))));
    }

    /**
     * Creates and stores a new {@link Site} in the system.
     *
     * @param resource                      The {@link SiteResource} with data that should be used for the site.
     * @return                              A {@link ReferenceResource} for the created site.
     * @throws SiteServiceException         If an issue occurs when attempting to create the site in the system.
     * @throws UnlicensedScanTemplateException  If the template specified by the passed resource is not available in this feature
     *                                          package.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    public ReferenceResource<SiteID> createSite(@RequestBody SiteResource resource)
        throws UnlicensedScanTemplateException, SiteServiceException
    {
        // The body is validated before assembly, so malformed input fails before any service
        // lookups are made.
        Site site = resource.validate().assemble();

        // All three checks are chained into one Validation, which covers a name already in use, an
        // unknown engine and an unknown template.
        new Validation(this)
            .property("site name").value(site.getName()).not(m_siteService.siteExists(site.getName())).withMessage("site.name.exists")
            .property("engine").value(m_scanEngineService.getScanEngine(resource.getEngineID())).isNotNull().withMessage("site.engine.not.exists")
            .property("template").value(m_scanTemplateService.getScanTemplate(resource.getTemplateID())).isNotNull().withMessage("site.template.not.exists")
            .enforce();

        // The reference's ID is the one returned by createSite, and its "Site" link is built from
        // that ID.
        return new ReferenceResource<>(
            m_siteService.createSite(getSiteConfig(resource, site)),
            self(linkThat(invokes(SiteResourceController.class).createSite(resource))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains the options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site to retrieve.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getSiteOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.DELETE, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
            .build();
    }

    /**
     * Obtains a {@link SiteResource} from the system with the specified identifier.
     *
     * @param id                                The {@link SiteID} identifying the site to retrieve.
     * @return                                  The {@link SiteResource} for the site specified by the identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}", method = { RequestMethod.GET, RequestMethod.HEAD})
    public SiteResource getSite(@PathVariable("id") SiteID id)
    {
        return m_siteResourceFactory.newInstance(resourceMustExist(id, m_siteService.getSite(id)),
            site -> self(linkThat(invokes(SiteResourceController.class).getSite(site.getID()))));
    }

    /**
     * Updates the specified {@link Site} in the system.
     *
     * @param resource                      The {@link SiteResource} with data that should be used to replace all site data.
     * @param id                            The {@link SiteID} identifying the site to update.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws SiteServiceException         If an issue occurs when attempting to update the site in the system.
     * @throws UnlicensedScanTemplateException  If the template specified by the passed resource is not available in this feature
     *                                          package.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateSite(@RequestBody SiteResource resource, @PathVariable("id") SiteID id)
        throws UnlicensedScanTemplateException, SiteServiceException
    {
        // Existence is checked before the body is validated or assembled, so an unknown ID fails
        // as not found before any problem in the body is reported.
        resourceMustExist(id, m_siteService.getSite(id));

        Site site = resource.validate().assemble();

        // The uniqueness check passes the site's own ID along with the name, unlike the
        // single-argument check in createSite. Keep the two forms distinct when changing either
        // endpoint.
        new Validation(this)
            .property("site name").value(site.getName()).not(m_siteService.siteExists(id, site.getName())).withMessage("site.name.exists")
            .property("engine").value(m_scanEngineService.getScanEngine(resource.getEngineID())).isNotNull().withMessage("site.engine.not.exists")
            .property("template").value(m_scanTemplateService.getScanTemplate(resource.getTemplateID())).isNotNull().withMessage("site.template.not.exists")
            .enforce();

        // This is the stored site, not the one assembled from the request. Only name, tag, risk
        // factor, engine and template are copied onto it below, so every other stored field
        // survives the PUT unchanged.
        Site currentSite = m_siteService.getSite(id);
        // getSite does not supply the organization, so it is attached from getSiteOrganization
        // before the whole site is rebuilt into a SiteConfig. Without this step the update would
        // be built from a site missing its organization.
        currentSite.setSiteOrganization(m_siteService.getSiteOrganization(id));

        currentSite.setName(site.getName());
        currentSite.setTag(site.getTag());
        currentSite.setRiskFactor(site.getRiskFactor());
        
        // Only the first scan config receives the new engine and template. Any later entries in
        // the list are left as they were.
        currentSite.getScanConfigs().get(0).setEngine(resource.getEngineID());
        currentSite.getScanConfigs().get(0).setScanTemplate(m_scanTemplateService.getScanTemplate(resource.getTemplateID()));

        return new ReferenceResource<>(
            m_siteService.updateSite(new SiteConfig(currentSite, m_siloIDProvider.getID())),
            self(linkThat(invokes(SiteResourceController.class).updateSite(resource, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Deletes a specific {@link Site} from the system. This will remove the site from the system entirely and cannot be undone.
     *
     * @param id                          The {@link SiteID} identifying the site to delete.
     * @return                            A {@link ResponseEntity} with which to return an HTTP 204 NO CONTENT status.
     * @throws SiteServiceException       If an issue occurs when attempting to delete the site in the system.
     * @throws ActiveScanException        If an active scan is running on the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<Void> deleteSite(@PathVariable("id") SiteID id) throws SiteServiceException, ActiveScanException
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // removeSite may throw ActiveScanException, and handleExceptions maps it to 405.
        m_siteService.removeSite(id);
        return ResponseEntity.noContent().build();
    }

    /**
     * Obtains the alert options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve alert options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Alerts")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/alerts", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getAlertsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
            .build();
    }

    /**
     * Obtains all of the alerts associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve alerts.
     * @return                          The {@link List} of alerts for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/alerts", method = { RequestMethod.GET, RequestMethod.HEAD })
    public List<AlertResource> getAlerts(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        List<AlertResource> alerts = new ArrayList<>();

        // Each alert's type string is matched against NotificationType names. An alert whose type
        // matches none of SNMP, Syslog or SMTP is left out of the response.
        for (IAlertSettings alert : m_siteService.getSiteAlerts(id))
        {
            if (alert.getAlerterType().equals(NotificationType.SNMP.getName()))
            {
                // The cast relies on the SNMP type string always belonging to an SNMPAlertSettings
                // instance. The SMTP branch below relies on the same pairing for
                // SMTPAlertSettings.
                SNMPAlertSettings nexposeAlert = (SNMPAlertSettings) alert;
                SNMPAlertResource alertResource = new SNMPAlertResource(nexposeAlert, nexposeAlert.getFilter());
                alertResource.setCommunity(nexposeAlert.getCommunity());

                alerts.add(alertResource);
            }

            if (alert.getAlerterType().equals(NotificationType.Syslog.getName()))
            {
                alerts.add(new SyslogAlertResource(alert, alert.getFilter()));
            }

            if (alert.getAlerterType().equals(NotificationType.SMTP.getName()))
            {
                SMTPAlertSettings nexposeAlert = (SMTPAlertSettings) alert;
                // The recipients are copied into a new list for the resource, so the resource does
                // not hold the settings object's own collection.
                alerts.add(
                    new SMTPAlertResource(alert, nexposeAlert.getFilter())
                        .setFromAddress(nexposeAlert.getSender())
                        .setRecipients(Lists.newArrayList(nexposeAlert.getRecipients()))
                        .setVerbosity(nexposeAlert.getVerbosity()));
            }
        }

        return alerts;
    }

    /**
     * Updates the specified {@link Site} in the system with the list of alerts that are passed.
     *
     * @param list                          The {@link List} of alerts that should be applied to the site with the given identifier.
     * @param id                            The {@link SiteID} identifying the site to which the alerts should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws SiteServiceException         If an issue occurs when attempting to update the site in the system.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/alerts", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateAlerts(@RequestBody List<AlertResource> list, @PathVariable("id") SiteID id)
        throws SiteServiceException
    {
        resourceMustExist(id, m_siteService.getSite(id));

        // Every alert is validated and assembled before the single updateAlerts call. The request
        // replaces the site's alerts with this list, which may be empty.
        List<IAlertSettings> alerts = new ArrayList<>();

        for (AlertResource alertResource : list)
        {
            IAlertSettings alert = alertResource.validate().assemble();
            alerts.add(alert);
        }

        return new ReferenceResource<>(
            m_siteService.updateAlerts(id, alerts),
            self(linkThat(invokes(SiteResourceController.class).updateAlerts(list, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(id)).withRel("Site"));
    }

    /**
     * Obtains the alert options for a specific alert for the specified site.
     *
     * @param id            The {@link SiteID} identifying the site for which to retrieve the alert.
     * @param alertID       The {@link AlertID} identifying the alert for which to retrieve options.
     * @return              A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Alert")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/alerts/{alertID}", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getAlertOptions(
        @PathVariable("id") SiteID id,
        @PathVariable("alertID") AlertID alertID)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
            .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
            .build();
    }

    /**
     * Obtains an alert associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve the alert.
     * @param alertID                   The {@link AlertID} identifying the alert to retrieve.
     * @return                          The {@link AlertResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/alerts/{alertID}", method = { RequestMethod.GET, RequestMethod.HEAD})
    public AlertResource getAlert(
        @PathVariable("id") SiteID id,
        @PathVariable("alertID") AlertID alertID)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // The path site ID is reported as the identifier if the alert is not found. The alert is
        // then fetched a second time for use below.
        resourceMustExist(id, m_siteService.getAlertWithID(id, alertID));
        IAlertSettings alert = m_siteService.getAlertWithID(id, alertID);

        AlertResource alertResource = null;

        // Here the types are compared with literal strings, whereas getAlerts uses
        // NotificationType names. Both must stay in step with the values of getAlerterType().
        if (alert.getAlerterType().equals("SNMP"))
        {
            SNMPAlertSettings nexposeAlert = (SNMPAlertSettings) alert;
            alertResource = new SNMPAlertResource(nexposeAlert, nexposeAlert.getFilter());
            ((SNMPAlertResource) alertResource).setCommunity(nexposeAlert.getCommunity());
        }

        if (alert.getAlerterType().equals("Syslog"))
        {
            alertResource = new SyslogAlertResource(alert, alert.getFilter());
        }

        if (alert.getAlerterType().equals("SMTP"))
        {
            SMTPAlertSettings nexposeAlert = (SMTPAlertSettings) alert;
            alertResource = new SMTPAlertResource(alert, nexposeAlert.getFilter())
                .setFromAddress(nexposeAlert.getSender())
                .setRecipients(Lists.newArrayList(nexposeAlert.getRecipients()))
                .setVerbosity(nexposeAlert.getVerbosity());
        }

        resourceMustExist(id, alertResource);
        alertResource.add(self(linkThat(invokes(SiteResourceController.class).getAlert(id, alertID))));
        return alertResource;
    }

    /**
     * Obtains the engine options for the specified site.
     *
     * @param id            The {@link SiteID} identifying the site for which to retrieve the engine.
     * @return              A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Engine")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/engine", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getEngineOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains the engine associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve the engine.
     * @return                          The {@link EngineResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/engine", method = { RequestMethod.GET, RequestMethod.HEAD})
    public EngineResource getEngine(@PathVariable("id") SiteID id)
    {
        // Each step of the chain is checked in order: the site, its scan engine, that engine's ID,
        // and the engine record itself. This way a missing link at any level is reported as not
        // found under the site ID, rather than failing on null.
        resourceMustExist(id, m_siteService.getSite(id));
        resourceMustExist(id, m_siteService.getScanEngine(id));
        resourceMustExist(id, m_siteService.getScanEngine(id).getEngineID());
        resourceMustExist(id, m_engineService.getEngine(m_siteService.getScanEngine(id).getEngineID()));

        return m_engineResourceFactory.newInstance(m_engineService.getEngine(m_siteService.getScanEngine(id).getEngineID()),
            engine -> self(linkThat(invokes(SiteResourceController.class).getEngine(id))));
    }

    /**
     * Updates the specified {@link Site} in the system with the specified engine. The following should be noted about specifying the engine:
     * <ul>
     *     <li>This will replace any existing engine associated with the site with the new engine provided.</li>
     * </ul>
     *
     * @param engineID                          The identifier of the engine to apply to the site.
     * @param id                                The {@link SiteID} identifying the site to which the engine should be applied.
     * @return                                  A {@link ReferenceResource} for the site specified by the identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/engine", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateEngine(@RequestBody Integer engineID, @PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        // The engine must be known to m_scanEngineService before the stored scan config is
        // changed.
        new Validation(this).property("engine").value(m_scanEngineService.getScanEngine(engineID)).isNotNull().withMessage("site.engine.not.exists").enforce();

        // Only the first scan config of the stored site is changed. updateScanConfig then writes
        // that config back for the site.
        ScanConfig scanConfig = m_siteService.getSite(id).getScanConfigs().get(0);
        scanConfig.setEngine(engineID);

        return new ReferenceResource<>(
            m_siteService.updateScanConfig(id, scanConfig),
            self(linkThat(invokes(SiteResourceController.class).updateEngine(engineID, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains the schedule options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve schedule options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Schedules")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/schedules", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getSchedulesOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains all of the schedules associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve schedules.
     * @return                          The {@link ScheduleResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/schedules", method = { RequestMethod.GET, RequestMethod.HEAD })
    public ScheduleResource getSchedules(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        scanConfigMustExist(id);

        // A schedule with no first repeater is reported as not found rather than returned empty.
        resourceMustExist(id, m_siteService.getSite(id).getScanConfigs().get(0).schedule());
        resourceMustExist(id, m_siteService.getSite(id).getScanConfigs().get(0).schedule().firstRepeater());

        // The schedule is read from the first scan config, whose existence was checked by
        // scanConfigMustExist above.
        ScheduleResource resource = new ScheduleResource(m_siteService.getSite(id).getScanConfigs().get(0).schedule());
        resource.add(self(linkThat(invokes(SiteResourceController.class).getSchedules(id))));

        return resource;
    }

    /**
     * Updates the specified {@link Site} in the system with the schedules that are passed.
     *
     * @param list                          The {@link List} of schedules that should be applied to the site with the given identifier.
     * @param id                            The {@link SiteID} identifying the site to which the schedules should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws SchedulerException           If an issue occurs when attempting to parse the passed schedules into scheduled jobs within
     *                                      the system.
     * @throws UnlicensedScanTemplateException  If a template specified by one of the passed schedules is not available in this feature
     *                                          package.
     * @throws SiteServiceException         If an issue occurs when attempting to create the schedules in the system.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/schedules", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateSiteSchedule(@RequestBody List<ScheduleRepeaterResource> list, @PathVariable("id") SiteID id)
        throws SchedulerException, UnlicensedScanTemplateException, SiteServiceException
    {
        // The site is kept in a variable because isDynamic() is needed inside the loop.
        Site site = resourceMustExist(id, m_siteService.getSite(id));
        Schedule schedules = new Schedule();

        ArrayList<String> errorMessages = new ArrayList<>();

        // errorMessages is shared across all repeaters and is never cleared. Repeaters are checked
        // in list order, and the first repeater that produces an error stops the loop. Repeaters
        // after it are never examined or added.
        for (ScheduleRepeaterResource resource : list)
        {
            ScanRepeater repeater = resource.validate().assemble();

            if (repeater.hasHostsDefined())
            {
                // A dynamic site may not carry repeaters that name their own hosts. For static
                // sites the hosts are checked by the service, which appends any messages to the
                // same list.
                if (site.isDynamic())
                {
                    errorMessages.add("site.schedule.invalid.targets.dynamic");
                }
                else
                {
                    m_siteService.validateScheduleHosts(id, repeater, errorMessages);
                }
            }

            // A repeater with no engine skips this check. Only an engine ID that is given and not
            // found by m_engineService is reported.
            if (repeater.getEngine() != null && m_engineService.getEngine(repeater.getEngine()) == null)
            {
                errorMessages.add("site.engine.not.exists");
            }

            // Unlike the engine, a template is always looked up, so a repeater whose template is
            // null or unknown is rejected with site.template.not.exists.
            if (m_scanTemplateService.getScanTemplate(repeater.getTemplate()) == null)
            {
                errorMessages.add("site.template.not.exists");
            }

            if (!errorMessages.isEmpty())
            {
                // verify(false) forces the check to fail, so enforce reports errorMessages.get(0).
                // Only the first collected message reaches the caller, even when several were
                // added for one repeater.
                new Validation(this).property("schedule").value(repeater).verify(false).withMessage(errorMessages.get(0)).enforce();
            }

            // A repeater joins the new Schedule only after all of its checks pass. The loop never
            // updates the site part-way through.
            schedules.addRepeater(repeater);
        }

        // The new Schedule contains only the repeaters in the request and is handed to the service
        // whole. An empty list produces a Schedule with no repeaters. The site name is read again
        // from the service rather than taken from the request.
        return new ReferenceResource<>(
            m_siteService.updateSiteScanSchedules(id, m_siteService.getSite(id).getName(), schedules),
            self(linkThat(invokes(SiteResourceController.class).updateSiteSchedule(list, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains the blackout schedule options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve schedule options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Blackouts")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/blackouts", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getBlackoutsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains all of the blackout schedules associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve schedules.
     * @return                          The {@link BlackoutResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/blackouts", method = { RequestMethod.GET, RequestMethod.HEAD })
    public BlackoutResource getBlackouts(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        scanConfigMustExist(id);

        // As with schedules, a blackout must exist and have at least one repeater, or the request
        // is answered as not found.
        resourceMustExist(id, m_siteService.getSite(id).getScanConfigs().get(0).getBlackout());
        resourceMustExist(id, m_siteService.getSite(id).getScanConfigs().get(0).getBlackout().firstRepeater());

        BlackoutResource resource = new BlackoutResource(m_siteService.getSite(id).getScanConfigs().get(0).getBlackout());
        resource.add(self(linkThat(invokes(SiteResourceController.class).getBlackouts(id))));

        return resource;
    }

    /**
     * Updates the specified {@link Site} in the system with the blackout schedules that are passed.
     *
     * @param list                          The {@link List} of blackout schedules that should be applied to the site with the given
     *                                      identifier.
     * @param id                            The {@link SiteID} identifying the site to which the schedules should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws SchedulerException           If an issue occurs when attempting to parse the passed schedules into scheduled jobs within
     *                                      the system.
     * @throws SiteRepositoryException      If an issue occurs when attempting to update the site in the system.
     * @throws UnlicensedScanTemplateException  If a template specified by one of the passed schedules is not available in this feature
     *                                          package.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/blackouts", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateSiteBlackouts(@RequestBody List<BlackoutRepeaterResource> list, @PathVariable("id") SiteID id)
        throws SchedulerException, UnlicensedScanTemplateException, SiteRepositoryException
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // Blackout repeaters are only validated by their own resources. No engine, template or
        // host checks are applied, unlike updateSiteSchedule.
        Blackout schedules = new Blackout();

        for (BlackoutRepeaterResource resource : list)
        {
            // The site's blackouts are replaced by exactly the repeaters in the request, in
            // request order.
            schedules.addRepeater(resource.validate().assemble());
        }

        return new ReferenceResource<>(
            m_siteService.updateSiteBlackouts(id, schedules),
            self(linkThat(invokes(SiteResourceController.class).updateSiteBlackouts(list, id))),
                siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }
    /**
     * Obtains the organization options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Organization")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/organization", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getOrganizationOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
            .build();
    }

    /**
     * Obtains organization information associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve organization information.
     * @return                          The {@link SiteOrganizationResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/organization", method = { RequestMethod.GET, RequestMethod.HEAD })
    public SiteOrganizationResource getOrganization(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        resourceMustExist(id, m_siteService.getSiteOrganization(id));

        SiteOrganizationResource resource = new SiteOrganizationResource(m_siteService.getSiteOrganization(id));
        resource.add(self(linkThat(invokes(SiteResourceController.class).getOrganization(id))));

        return resource;
    }

    /**
     * Updates the specified {@link Site} in the system with the organization information that is passed.
     *
     * @param resource                      The {@link SiteOrganizationResource} that should be applied to the site with the given identifier.
     * @param id                            The {@link SiteID} identifying the site to which the organization should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/organization", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateOrganization(@RequestBody SiteOrganizationResource resource, @PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        SiteOrganization organization = resource.validate().assemble();

        return new ReferenceResource<>(
            m_siteService.updateSiteOrganization(id, organization),
            self(linkThat(invokes(SiteResourceController.class).updateOrganization(resource, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains the tags options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Tags")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/tags", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getTagsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains tag information associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve tags.
     * @return                          The {@link IdentifiableTag}s for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/tags", method = { RequestMethod.GET, RequestMethod.HEAD  })
    public Resources<TagResource> getTags(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // A null pageable is passed and only getContent() is used, so every tag on the site is
        // returned in one response without paging metadata.
        return m_tagAssembler.toResource(m_tagService.getTagsForSite(id, null).getContent(), m_tagResourceFactory,
            tag -> self(linkThat(invokes(TagResourceController.class).getTag(tag.getID()))));
    }

    /**
     * Updates the specified {@link Site} in the system with the list of tag identifiers that is passed.
     *
     * @param tagIDs                        A {@link Set} of {@link TagID} identifiers that should be applied to the site with
     *                                      the given identifier.
     * @param id                            The {@link SiteID} identifying the site to which the tags should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/tags", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateTags(@RequestBody Set<Integer> tagIDs, @PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        // Tag IDs arrive as plain integers and are wrapped as TagID. Because both sides are sets,
        // duplicate IDs in the body collapse to one.
        Set<TagID> tags = tagIDs.stream().map(TagID::new).collect(Collectors.toSet());

        return new ReferenceResource<>(
            m_siteService.updateSiteTags(id, tags),
            self(linkThat(invokes(SiteResourceController.class).updateTags(tagIDs, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains the user options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Users")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/users", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getUsersOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains user information associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve users.
     * @return                          The {@link AppUser}s for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/users", method = { RequestMethod.GET, RequestMethod.HEAD })
    public Resources<UserResource> getUsers(@PathVariable("id") SiteID id)
    {
        // Each site user is fetched again by ID from m_userService, so the response holds full
        // AppUser records rather than the site's own user entries. The site ID is not checked for
        // existence here.
        return m_userAssembler.toResource(m_siteService.getSiteUsers(id).stream()
            .map(user -> m_userService.getUser(user.getID()))
            .collect(Collectors.toList()), m_userResourceFactory,
            user -> self(linkThat(invokes(UserResourceController.class).getUser(user.getID()))));
    }

    /**
     * Obtains the template options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Template")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/template", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getTemplateOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains template information associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve template.
     * @return                          The {@link TemplateResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/template", method = { RequestMethod.GET, RequestMethod.HEAD  })
    public TemplateResource getTemplate(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // The template is read from the first scan config, so a site whose first config has no
        // template is reported as not found.
        resourceMustExist(id, m_siteService.getSite(id).getScanConfigs().get(0).getScanTemplate());

        scanConfigMustExist(id);

        TemplateResource resource = new TemplateResource(m_siteService.getSite(id).getScanConfigs().get(0).getScanTemplate());
        resource.add(self(linkThat(invokes(SiteResourceController.class).getTemplate(id))));

        return resource;
    }

    /**
     * Updates the specified {@link Site} in the system with the identifier of the template that should be used for scans.
     *
     * @param templateID                    A {@link String} that uniquely identifies the template for the site with the given
     *                                      identifier.
     * @param id                            The {@link SiteID} identifying the site to which the template should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws UnlicensedScanTemplateException  If the template specified by the passed identifier is not available in this feature
     *                                          package.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/template", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateTemplate(@RequestBody String templateID, @PathVariable("id") SiteID id)
        throws UnlicensedScanTemplateException
    {
        resourceMustExist(id, m_siteService.getSite(id));

        new Validation(this).property("template").value(m_scanTemplateService.getScanTemplate(templateID))
            .isNotNull().withMessage("site.template.not.exists").enforce();

        // Only the first scan config receives the new template. The template is fetched again
        // after validation, so that lookup may also throw UnlicensedScanTemplateException.
        ScanConfig scanConfig = m_siteService.getSite(id).getScanConfigs().get(0);
        scanConfig.setScanTemplate(m_scanTemplateService.getScanTemplate(templateID));

        return new ReferenceResource<>(
            m_siteService.updateScanConfig(id, scanConfig),
            self(linkThat(invokes(SiteResourceController.class).updateTemplate(templateID, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains the credentials options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Credentials")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/credentials", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getCredentialsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains credential information associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve credentials.
     * @return                          The {@link List} of {@link CredentialResource}s for the site with the given identifier.
     * @throws ScanCredentialServiceException   If an issue occurs when attempting to retrieve credentials from the system.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/credentials", method = { RequestMethod.GET, RequestMethod.HEAD })
    public List<CredentialResource> getCredentials(@PathVariable("id") SiteID id) throws ScanCredentialServiceException
    {
        resourceMustExist(id, m_siteService.getSite(id));

        // The server certificate is passed to every credential resource. updateSiteCredentials
        // passes the same certificate when building credentials from a request.
        return m_scanCredentialService.getAllCredentialsForSite(id).stream()
            .map(credential -> new CredentialResource(credential, m_serverCertificate))
            .collect(Collectors.toList());
    }

    /**
     * Updates the specified {@link Site} in the system with the list of {@link Credential}s that are passed.
     *
     * @param list                          The {@link List} of credentials that should be applied to the site with the given
     *                                      identifier.
     * @param id                            The {@link SiteID} identifying the site to which the credentials should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws CredentialValidationException    If the credential fails to validate.
     * @throws NoSuchCredentialException        If the specified credential could not be found.
     * @throws ScanCredentialRepositoryException    If an issue occurs while attempting to query the system for the credentials.
     * @throws ScanCredentialServiceException       If an issue occurs when attempting to facilitate the credential update.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/credentials", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateSiteCredentials(@RequestBody List<CredentialResource> list, @PathVariable("id") SiteID id)
        throws CredentialValidationException, ScanCredentialServiceException, ScanCredentialRepositoryException,
            NoSuchCredentialException
    {
        resourceMustExist(id, m_siteService.getSite(id));

        List<Credential> credentials = new ArrayList<>();

        for (CredentialResource resource : list)
        {
            // withCertificate is applied before validate, so validation and assembly run with the
            // server certificate in place. Every credential is assembled before the site is
            // updated.
            credentials.add(resource.withCertificate(m_serverCertificate).validate().assemble());
        }

        return new ReferenceResource<>(
            m_siteService.updateSiteCredentials(id, credentials),
            self(linkThat(invokes(SiteResourceController.class).updateSiteCredentials(list, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Enables or disables a credential on the {@link Site} specified by the given identifier.
     *
     * @param enabled                   True if the credential should be enabled on the site, false otherwise.
     * @param id                        The {@link SiteID} identifying the site on which to enable or disable the credential.
     * @param credentialID              The {@link CredentialID} for the credential to enable on the site.
     * @return                          A {@link ReferenceResource} for the site with the given identifier.
     * @throws ScanCredentialServiceException   If an issue occurs when attempting to facilitate the credential update.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @ResponseStatus(HttpStatus.CREATED)
    @RequestMapping(value = "/sites/{id}/credentials/{credentialID}", method = RequestMethod.POST)
    public ReferenceResource<SiteID> enableCredentialOnSite(@RequestBody boolean enabled, @PathVariable("id") SiteID id,
        @PathVariable("credentialID") CredentialID credentialID) throws ScanCredentialServiceException
    {
        // The literal "credential" takes the place of an ID in the not-found check, because the
        // credential is looked up without any site ID.
        Credential credential = resourceMustExist("credential", m_scanCredentialService.getCredentialFromID(credentialID));

        // Only credentials whose scope is ALL_SITES_DISABLED_DEFAULT can be switched on or off per
        // site. Credentials with any other scope are rejected with site.credential.type before any
        // change is made.
        new Validation(this)
            .property("scope").value(credential.getScope())
            .verify(credential.getScope() == CredentialScope.ALL_SITES_DISABLED_DEFAULT)
                .withMessage("site.credential.type").enforce();

        // true adds the global credential to this site and false removes it. The site ID itself is
        // not checked for existence in this method.
        if (enabled)
        {
            m_scanCredentialService.addGlobalCredentialToSite(credentialID, id);
        }
        else
        {
            m_scanCredentialService.removeGlobalCredentialFromSite(credentialID, id);
        }

        // The reference carries the path ID directly, because neither credential call returns a
        // SiteID.
        return new ReferenceResource<>(
            id,
            self(linkThat(invokes(SiteResourceController.class).enableCredentialOnSite(enabled, id, credentialID))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains the web credentials options for a specific site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Web Credentials")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/web_credentials", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getWebCredentialsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains web credential information associated with the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve webapp authentication configs.
     * @return                          The {@link List} of {@link WebCredentialResource}s for the site with the given identifier.
     * @throws SiteRepositoryException  If an issue occurs when attempting to get the web auth configs.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/web_credentials", method = { RequestMethod.GET, RequestMethod.HEAD })
    public List<WebCredentialResource> getWebCredentials(@PathVariable("id") SiteID id) throws SiteRepositoryException
    {
        // The site must exist before its web configurations are read.
        resourceMustExist(id, m_siteService.getSite(id));
        List<WebCredentialResource> webCredentialResources = new ArrayList<>();

        List<WebAppAuthInfo> webAppAuthInfos = m_siteService.getWebAppConfigs(id);

        for (WebAppAuthInfo webAppAuthInfo : webAppAuthInfos)
        {
            // Only HTTP_HEADER and HTML_FORM configurations are returned. Any other WebAppAuthType
            // is silently left out of the list.
            if (webAppAuthInfo.getType() == WebAppAuthType.HTTP_HEADER)
            {
                webCredentialResources.add(new WebHeaderAuthResource(webAppAuthInfo));
            }

            if (webAppAuthInfo.getType() == WebAppAuthType.HTML_FORM)
            {
                webCredentialResources.add(new WebFormAuthResource(webAppAuthInfo));
            }
        }

        return webCredentialResources;
    }

    /**
     * Updates the authentication information for the given list of webapps within the specified {@link Site} id.
     * Both {@link WebHeaderAuthResource} and {@link WebFormAuthResource} are accepted by this endpoint.
     *
     * @param list                          The {@link List} of auth configs that should be applied to the site with the given identifier.
     * @param id                            The {@link SiteID} identifying the site to which the auth configs should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws GeneralSecurityException     If there was an issue creating encrypted credentials.
     * @throws SiteRepositoryException      If there was an issue updating the Site's auth configs.
     * @throws WebAppAuthInfoRepositoryException    If there was an issue saving the web auth info.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/web_credentials", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateWebCredentials(@RequestBody List<WebCredentialResource> list, @PathVariable("id") SiteID id)
        throws GeneralSecurityException, SiteRepositoryException, WebAppAuthInfoRepositoryException
    {
        // The site must exist before any credentials are assembled or encrypted.
        resourceMustExist(id, m_siteService.getSite(id));

        List<WebAppAuthInfo> authInfos = new ArrayList<>();

        for (WebCredentialResource webCredentialResource : list)
        {
            // Each resource is assembled once, and the result supplies the shared fields. Its
            // subtype then decides how credentials are built. A resource that is neither a header
            // nor a form type contributes nothing to authInfos.
            WebAppAuthInfo addedWebAppInfo = webCredentialResource.validate().assemble();
            if (webCredentialResource instanceof WebHeaderAuthResource)
            {
                addWebHeaderResource(authInfos, (WebHeaderAuthResource) webCredentialResource, addedWebAppInfo);
            }
            if (webCredentialResource instanceof WebFormAuthResource)
            {
                addWebFormResource(authInfos, (WebFormAuthResource) webCredentialResource, addedWebAppInfo);
            }
        }

        // The list built here is handed to the service in a single call, after every entry has
        // been assembled and encrypted. A GeneralSecurityException from any entry stops the
        // request before the update is made.
        return new ReferenceResource<>(m_siteService.updateWebCredentials(id, authInfos),
            self(linkThat(invokes(SiteResourceController.class).updateWebCredentials(list, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("Site"));
    }

    /**
     * Obtains options for the assets which belong to the {@link Site} specified by the given identifier.
     *
     * @param id                                The {@link SiteID} identifying the site from which to retrieve information.
     * @return                                  A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Assets")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/assets", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getAssetsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.POST)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains all of the assets which belong to the {@link Site} specified by the given identifier.
     *
     * @param id                                The {@link SiteID} identifying the site from which to retrieve information.
     * @param pageable                          The {@link Pageable} class containing the desired page size and page number to obtain from
     *                                          this call.
     * @return                                  The assets for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/assets", method = { RequestMethod.GET, RequestMethod.HEAD })
    public PagedResources<AssetResource> getAssets(@PathVariable("id") SiteID id, @PageableDefault Pageable pageable)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        return m_assetAssembler.toResource(m_assetService.getAssetsForSite(id, pageable), m_assetResourceFactory,
            asset -> self(linkThat(invokes(AssetResourceController.class).getAsset(asset.getID()))));
    }

    /**
     * Imports the specified asset and attaches it to the {@link Site} specified by the given identifier.
     *
     * @param id                                The {@link SiteID} identifying the site to which the asset should be associated.
     * @param resource                          The {@link AssetResource} that should be used to import the specified asset.
     * @return                                  A {@link ResponseEntity} with which to return an HTTP 201 CREATED if the resource was
     *                                          newly imported, or an HTTP 200 OK if the imported resource and provided resource were
     *                                          correlated.
     * @throws IntegrationException             If an issue occurs when attempting to import the asset.
     * @throws URISyntaxException               If a URI was unable to be parsed from the location link.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/assets", method = RequestMethod.POST)
    public ResponseEntity<ReferenceResource<AssetID>> createAsset(@PathVariable("id") SiteID id, @RequestBody AssetResource resource)
        throws IntegrationException, URISyntaxException
    {
        // The asset is validated and assembled from the request, then imported along with the
        // request's date and source. No site existence check is made before the service call.
        Integration integration = m_siteService.importAsset(id, resource.validate().assemble(), resource.getDate(), resource.getSource());
        AssetID assetID = integration.getAssetID();

        // The status depends on the import's correlation result. A new asset returns 201 CREATED
        // with a Location header pointing at AssetResourceController.getAsset. A correlated asset
        // returns 200 OK. The body is the same reference resource in both cases.
        return (integration.getCorrelation().isNewAsset() ? ResponseEntity.created(new URI(self(linkThat(invokes(AssetResourceController.class).getAsset(assetID))).getHref())) : ResponseEntity.ok())
                .body(new ReferenceResource<>(
                    assetID,
                    self(linkThat(invokes(SiteResourceController.class).createAsset(id, resource))),
                    creationAssetID -> linkThat(invokes(AssetResourceController.class).getAsset(creationAssetID)).withRel("Asset")));
    }

    /**
     * Obtains options for all included targets scanned for the site with specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Included Targets")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/included_targets", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getIncludedTargetsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains all of the included targets for the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve targets.
     * @return                          The {@link ScanTargetsResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/included_targets", method = { RequestMethod.GET, RequestMethod.HEAD })
    public ScanTargetsResource getIncludedTargets(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        resourceMustExist(id, m_siteService.getScanTargets(id));

        // getScanTargets returns a pair whose first element holds the included targets.
        // getExcludedTargets reads the second element from the same call.
        ScanTargetsResource resource = new ScanTargetsResource(m_siteService.getScanTargets(id).getA());
        resource.add(self(linkThat(invokes(SiteResourceController.class).getIncludedTargets(id))));

        return resource;
    }

    /**
     * Updates the specified {@link Site} in the system with the list of targets that is passed.
     *
     * @param targets                   A {@link Set} of targets that should be included in scans for the site with the given identifier.
     * @param id                        The {@link SiteID} identifying the site to which the targets should be applied.
     * @return                          A {@link ReferenceResource} for the site specified by the identifier.
     * @throws SiteServiceException     If an issue occurs when attempting to update the specified site with the given data.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/included_targets", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateIncludedTargets(@RequestBody Set<String> targets, @PathVariable("id") SiteID id)
        throws SiteServiceException
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // The set is wrapped in a resource only so it can be validated. The targets passed on are
        // read back from that resource.
        ScanTargetsResource resource = new ScanTargetsResource().setScanTargets(targets);

        // The return value of validate is not used. It is called for its checks before the targets
        // are passed to the service.
        resource.validate();

        return new ReferenceResource<>(
            m_siteService.updateIncludedScanTargets(id, resource.getScanTargets()),
            self(linkThat(invokes(SiteResourceController.class).updateIncludedTargets(targets, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("site"));
    }

    /**
     * Obtains options for all excluded targets scanned for the site with specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Excluded Targets")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/excluded_targets", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getExcludedTargetsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains all of the excluded targets for the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve targets.
     * @return                          The {@link ScanTargetsResource} for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/excluded_targets", method = { RequestMethod.GET, RequestMethod.HEAD })
    public ScanTargetsResource getExcludedTargets(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));

        resourceMustExist(id, m_siteService.getScanTargets(id));

        // The second element of the scan-target pair holds the excluded targets.
        ScanTargetsResource resource = new ScanTargetsResource(m_siteService.getScanTargets(id).getB());
        resource.add(self(linkThat(invokes(SiteResourceController.class).getExcludedTargets(id))));

        return resource;
    }

    /**
     * Updates the specified {@link Site} in the system with the list of targets that is passed to be excluded from scanning.
     *
     * @param targets                   A {@link Set} of targets that should be excluded in scans for the site with the given
     *                                  identifier.
     * @param id                        The {@link SiteID} identifying the site to which the targets should be applied.
     * @return                          A {@link ReferenceResource} for the site specified by the identifier.
     * @throws SiteServiceException     If an issue occurs when attempting to update the specified site with the given data.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/excluded_targets", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateExcludedTargets(@RequestBody Set<String> targets, @PathVariable("id") SiteID id)
        throws SiteServiceException
    {
        resourceMustExist(id, m_siteService.getSite(id));
        ScanTargetsResource resource = new ScanTargetsResource().setScanTargets(targets);

        resource.validate();

        return new ReferenceResource<>(m_siteService.updateExcludedScanTargets(id, resource.getScanTargets()),
            self(linkThat(invokes(SiteResourceController.class).updateExcludedTargets(targets, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(siteID)).withRel("site"));
    }

    /**
     * Obtains options for all asset groups which are included in scans for the site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Included Asset Groups")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/included_asset_groups", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getIncludedAssetGroupsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains all of the included asset groups for the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve asset group information.
     * @return                          The {@link IdentifiableAssetGroup}s for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/included_asset_groups", method = { RequestMethod.GET, RequestMethod.HEAD })
    public Resources<AssetGroupResource> getIncludedAssetGroups(
        @PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // The first element of the asset-group pair holds the included groups, and the second
        // element the excluded groups. The links point at AssetGroupResourceController, not at
        // this controller.
        return m_assetGroupAssembler.toResource(m_assetGroupService.getSiteAssetGroupTargets(id).getA(), m_assetGroupResourceFactory,
            assetGroup -> self(linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(assetGroup.getID()))));
    }

    /**
     * Updates the specified {@link Site} in the system with the list of included asset groups identifiers that is passed.
     *
     * @param assetGroupIDs                 A {@link Set} of asset group IDs that should be included in scans for the site with the
     *                                      given identifier.
     * @param id                            The {@link SiteID} identifying the site to which the asset groups should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws AssetGroupServiceException   If an issue occurs when attempting to update the site in the system.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/included_asset_groups", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateIncludedAssetGroups(@RequestBody Set<Integer> assetGroupIDs, @PathVariable("id") SiteID id)
        throws AssetGroupServiceException
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // Group IDs are converted from a set into a list, so the service receives no duplicates.
        // Order follows the set's iteration order.
        List<AssetGroupID> groupIDs = assetGroupIDs.stream().map(AssetGroupID::new).collect(Collectors.toList());

        return new ReferenceResource<>(m_assetGroupService.updateIncludedAssetGroups(id, groupIDs),
            self(linkThat(invokes(SiteResourceController.class).updateIncludedAssetGroups(assetGroupIDs, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(id)).withRel("Site"));
    }

    /**
     * Obtains options for all asset groups which are excluded from scans for the site with the specified identifier.
     *
     * @param id    The {@link SiteID} identifying the site for which to retrieve options.
     * @return      A {@link ResponseEntity} with the response.
     */
    @Discoverable(value = "Site Excluded Asset Groups")
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/excluded_asset_groups", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> getExcludedAssetGroupsOptions(@PathVariable("id") SiteID id)
    {
        return ResponseEntity.noContent()
            .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT)
            .header("Supports", SupportsHeader.features())
            .build();
    }

    /**
     * Obtains all of the excluded asset groups for the {@link Site} specified by the given identifier.
     *
     * @param id                        The {@link SiteID} identifying the site from which to retrieve asset group information.
     * @return                          The {@link IdentifiableAssetGroup}s for the site with the given identifier.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/sites/{id}/excluded_asset_groups", method = { RequestMethod.GET, RequestMethod.HEAD })
    public Resources<AssetGroupResource> getExcludedAssetGroups(@PathVariable("id") SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        return m_assetGroupAssembler.toResource(m_assetGroupService.getSiteAssetGroupTargets(id).getB(), m_assetGroupResourceFactory,
            assetGroup -> self(linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(assetGroup.getID()))));
    }

    /**
     * Updates the specified {@link Site} in the system with the list of excluded asset group identifiers that is passed.
     *
     * @param assetGroupIDs                 A {@link Set} of asset group IDs that should be excluded from scans for the site with the
     *                                      given identifier.
     * @param id                            The {@link SiteID} identifying the site to which the asset groups should be applied.
     * @return                              A {@link ReferenceResource} for the site specified by the identifier.
     * @throws AssetGroupServiceException   If an issue occurs when attempting to update the site in the system.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value ="/sites/{id}/excluded_asset_groups", method = RequestMethod.PUT)
    public ReferenceResource<SiteID> updateExcludedAssetGroups(@RequestBody Set<Integer> assetGroupIDs, @PathVariable("id") SiteID id)
        throws AssetGroupServiceException
    {
        resourceMustExist(id, m_siteService.getSite(id));
        // The excluded groups are converted the same way as the included groups in
        // updateIncludedAssetGroups.
        List<AssetGroupID> groupIDs = assetGroupIDs.stream().map(AssetGroupID::new).collect(Collectors.toList());

        return new ReferenceResource<>(m_assetGroupService.updateExcludedAssetGroups(id, groupIDs),
            self(linkThat(invokes(SiteResourceController.class).updateExcludedAssetGroups(assetGroupIDs, id))),
            siteID -> linkThat(invokes(SiteResourceController.class).getSite(id)).withRel("Site"));
    }

    /**
     * Handles any integration, service, or credential exceptions.
     *
     * @param ex        The thrown exception.
     */
    @ExceptionHandler({ IntegrationException.class, SiteServiceException.class, ScanCredentialServiceException.class })
    public void handleException(Exception ex)
    {
        // Integration, site-service and credential-service exceptions are all reported to the
        // client as 500 INTERNAL SERVER ERROR.
        throw new RESTException(ex, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Handles any active scan exceptions.
     *
     * @param ex        The thrown exception.
     */
    @ExceptionHandler({ ActiveScanException.class })
    public void handleExceptions(Exception ex)
    {
        // A site with a scan in progress cannot be deleted. ActiveScanException from removeSite is
        // reported as 405 METHOD NOT ALLOWED rather than 500.
        throw new RESTException(ex, HttpStatus.METHOD_NOT_ALLOWED);
    }

    private SiteConfig getSiteConfig(SiteResource resource, Site site) throws UnlicensedScanTemplateException
    {
        // The placeholder ID -1 is set only so the site has an identifier before it is stored. The
        // response reference uses the ID that createSite returns, never this one.
        site.setID(new SiteID(-1));
        // A new site starts with an empty organization. Organization details are set later through
        // PUT /sites/{id}/organization, which replaces this object.
        site.setSiteOrganization(new SiteOrganization());

        // Exactly one scan config is created here. The engine, template, schedule and blackout
        // endpoints all read and write index 0 of getScanConfigs(), so they depend on that first
        // entry existing.
        ScanConfig scanConfig = new ScanConfig();
        scanConfig.setEngine(resource.getEngineID());
        // The template is looked up again here even though createSite already checked it. This
        // lookup can throw UnlicensedScanTemplateException, which is why that exception appears on
        // this method's signature.
        scanConfig.setScanTemplate(m_scanTemplateService.getScanTemplate(resource.getTemplateID()));
        site.addScanConfig(scanConfig);

        // The config is tied to the silo ID from m_siloIDProvider rather than to anything in the
        // request body. updateSite builds its SiteConfig the same way.
        return new SiteConfig(site, m_siloIDProvider.getID());
    }

    /**
     * This checks the site, its scan-config list and the first entry of that list in turn,
     * reporting each missing level as not found under the site ID.
     */
    private void scanConfigMustExist(SiteID id)
    {
        resourceMustExist(id, m_siteService.getSite(id));
        resourceMustExist(id, m_siteService.getSite(id).getScanConfigs());
        resourceMustExist(id, m_siteService.getSite(id).getScanConfigs().get(0));
    }

    /**
     * This builds a header-based entry whose secrets are held only inside EncryptedCredentials,
     * sealed with m_secretEncryptor. The ID -1 is the same placeholder used for a new site.
     */
    private void addWebHeaderResource(List<WebAppAuthInfo> authInfos, WebHeaderAuthResource webHeaderAuthResource, WebAppAuthInfo webAppAuthInfo)
        throws GeneralSecurityException
    {
        EncryptedCredentials encryptedCredentials = new EncryptedCredentials(
            new HTTPHeaderCredentials(webAppAuthInfo.getBaseURL(), webAppAuthInfo.getSoft403(), webHeaderAuthResource.getHeaders()),
            m_secretEncryptor);
        // The logon URL argument is null for header authentication. Only form authentication
        // passes one, as addWebFormResource shows.
        authInfos.add(new WebAppAuthInfo(
            new WebAppAuthInfoID(-1),
            webAppAuthInfo.getName(),
            null,
            webAppAuthInfo.getBaseURL(),
            webAppAuthInfo.getSoft403(),
            webAppAuthInfo.isEnabled(),
            WebAppAuthType.HTTP_HEADER,
            encryptedCredentials)
        );
    }

    /**
     * The form fields and attributes come from the resource's form, not from the assembled
     * WebAppAuthInfo. The base URL, logon URL and soft-403 setting come from the assembled info.
     */
    private void addWebFormResource(List<WebAppAuthInfo> authInfos, WebFormAuthResource webFormAuthResource, WebAppAuthInfo webAppAuthInfo)
        throws GeneralSecurityException
    {
        HTMLFormCredentials htmlFormCredentials = new HTMLFormCredentials(
            webAppAuthInfo.getBaseURL(),
            webAppAuthInfo.getLogonURL(),
            webAppAuthInfo.getSoft403(),
            new HTMLForm(
                webFormAuthResource.getForm().getParentPage(),
                webFormAuthResource.getForm().getName(),
                webFormAuthResource.getForm().getAction(),
                webFormAuthResource.getForm().getMethod(),
                webFormAuthResource.getForm().getEncType(),
                webFormAuthResource.getForm().createHTMLFields(),
                webFormAuthResource.getForm().getExtraAttributes()));
        // The form is encrypted as a whole, so the field values inside it are never stored in the
        // WebAppAuthInfo except in encrypted form.
        EncryptedCredentials encryptedCredentials = new EncryptedCredentials(htmlFormCredentials, m_secretEncryptor);
        authInfos.add(new WebAppAuthInfo(
            new WebAppAuthInfoID(-1),
            webAppAuthInfo.getName(),
            webAppAuthInfo.getLogonURL(),
            webAppAuthInfo.getBaseURL(),
            webAppAuthInfo.getSoft403(),
            webAppAuthInfo.isEnabled(),
            WebAppAuthType.HTML_FORM,
            encryptedCredentials));
    }
}
