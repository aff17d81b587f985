/*
 * Serves asset data over versioned REST: a paged asset list, a single asset, and an asset's
 * databases, files, software, users, user groups, tags and services, plus per-service details and
 * the matched solutions for one vulnerability finding. Each GET/HEAD handler fetches the asset or
 * endpoint through the asset service, takes one collection from it, and passes that collection to
 * an injected assembler or factory. The assembler or factory wraps each item, orders it with a
 * comparator and attaches a self link. Links are built by recording a call to a handler method, so
 * each URL follows that handler's own request mapping instead of a hand-written path. Each
 * GET/HEAD path is paired with an OPTIONS handler that answers 204 No Content with Allow and
 * Supports headers, and the protocol path segment depends on converters added to the shared
 * registry after injection.
 */
package com.belbeno.nexpose.nsc.api.asset;

import static com.belbeno.spring.rest.header.SupportsFeatures.PAGE;
import static com.belbeno.spring.rest.header.SupportsFeatures.SORT;
import static com.belbeno.spring.rest.header.SupportsFeatures.VIEW;
import static java.util.Comparator.comparing;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.HEAD;
import static org.springframework.http.HttpMethod.OPTIONS;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Database;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.Software;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nex.nsc.asset.web.IdentifiableWebApplication;
import com.belbeno.nex.nsc.asset.web.WebApplicationID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.tags.TagResourceController;
import com.belbeno.nexpose.nsc.api.vulnerability.solution.MatchedSolutionResource;
import com.belbeno.nexpose.nsc.api.vulnerability.solution.MatchedSolutionResourceFactory;
import com.belbeno.nexpose.nsc.api.vulnerability.solution.SolutionResourceController;
import com.belbeno.nexpose.nsc.vulnerability.VulnerabilitySolutionMatcherService;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.SolutionMatch;
import com.belbeno.nexpose.vuln.solution.SolutionMatchResult;
import com.belbeno.nexpose.vuln.solution.SolutionMatcher;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;
import com.belbeno.spring.rest.resource.assembler.RESTResourcesAssembler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterRegistry;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.PagedResources;
import org.springframework.hateoas.Resources;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PublicAPI
public class AssetResourceController extends URLVersionedController<APIVersion> {

    /**
     * Source of assets, web applications and vulnerability assessments; every asset-scoped GET
     * handler starts with a lookup here.
     */
    @Autowired
    private AssetService m_assetService;

    /**
     * Queried only by getAssetTags, with the asset ID and the page request.
     */
    @Autowired
    private ITagService m_tagService;

    /**
     * Used only by registerConverters, to add the String and ProtocolTypeResource converters that
     * the protocol path segment needs.
     */
    @Autowired
    private ConverterRegistry m_registry;

    /**
     * Wraps one IdentifiableAsset into an AssetResource, both for the paged list and for the
     * single-asset handler.
     */
    @Autowired
    private AssetResourceFactory m_assetResourceFactory;

    /**
     * build(id) gives a web application resource factory tied to that asset ID; a new one is built
     * on every request.
     */
    @Autowired
    private WebApplicationResourceFactoryBuilder m_webApplicationResourceFactoryBuilder;

    /**
     * Turns a page of assets into PagedResources, so page metadata is returned along with the
     * items.
     */
    @Autowired
    private RESTPagedResourcesAssembler<IdentifiableAsset> m_assembler;

    @Autowired
    private RESTResourcesAssembler<Database> m_databaseAssembler;

    @Autowired
    private RESTResourcesAssembler<File> m_fileAssembler;

    /**
     * Software is held as Fingerprint<Software>, so this assembler is typed on the fingerprint
     * rather than on Software itself.
     */
    @Autowired
    private RESTResourcesAssembler<Fingerprint<Software>> m_softwareAssembler;

    @Autowired
    private RESTResourcesAssembler<Attribute> m_configurationAssembler;

    @Autowired
    private RESTResourcesAssembler<User> m_userAccountAssembler;

    /**
     * Paged like the asset list, matching the PAGE and SORT features that the tags OPTIONS handler
     * advertises.
     */
    @Autowired
    private RESTPagedResourcesAssembler<Tag> m_tagAssembler;

    @Autowired
    private TagNameResourceFactory m_tagResourceFactory;

    /**
     * Shared by the asset-wide and the per-service user group handlers.
     */
    @Autowired
    private RESTResourcesAssembler<UserGroup> m_userGroupAssembler;

    /**
     * build(id) gives a factory for endpoint resources tied to that asset ID; used only by
     * getServices.
     */
    @Autowired
    private ServiceResourceFactoryBuilder m_serviceFactoryFactory;

    /**
     * Supplies the vulnerability solution manager, which picks the best solution for each matched
     * one.
     */
    @Autowired
    private IContentServiceRegistry m_contentServiceRegistry;

    /**
     * Matches solutions against one finding of an asset's assessment; the three type arguments fix
     * the matcher, result and match types that it returns.
     */
    @Autowired
    private VulnerabilitySolutionMatcherService<SolutionMatcher, SolutionMatchResult, SolutionMatch> m_vulnerabilitySolutionMatcherService;

    @Autowired
    private MatchedSolutionResourceFactory m_matchedSolutionResourceFactory;

    /**
     * @param linkBuilderFactory
     *                           The builder factory used to construct {@link Link links}.
     */
    @Autowired
    public AssetResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
        // Hands the factory to the superclass, which owns the self, linkThat and invokes helpers
        // that every handler uses to build links.
        super(linkBuilderFactory);
    }

    @RequestMapping(value = "/assets", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Assets")
    public ResponseEntity<Void> getAssetsOptions() {
        // OPTIONS on the collection has no body. It lists the allowed methods in Allow and
        // advertises paging, sorting and views in Supports. Only this handler and the tags OPTIONS
        // handler offer PAGE and SORT; every other OPTIONS handler offers VIEW alone.
        return ResponseEntity.noContent()
                .allow(OPTIONS, HEAD, GET)
                .header("Supports", SupportsHeader.features(PAGE, SORT, VIEW))
                .build();
    }

    @RequestMapping(value = "/assets", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public PagedResources<AssetResource> getAssets(@PageableDefault Pageable pageable) {
        // The assembler wraps each asset of the page through the asset factory. The lambda gives
        // each asset its self link by recording a call to getAsset with that asset's ID, so an
        // asset with ID 42 links to the same URL that getAsset serves for 42.
        return m_assembler.toResource(
                m_assetService.getAssets(pageable), m_assetResourceFactory,
                (asset) -> self(linkThat(invokes(AssetResourceController.class).getAsset(asset.getID()))));
    }

    @RequestMapping(value = "/assets/{id}", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset")
    public ResponseEntity<Void> getAssetOptions(@PathVariable("id") AssetID id) {
        // A single asset has nothing to page or sort, so only VIEW is advertised.
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public AssetResource getAsset(@PathVariable("id") AssetID id) {
        // The lookup result goes through resourceMustExist with the requested id and is then used
        // with no null check. The handler relies on that call to stop the request when no asset
        // matches.
        IdentifiableAsset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Uses the same self-link lambda as getAssets, applied to one asset, so the list and
        // detail links for an asset agree.
        return m_assetResourceFactory.newInstance(
                asset,
                (a) -> self(linkThat(invokes(AssetResourceController.class).getAsset(a.getID())))
        );
    }

    @RequestMapping(value = "/assets/{id}/databases", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Databases")
    public ResponseEntity<Void> getAssetDatabasesOptions(@PathVariable("id") AssetID id) {
        // Every sub-collection of one asset advertises the same methods and VIEW, since these
        // collections are neither paged nor sorted by the client.
        return ResponseEntity.noContent()
                .allow(OPTIONS, HEAD, GET)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/databases", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<DatabaseResource> getAssetDatabases(@PathVariable("id") AssetID id) {
        // Each asset-wide sub-collection handler repeats this existence check before it reads from
        // the asset.
        IdentifiableAsset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Each database is wrapped with DatabaseResource::new and ordered by name. The
        // collection's self link points back at this handler for the same id.
        return m_databaseAssembler.toResource(
                asset.getDatabases(), DatabaseResource::new,
                comparing(DatabaseResource::getName),
                self(linkThat(invokes(AssetResourceController.class).getAssetDatabases(id))));
    }

    @RequestMapping(value = "/assets/{id}/files", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Files")
    public ResponseEntity<Void> getAssetFilesOptions(@PathVariable("id") AssetID id) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, HEAD, GET)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/files", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<FileResource> getAssetFiles(@PathVariable("id") AssetID id) {
        IdentifiableAsset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Files follow the database pattern: wrapped one by one, ordered by file name, with a self
        // link to this handler.
        return m_fileAssembler.toResource(
                asset.getFiles(), FileResource::new,
                comparing(FileResource::getName),
                self(linkThat(invokes(AssetResourceController.class).getAssetFiles(id))));
    }

    @RequestMapping(value = "/assets/{id}/software", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Software")
    public ResponseEntity<Void> getAssetSoftwareOptions(@PathVariable("id") AssetID id) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/software", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<SoftwareResource> getAssetSoftware(@PathVariable("id") AssetID id) {
        IdentifiableAsset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Software is ordered by SoftwareResource.getDescription rather than by a name.
        return m_softwareAssembler.toResource(
                asset.getSoftware(), SoftwareResource::new,
                comparing(SoftwareResource::getDescription),
                self(linkThat(invokes(AssetResourceController.class).getAssetSoftware(id))));
    }

    @RequestMapping(value = "/assets/{id}/services", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Services")
    public ResponseEntity<Void> getAssetServicesOptions(@PathVariable("id") AssetID id) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public ReferencesResource<EndpointNaturalID> getAssetServices(@PathVariable("id") AssetID id) {
        IdentifiableAsset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Returns references rather than full endpoint bodies: each endpoint is reduced to its
        // EndpointNaturalID. The lambda turns each ID into a "Service" link to getServices,
        // converting its protocol with ProtocolTypeResource.fromProtocolType and passing its port.
        // Ordering uses the port alone, so a TCP and a UDP service on port 53 compare equal, and
        // this comparator does not decide their relative order.
        return new ReferencesResource<>(
                asset.getEndpoints().stream()
                        .map(Endpoint::getID)
                        .collect(Collectors.toList()),
                self(linkThat(invokes(AssetResourceController.class).getAssetServices(id))),
                (endpointID) ->
                        linkThat(
                                invokes(AssetResourceController.class)
                                        .getServices(
                                                id,
                                                ProtocolTypeResource.fromProtocolType(endpointID.getProtocol()),
                                                endpointID.getPort()
                                        )
                        ).withRel("Service"),
                comparing(EndpointNaturalID::getPort)
        );
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Service")
    public ResponseEntity<Void> getServicesOptions(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        // Each of the per-service paths below has its own OPTIONS handler with the same three
        // methods and VIEW.
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public EndpointResource getServices(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        // Asset first, then endpoint: the endpoint can only be found through the asset that owns
        // it.
        final Asset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Port and protocol type together form the endpoint's natural key. The converted protocol
        // passes through resourceMustExist, with no id to report, before getProtocolType is read.
        final EndpointNaturalID endpointID = new EndpointNaturalID(port, resourceMustExist(null, protocol).getProtocolType());
        // The asset must expose an endpoint with this key. A protocol and port pair that the asset
        // lacks is reported against endpointID.
        final Endpoint endpoint = resourceMustExist(endpointID, asset.getEndpoint(endpointID));

        // The factory is built for this asset's ID. The self link reuses the request's own id,
        // protocol and port, not fields of the endpoint, so it reproduces the URL that was
        // requested.
        return m_serviceFactoryFactory.build(id).newInstance(
                endpoint,
                (e) -> self(linkThat(invokes(AssetResourceController.class).getServices(id, protocol, port)))
                );
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/configurations", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Service Configurations")
    public ResponseEntity<Void> getServiceConfigurationsOptions(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/configurations", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<AttributeResource> getServiceConfigurations(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        // The endpoint key is built from the path values first. The asset and then the endpoint
        // are each checked, so a missing asset is reported before a missing service.
        final EndpointNaturalID endpointID = new EndpointNaturalID(port, protocol.getProtocolType());
        final Endpoint endpoint = resourceMustExist(endpointID, resourceMustExist(id, m_assetService.getAsset(id)).getEndpoint(endpointID));

        // Configurations are the endpoint's attributes, wrapped as AttributeResource and ordered
        // by name.
        return m_configurationAssembler.toResource(
                endpoint.getConfigurations(), AttributeResource::new,
                comparing(AttributeResource::getName),
                self(linkThat(invokes(AssetResourceController.class).getServiceConfigurations(id, protocol, port))));
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/databases", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Service Databases")
    public ResponseEntity<Void> getServiceDatabasesOptions(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/databases", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<DatabaseResource> getServiceDatabases(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        final EndpointNaturalID endpointID = new EndpointNaturalID(port, protocol.getProtocolType());
        // Uses the same two-step lookup as the configurations handler, asset and then endpoint.
        final Endpoint endpoint = resourceMustExist(endpointID, resourceMustExist(id, m_assetService.getAsset(id)).getEndpoint(endpointID));

        // Reads the databases on this endpoint, not the asset-wide list, but shares that list's
        // assembler, wrapper and name ordering.
        return m_databaseAssembler.toResource(
                endpoint.getDatabases(), DatabaseResource::new,
                comparing(DatabaseResource::getName),
                self(linkThat(invokes(AssetResourceController.class).getServiceDatabases(id, protocol, port))));
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/users", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Service Users")
    public ResponseEntity<Void> getServiceUsersOptions(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/users", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<UserAccountResource> getServiceUsers(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        final EndpointNaturalID endpointID = new EndpointNaturalID(port, protocol.getProtocolType());
        final Endpoint endpoint = resourceMustExist(endpointID, resourceMustExist(id, m_assetService.getAsset(id)).getEndpoint(endpointID));

        // Reads the endpoint's users, with the same assembler, wrapper and name ordering as the
        // asset-wide users handler.
        return m_userAccountAssembler.toResource(
                endpoint.getUsers(), UserAccountResource::new,
                comparing(UserAccountResource::getName),
                self(linkThat(invokes(AssetResourceController.class).getServiceUsers(id, protocol, port))));
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/user_groups", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Service User Groups")
    public ResponseEntity<Void> getServiceUserGroupsOptions(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/user_groups", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<UserGroupResource> getServiceUserGroups(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        final EndpointNaturalID endpointID = new EndpointNaturalID(port, protocol.getProtocolType());
        final Endpoint endpoint = resourceMustExist(endpointID, resourceMustExist(id, m_assetService.getAsset(id)).getEndpoint(endpointID));

        // Reads the endpoint's user groups, ordered by name, with the same assembler as the
        // asset-wide user groups handler.
        return m_userGroupAssembler.toResource(
                endpoint.getUserGroups(), UserGroupResource::new,
                comparing(UserGroupResource::getName),
                self(linkThat(invokes(AssetResourceController.class).getServiceUserGroups(id, protocol, port))));
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/web_applications", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Service Web Applications")
    public ResponseEntity<Void> getServiceWebApplicationsOptions(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/web_applications", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public ReferencesResource<WebApplicationID> getServiceWebApplications(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port) {
        // The endpoint key goes straight to the asset service, which returns the web applications
        // for this asset and endpoint. No separate asset or endpoint lookup is made here.
        final EndpointNaturalID endpointID = new EndpointNaturalID(port, protocol.getProtocolType());

        return new ReferencesResource<>(
                resourceMustExist(id, m_assetService.getWebApplications(id, endpointID).stream()
                        .map(application -> application.getWebApplicationID())
                        .collect(Collectors.toList())),
                self(linkThat(invokes(AssetResourceController.class).getServiceWebApplications(id, protocol, port))),
                (applicationID) ->
                        linkThat(
                                invokes(AssetResourceController.class)
                                        .getServiceWebApplication(
                                                id,
                                                protocol,
                                                port,
                                                applicationID
                                        )).withRel("Web Application"),
                comparing(WebApplicationID::getID)
        );
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/web_applications/{webAppID}", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Service Web Application")
    public ResponseEntity<Void> getServiceWebApplicationOptions(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port,
            @PathVariable("webAppID") WebApplicationID webAppID) {
        // This OPTIONS handler advertises VIEW for one web application under a service.
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/services/{protocol}/{port}/web_applications/{webAppID}", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public WebApplicationResource getServiceWebApplication(
            @PathVariable("id") AssetID id,
            @PathVariable("protocol") ProtocolTypeResource protocol,
            @PathVariable("port") int port,
            @PathVariable("webAppID") WebApplicationID webAppID) {
        // The application is fetched by webAppID alone. The id, protocol and port are used only to
        // scope the resource factory and to rebuild the self link.
        final IdentifiableWebApplication webApp = resourceMustExist(webAppID, m_assetService.getWebApplication(webAppID));

        // The factory is built for this asset ID, and the self link repeats all four path values,
        // so it matches the requested URL.
        return m_webApplicationResourceFactoryBuilder.build(id).newInstance(
                webApp,
                (a) -> self(linkThat(invokes(AssetResourceController.class).getServiceWebApplication(id, protocol, port, webAppID)))
        );
    }

    @RequestMapping(value = "/assets/{id}/users", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Users")
    public ResponseEntity<Void> getAssetUsersOptions(@PathVariable("id") AssetID id) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/users", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<UserAccountResource> getAssetUsers(@PathVariable("id") AssetID id) {
        IdentifiableAsset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Reads the asset's users, ordered by name; these may differ from any one service's users,
        // which come from the endpoint.
        return m_userAccountAssembler.toResource(
                asset.getUsers(), UserAccountResource::new,
                comparing(UserAccountResource::getName),
                self(linkThat(invokes(AssetResourceController.class).getAssetUsers(id))));
    }

    @RequestMapping(value = "/assets/{id}/user_groups", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset User Groups")
    public ResponseEntity<Void> getAssetUserGroupsOptions(@PathVariable("id") AssetID id) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/user_groups", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<UserGroupResource> getAssetUserGroups(@PathVariable("id") AssetID id) {
        IdentifiableAsset asset = resourceMustExist(id, m_assetService.getAsset(id));
        // Reads the asset's user groups, ordered by name, with the same assembler as the
        // per-service handler.
        return m_userGroupAssembler.toResource(
                asset.getUserGroups(), UserGroupResource::new,
                comparing(UserGroupResource::getName),
                self(linkThat(invokes(AssetResourceController.class). getAssetUserGroups(id))));
    }

    @RequestMapping(value = "/assets/{id}/tags", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Asset Tags")
    public ResponseEntity<Void> getAssetTagsOptions(@PathVariable("id") AssetID id) {
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(PAGE, SORT, VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/tags", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public PagedResources<TagNameResource> getAssetTags(@PathVariable("id") AssetID id,
                                                        @PageableDefault Pageable pageable) {
        // Checks the asset only for existence and discards the result; the tag service is then
        // queried by ID with the page request.
        resourceMustExist(id, m_assetService.getAsset(id));
        // Tags are paged. Each self link points to TagResourceController.getTag rather than to
        // this controller, so a tag links to its own resource.
        return m_tagAssembler.toResource(
                m_tagService.getTagsForAssetNoAttributes(id, pageable), m_tagResourceFactory,
                (tag) -> self(linkThat(invokes(TagResourceController.class).getTag(tag.getID()))));
    }

    @RequestMapping(value = "/assets/{id}/vulnerabilities/{vulnID}/solutions", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.EXPERIMENTAL)
    @Discoverable("Asset Solutions")
    public ResponseEntity<Void> getAssetVulnerabilitySolutionsOptions(@PathVariable("id") AssetID id,
                                                                      @PathVariable("vulnID") VulnerabilityNaturalID vulnerabilityID) {
        // Advertises VIEW for the solutions path; like its GET handler, it is available only from
        // the experimental version.
        return ResponseEntity.noContent()
                .allow(OPTIONS, GET, HEAD)
                .header("Supports", SupportsHeader.features(VIEW))
                .build();
    }

    @RequestMapping(value = "/assets/{id}/vulnerabilities/{vulnID}/solutions", method = {RequestMethod.GET,RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Resources<MatchedSolutionResource> getAssetVulnerabilitySolutions(@PathVariable("id") AssetID id,
                                                                             @PathVariable("vulnID") VulnerabilityNaturalID vulnID) {

        // Three checks run in order: the asset, its vulnerability assessment, and the finding for
        // vulnID within that assessment. The assessment check reports against the asset id.
        // Matching therefore runs only for a finding that exists.
        final Asset asset = resourceMustExist(id, m_assetService.getAsset(id));
        final VulnerabilityAssessment assessment = resourceMustExist(id, m_assetService.getVulnerabilityAssessment(id));
        resourceMustExist(vulnID, assessment.getFinding(vulnID));
        // The matcher returns results for this asset, assessment and vulnerability. Each result
        // can carry several matches, which the stream below flattens into one sequence.
        final List<SolutionMatchResult> matchResults = m_vulnerabilitySolutionMatcherService.matchSolutions(asset, assessment, vulnID);
        // Fetched once per request, before the loop, and reused for every first-seen solution.
        final IVulnerabilitySolutionManager manager = m_contentServiceRegistry.getVulnerabilitySolutionManager();

        // One resource per distinct solution, collecting every match for it
        final Map<Object, MatchedSolutionResource> resources = new HashMap<>();
        matchResults.stream()
                .flatMap(r -> r.getMatches().stream())
                .forEach(match -> {
                    VulnerabilitySolution solution = match.getSolution();
                    MatchedSolutionResource resource = null;
                    // The map key is the matched solution's ID, while the resource is built from
                    // that solution's best solution. For example, matches for solutions A, B and A
                    // give two entries: A's resource is created once and receives two matches, and
                    // B's resource receives one.
                    if (resources.containsKey(solution.getID())) {
                        resource = resources.get(solution.getID());
                    } else {
                        // The best solution is looked up only the first time a solution ID is
                        // seen. Later matches with that ID reuse the stored resource, and its self
                        // link goes to SolutionResourceController.getSolution for the best
                        // solution's ID.
                        VulnerabilitySolution bestSolution = manager.getBestSolution(solution);
                        resource = m_matchedSolutionResourceFactory.newInstance(
                                bestSolution,
                                (s) -> self(linkThat(invokes(SolutionResourceController.class).getSolution(s.getID()))));

                        resources.put(solution.getID(), resource);
                    }

                    // Every match, new or repeated, is added to its resource, so each resource
                    // holds as many matches as its solution ID appeared in the flattened stream.
                    resource.addMatch(match);
                });

        // The values come from a HashMap, so the order of solutions in the response follows hash
        // order, not match order. Nothing here sorts them, and an empty match list yields an empty
        // collection that still has its self link.
        return new Resources<>(resources.values(),
                self(linkThat(invokes(AssetResourceController.class).getAssetVulnerabilitySolutions(id, vulnID)))
        );
    }

    @PostConstruct
    private void registerConverters() {
        // Parses the {protocol} path segment with ProtocolTypeResource.fromString for every
        // handler that binds a ProtocolTypeResource parameter.
        m_registry.addConverter(
                new Converter<String, ProtocolTypeResource>() {
                    @Override
                    public ProtocolTypeResource convert(String source) {
                        return ProtocolTypeResource.fromString(source);
                    }
                }
        );

        // Turns a ProtocolTypeResource back into its name, so the value can also be converted to a
        // string through the same registry.
        m_registry.addConverter(
                new Converter<ProtocolTypeResource, String>() {
                    @Override
                    public String convert(ProtocolTypeResource source) {
                        return source.getName();
                    }
                }
        );
    }
}
