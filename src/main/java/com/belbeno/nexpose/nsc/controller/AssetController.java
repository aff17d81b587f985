/*
 * Serves the asset area of the UI as a Spring MVC controller: JSP models for asset, node, service,
 * OS, software and search pages, XML feeds for dyntable widgets, JSON pages of asset DTOs, and CSV
 * exports. Paged JSON handlers turn request parameters into AssetPageCriteria through
 * buildPageCriteria, take a count-and-records Pair from the asset service, and pass it to
 * convertAssetToDTOs, which attaches each asset's sites and the current user's rights on them. CSV
 * handlers build criteria with -1 rows from -1, then go through writeCSV, which forces load-all
 * and picks one of the writeAssetData or writeServiceAssetData layouts. Collaborators arrive
 * through setters before any request and sit in fields every handler reads; handlers keep their
 * per-request data in local variables and request attributes.
 */
package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.belbeno.contracts.Contracts;
import com.belbeno.csv.CSVBuilder;
import com.belbeno.csv.CSVProcessingException;
import com.belbeno.csv.CSVWriter;
import com.belbeno.csv.ICSVColumnNameMapper;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.fingerprint.HostType;
import com.belbeno.handlers.plugin.net.remotesockets.ISocketInfo;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Collections;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.mobilisafe.catalog.Device;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.assessment.type.AssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityFinding;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.asset.AssetHistory;
import com.belbeno.nex.domain.asset.AssetSynopsisService;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaDataInternal;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.MetaDataFactory;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.aggregation.asset.AssetSynopsis;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemService;
import com.belbeno.nex.nsc.asset.os.OperatingSystemSummary;
import com.belbeno.nex.nsc.asset.service.IdentifiableService;
import com.belbeno.nex.nsc.asset.service.ServiceTypeID;
import com.belbeno.nex.nsc.asset.service.ServiceTypeService;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerabilityDefinition;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nex.nsc.vulnerability.exploit.ExploitService;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.repo.types.Interval;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nex.system.silo.SiloSettingService;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.assessments.AssetCollectionAssessmentTrend;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.assets.AssetAssessmentTrend;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.assets.AssetServiceException;
import com.belbeno.nexpose.assets.FingerprintFeedbackService;
import com.belbeno.nexpose.assets.NodeSummary;
import com.belbeno.nexpose.assets.ScannedAssetSummary;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.filter.SearchCriteriaFilterFactory;
import com.belbeno.nexpose.discovery.DiscoveryAssetService;
import com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.mobile.MobileDeviceUtil;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.nsc.api.policy.PlainPolicyAssetResource;
import com.belbeno.nexpose.nsc.api.policy.PlainPolicyResource;
import com.belbeno.nexpose.nsc.api.policy.PolicyAssetSummaryResource;
import com.belbeno.nexpose.nsc.api.policy.PolicyScannedAssetCSVResource;
import com.belbeno.nexpose.nsc.api.policy.rules.PlainPolicyRuleResource;
import com.belbeno.nexpose.nsc.controller.assembler.SearchCriteriaAssembler;
import com.belbeno.nexpose.nsc.controller.dto.AssetDTO;
import com.belbeno.nexpose.nsc.controller.dto.SitePermissionDTO;
import com.belbeno.nexpose.nsc.controller.dto.VulnerabilityFindingDTO;
import com.belbeno.nexpose.nsc.controller.dto.scan.OSDetailsDTO;
import com.belbeno.nexpose.nsc.controller.dto.solution.ApplicableSolutionDTO;
import com.belbeno.nexpose.nsc.controller.dto.solution.CompositeSolutionDTO;
import com.belbeno.nexpose.nsc.controller.dto.solution.ISolutionDTO;
import com.belbeno.nexpose.nsc.controller.dto.solution.SolutionDTO;
import com.belbeno.nexpose.nsc.controller.dto.solution.VulnerabilityFindingSolutionsDTO;
import com.belbeno.nexpose.nsc.http.dyntable.AssetSynopsisExporter;
import com.belbeno.nexpose.nsc.http.dyntable.DeviceDatabasesExporter;
import com.belbeno.nexpose.nsc.http.dyntable.DeviceFilesExporter;
import com.belbeno.nexpose.nsc.http.dyntable.DeviceOSDetailsExporter;
import com.belbeno.nexpose.nsc.http.dyntable.DeviceServicesExporter;
import com.belbeno.nexpose.nsc.http.dyntable.DeviceSoftwareExporter;
import com.belbeno.nexpose.nsc.http.dyntable.DeviceUserGroupsExporter;
import com.belbeno.nexpose.nsc.http.dyntable.NodeDatabasesExporter;
import com.belbeno.nexpose.nsc.http.dyntable.NodeFilesExporter;
import com.belbeno.nexpose.nsc.http.dyntable.NodeOSDetailsExporter;
import com.belbeno.nexpose.nsc.http.dyntable.NodeServicesExporter;
import com.belbeno.nexpose.nsc.http.dyntable.NodeSoftwareExporter;
import com.belbeno.nexpose.nsc.http.dyntable.NodeUserGroupsExporter;
import com.belbeno.nexpose.nsc.http.dyntable.NodeVulnExporter;
import com.belbeno.nexpose.nsc.http.dyntable.OSSynopsisExporter;
import com.belbeno.nexpose.nsc.http.dyntable.PolicyResultExporter;
import com.belbeno.nexpose.nsc.http.dyntable.ServiceSynopsisExporter;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;
import com.belbeno.util.TimeUtils;
import com.belbeno.nexpose.nsc.vulnerability.VulnerabilitySolutionMatcherService;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.plugin.ServiceInfo;
import com.belbeno.nexpose.plugin.ServiceInfoManager;
import com.belbeno.nexpose.plugin.net.remotesockets.SocketInfoFactory;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.risk.RiskUtils;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.vuln.VulnerabilityServiceException;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.SolutionMatch;
import com.belbeno.nexpose.vuln.solution.SolutionMatchResult;
import com.belbeno.nexpose.vuln.solution.SolutionMatcher;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.rest.webmvc.ResourceNotFoundException;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.xml.sax.SAXException;

/**
 * Spring MVC controller behind the asset pages, the dyntable XML feeds, JSON paging and CSV
 * exports. Dependencies arrive through setters, and most reject null at wiring time. The service
 * info manager may stay null and is checked before each use. Paged handlers share the -1 sentinel
 * handled in buildPageCriteria.
 */
@PrivateAPI
public class AssetController extends BaseTableController
{
    /**
     * CSV header keys are built as prefix plus column name, and each key is resolved in the
     * request locale.
     */
    private static final String SCAN_HISTORY_CSV_PREFIX_ = "asset.scan.history.csv.";
    /**
     * Both the complete and incomplete scan asset exports use this prefix.
     */
    private static final String SCAN_ASSETS_COMPLETE_CSV_PREFIX_ = "scan.assets.tables.csv.";
    /**
     * Header prefix for the policy-scanned-assets CSV, so a column named status resolves the
     * message key "asset.policy.status" in the request locale.
     */
    private static final String POLICY_SCANNED_ASSETS_CSV_PREFIX_ = "asset.policy.";

    private ServiceInfoManager m_serviceInfoManager;
    private ServiceTypeService m_serviceTypeService;
    /**
     * Parses the JSON criteria of the filter handlers and marshals the metadata options. Its
     * setter, further down, accepts null. filterAssetsBySite builds its own assembler instead of
     * reading this field.
     */
    private SearchCriteriaAssembler m_searchCriteriaAssembler;
    private AdministrationService m_administrationService;
    /**
     * Supplies the user of the current request. Privilege checks, site privilege lookups and scan
     * access checks all start from this user's ID.
     */
    private IRequestUserProvider m_userProvider;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    /**
     * The main data source: assets, nodes, scan history, counts, synopses and policy assets all
     * come through it. Its setter rejects null.
     */
    private AssetService m_assetService;
    private PolicyService m_policyService;
    private DiscoveryAssetService m_discoveryAssetService;
    private DiscoveryConfigService m_discoveryConfigService;
    private IAssetGroupService m_assetGroupService;
    private SiteService m_siteService;
    /**
     * Jackson mapper for the JSON strings this controller places in request attributes or response
     * bodies, and for reading the asset ID list in getAssets.
     */
    private ObjectMapper m_objectMapper;
    private ISiloIDProvider m_siloIDProvider;
    private ExploitService m_exploitService;
    private ITagService m_tagService;
    private OperatingSystemService m_operatingSystemService;
    private ScanService m_scanService;
    private SiloSettingService m_siloSettingService;
    private FingerprintFeedbackService m_fingerprintFeedbackService;
    private ILocaleProvider m_localeProvider;
    private AssetSynopsisService m_assetSynopsisService;
    private IContentServiceRegistry m_contentServiceRegistry;
    private VulnerabilityService m_vulnerabilityService;
    /**
     * Produces the solution match results for each vulnerable finding in forwardAssetSummary. Both
     * solution passes there read the same results.
     */
    private VulnerabilitySolutionMatcherService<SolutionMatcher, SolutionMatchResult, SolutionMatch> m_vulnerabilitySolutionMatcherService;

    /**
     * Stores the service without a null check. forwardAssetSummary calls it on every asset page,
     * so wiring has to supply it.
     */
    public void setAssetSynopsisService(AssetSynopsisService assetSynopsisService)
    {
        this.m_assetSynopsisService = assetSynopsisService;
    }

    /**
     * Stores the provider without a null check. Its locale, not the request locale, labels the
     * metadata options, the search page crumbs and the management status chart.
     */
    public void setLocaleProvider(ILocaleProvider localeProvider)
    {
        m_localeProvider = localeProvider;
    }

    public void setServiceInfoManager(ServiceInfoManager serviceInfoManager)
    {
        m_serviceInfoManager = serviceInfoManager;
    }

    /**
     * Stores the service without a null check. Both service pages resolve a service type ID to its
     * name through it.
     */
    public void setServiceTypeService(ServiceTypeService serviceTypeService)
    {
        m_serviceTypeService = serviceTypeService;
    }

    /**
     * Stores the provider without a null check, even though many handlers read the current user
     * through it.
     */
    public void setRequestUserProvider(IRequestUserProvider userProvider)
    {
        m_userProvider = userProvider;
    }

    public void setTagService(ITagService tagService)
    {
        m_tagService = Objects.requireNonNull(tagService, "The tag service cannot be null");
    }

    public void setObjectMapper(ObjectMapper objectMapper)
    {
        m_objectMapper = Objects.requireNonNull(objectMapper, "The JSON mapper cannot be null.");
    }

    /**
     * Stores the service without a null check. getAssetRiskScores reads it on each call to decide
     * whether tag risk modifiers apply.
     */
    public void setAdministrationService(AdministrationService administrationService)
    {
        m_administrationService = administrationService;
    }

    public void setAssetService(AssetService assetService)
    {
        m_assetService = Objects.requireNonNull(assetService, "The asset service cannot be null.");
    }

    public void setPolicyService(PolicyService policyService)
    {
        m_policyService = Objects.requireNonNull(policyService, "The policy service cannot be null.");
    }

    public void setDiscoveryAssetService(DiscoveryAssetService discoveryAssetService)
    {
        m_discoveryAssetService = Objects.requireNonNull(discoveryAssetService, "The discovery asset service cannot be null.");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The siloID provider cannot be null");
    }

    public void setExploitService(ExploitService exploitService)
    {
        m_exploitService = Objects.requireNonNull(exploitService, "The exploit service cannot be null");
    }

    public void setAssetGroupService(IAssetGroupService assetGroupService)
    {
        m_assetGroupService = Objects.requireNonNull(assetGroupService, "The asset group service cannot be null.");
    }

    public void setSiteService(SiteService siteService)
    {
        m_siteService = Objects.requireNonNull(siteService, "The site service cannot be null.");
    }

    public void setOperatingSystemService(OperatingSystemService operatingSystemService)
    {
        m_operatingSystemService = Objects.requireNonNull(operatingSystemService, "The operating system service cannot be null.");
    }

    public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository)
    {
        m_userPrivilegeRepository = Objects.requireNonNull(userPrivilegeRepository, "The user privilege repository cannot be null.");
    }

    public void setScanService(ScanService scanService)
    {
        m_scanService = Objects.requireNonNull(scanService, "The scan service cannot be null.");
    }

    /**
     * Stores the service without a null check. The index page and the management status chart call
     * it only for users holding the global manage-sites privilege.
     */
    public void setDiscoveryConfigService(DiscoveryConfigService discoveryConfigService)
    {
        m_discoveryConfigService = discoveryConfigService;
    }

    public void setSiloSettingService(SiloSettingService service)
    {
        m_siloSettingService = Objects.requireNonNull(service, "The silo setting service cannot be null.");
    }

    public void setFingerprintFeedbackService(FingerprintFeedbackService service)
    {
        m_fingerprintFeedbackService = Objects.requireNonNull(service, "The fingerprint feedback service cannot be null.");
    }

    public void setContentServiceRegistry(IContentServiceRegistry contentServiceRegistry)
    {
        // Contracts.nonNullValue checks the argument against null and reports the given label,
        // then the result is cast back to the registry type.
        this.m_contentServiceRegistry = (IContentServiceRegistry) Contracts.nonNullValue(contentServiceRegistry, "content service registry");
    }

    @SuppressWarnings("unchecked")
    public void setVulnerabilitySolutionMatcherService(VulnerabilitySolutionMatcherService<SolutionMatcher, SolutionMatchResult, SolutionMatch> vulnerabilitySolutionMatcherService)
    {
        // The unchecked cast restores the full generic type after the null check, which is why the
        // method suppresses unchecked warnings.
        m_vulnerabilitySolutionMatcherService = (VulnerabilitySolutionMatcherService<SolutionMatcher, SolutionMatchResult, SolutionMatch>) Contracts.nonNullValue(vulnerabilitySolutionMatcherService, "vulnerability solution matcher service");
    }

    public void setVulnerabilityService(VulnerabilityService vulnerabilityService)
    {
        m_vulnerabilityService = (VulnerabilityService) Contracts.nonNullValue(vulnerabilityService, "vulnerability service");
    }

    @RequestMapping(value = "/asset/{assetID}", method = RequestMethod.POST)
    @ResponseBody
    public String scanAsset(@PathVariable("assetID") Long assetID,
                          @RequestParam("scan") String scan) throws ScanServiceException
    {
        final AssetID id = new AssetID(assetID);
        // Starts an ad hoc scan of this single asset and returns the new scan ID as text.
        return Long.toString(m_scanService.startNewScan(Arrays.asList(id), ScanType.SCAN_TYPE_ADHOC).getScanID().getID());
    }

    /**
     * Streams a node's vulnerability table as XML for a dyntable widget. tableID may be missing
     * and is passed to the exporter as null in that case.
     */
    @RequestMapping("/node/vulns/dyntable")
    public void nodeVulns(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID,
            @RequestParam("nodeID") Long nodeID) throws IOException, VulnerabilityServiceException
    {
        NodeVulnExporter exporter = new NodeVulnExporter();
        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        // The content type is set before export writes anything, because a servlet response that
        // has been committed ignores later header changes.
        response.setContentType("text/xml");

        // Any VulnerabilityServiceException from the exporter leaves the handler, which declares
        // it.
        exporter.export(writer, tableID, nodeID);

    }

    /**
     * Streams the files found on one node as dyntable XML, in the same shape as the other node
     * tables.
     */
    @RequestMapping("/node/file/dyntable")
    public void nodeFiles(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID,
            @RequestParam("nodeID") Long nodeID) throws IOException
    {
        NodeFilesExporter exporter = new NodeFilesExporter();
        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        // Set before the exporter writes, as in each node table handler.
        response.setContentType("text/xml");

        exporter.export(writer, tableID, nodeID);

    }

    /**
     * Streams the users and groups found on one node as dyntable XML.
     */
    @RequestMapping("/node/usergroups/dyntable")
    public void nodeUserGroups(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID,
            @RequestParam("nodeID") Long nodeID) throws IOException
    {
        NodeUserGroupsExporter exporter = new NodeUserGroupsExporter();
        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        // As in the sibling handlers, the type must precede the first write to the response
        // writer.
        response.setContentType("text/xml");

        exporter.export(writer, tableID, nodeID);

    }

    /**
     * Streams the services found on one node as dyntable XML.
     */
    @RequestMapping("/node/service/dyntable")
    public void nodeService(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID,
            @RequestParam("nodeID") Long nodeID) throws IOException
    {
        NodeServicesExporter exporter = new NodeServicesExporter();
        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        // Same ordering rule as the other node tables: headers before body.
        response.setContentType("text/xml");

        exporter.export(writer, tableID, nodeID);

    }

    /**
     * Streams the software found on one node as dyntable XML.
     */
    @RequestMapping("/node/sw/dyntable")
    public void nodeSw(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID,
            @RequestParam("nodeID") Long nodeID) throws IOException
    {
        NodeSoftwareExporter exporter = new NodeSoftwareExporter();
        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        // Content type first, then the exporter writes the body.
        response.setContentType("text/xml");

        exporter.export(writer, tableID, nodeID);

    }

    /**
     * Streams the databases found on one node as dyntable XML; the steps are the same as the
     * siblings, written on two lines.
     */
    @RequestMapping("/node/db/dyntable")
    public void nodeDatabases(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID,
            @RequestParam("nodeID") Long nodeID) throws IOException
    {
        response.setContentType("text/xml");
        // The writer wraps response.getWriter(), so the content type set just before is already in
        // place when the first byte goes out.
        new NodeDatabasesExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, nodeID);
    }

    /**
     * Lists assets as dyntable XML from query parameters alone, for GET and HEAD. The asset set is
     * chosen by the filter and id rules below, then AssetSynopsisExporter writes it in the request
     * locale.
     */
    @RequestMapping(value = "/asset/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getAssetsForDyntableGet(HttpServletRequest request, HttpServletResponse response, Locale locale, @RequestParam(value = "tableID", required = false) String tableID,
                                        @RequestParam(value = "filter", required = false) String filter, @RequestParam(value = "id", required = false) Integer id)
            throws IOException
    {
        response.setContentType("text/xml");
        // Every branch below either assigns this or throws, so the exporter never receives null.
        Collection<com.belbeno.nexpose.assets.Asset> assets = null;
        // Only "group" is accepted, and only with a positive id; any other filter fails with
        // IllegalArgumentException. No filter lists every asset. A filter without a positive id
        // yields an empty table.
        if (id != null && id > 0 && filter != null)
        {
            if ("group".equals(filter))
            {
                // For example, filter=group with id=7 lists the assets of asset group 7.
                assets = m_assetService.getAssets(new AssetGroupID(id));
            }
            else
            {
                LoggerConstants.DEFAULT_LOGGER.error("The filter {} is not supported", filter);
                throw new IllegalArgumentException("The filter " + filter + " is not supported");
            }
        }
        else if (filter == null)
        {
            assets = m_assetService.getAssets();
        }
        else
        {
            // An empty list still produces a table, so the widget renders with no rows.
            assets = new ArrayList<>();
        }
        // A throw from the unsupported-filter branch happens after the content type is set but
        // before any XML is written.
        new AssetSynopsisExporter(locale).export(new BufferedFormattedWriter(response.getWriter()), tableID, assets, false);
    }

    /**
     * POST variant of the asset dyntable. It shares the filter and id rules of the GET handler,
     * and adds XML search criteria carried in the body.
     */
    @RequestMapping(value = "/asset/dyntable", method = RequestMethod.POST)
    public void getAssetsForDyntablePost(HttpServletRequest request, HttpServletResponse response, Locale locale, @RequestParam(value = "tableID", required = false) String tableID,
                                         @RequestParam(value = "filter", required = false) String filter, @RequestParam(value = "id", required = false) Integer id,
                                         @RequestBody String searchCriteria) throws IOException, SAXException
    {
        response.setContentType("text/xml");
        Collection<com.belbeno.nexpose.assets.Asset> assets = null;
        // The body is parsed as XML search criteria and takes precedence over filter and id.
        // Integer.MAX_VALUE rows from index 0 returns every match in one page.
        if (searchCriteria != null)
        {
            SearchCriteriaFilterFactory factory = new SearchCriteriaFilterFactory();
            // The whole body is read as XML criteria. The handler declares SAXException and does
            // not catch it, so a parse failure leaves the handler.
            factory.parse(new StringReader(searchCriteria));
            AssetPageCriteria criteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SEARCH_FILTER, Integer.MAX_VALUE, 0);
            // getB takes the records of the count-and-records pair; the count is not needed
            // because a single page holds every match.
            assets = m_assetService.getAssets(factory.getSearchCriteria(), criteria).getB();
        }
        else if (id != null && id > 0 && filter != null)
        {
            if ("group".equals(filter))
            {
                assets = m_assetService.getAssets(new AssetGroupID(id));
            }
            else
            {
                LoggerConstants.DEFAULT_LOGGER.error("The filter {} is not supported", filter);
                throw new IllegalArgumentException("The filter " + filter + " is not supported");
            }
        }
        else if (filter == null)
        {
            assets = m_assetService.getAssets();
        }
        else
        {
            assets = new ArrayList<>();
        }
        new AssetSynopsisExporter(locale).export(new BufferedFormattedWriter(response.getWriter()), tableID, assets, false);
    }

    /**
     * Fills request attributes for the node JSP: the node, its first IP and MAC, site and scan
     * template names, a details map, host types, OS details, and tag and risk details when the
     * node's asset still resolves. Then forwards to the node view.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/node.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardNodeSummary(HttpServletRequest request, Locale locale, @RequestParam("nodeid") Long nodeID) throws AssetServiceException, JsonProcessingException
    {
        NodeID id = new NodeID(nodeID);
        // The node's fields are read directly, so the handler relies on getNode returning a node
        // for the ID.
        Node node = m_assetService.getNode(id);
        AssetID assetID = node.getAssetID();
        ScanID scanID = node.getScanID();

        request.setAttribute("node", node);
        Collection<?> addresses = node.getIPAddresses();
        // Only the first address is shown, or an empty string when there is none.
        request.setAttribute("nodeIP", addresses != null && !addresses.isEmpty() ? node.getIPAddresses().iterator().next() : "");
        Collection<?> macs = node.getMacAddresses();
        // Unlike the IP, a missing MAC falls back to the localized "Unknown" text rather than an
        // empty string.
        request.setAttribute("nodeMAC", macs != null && !macs.isEmpty() ? node.getMacAddresses().iterator().next() : m_messageSource.getMessage("Unknown", null, locale));
        // The site name comes from the node's own site, looked up by ID.
        request.setAttribute("siteName", m_siteService.getSite(node.getSiteID()).getName());
        // The scan attribute carries the template name of the scan that produced this node.
        request.setAttribute("scanName", m_scanService.getScanTemplateName(scanID));

        Map<String, Object> details = new HashMap<>();
        long scanEndTimestamp = node.getScanEndTimestamp();
        // The relative time is computed before the -1 check below, so it is built even for a node
        // without a scan end, and then left out.
        String timeAgo = TimeUtils.relativeTime(scanEndTimestamp, locale, m_messageSource);
        // -1 marks a node without a scan end, and the value is then null. Otherwise it reads as
        // the medium date and time in the request locale, followed by the relative time in
        // parentheses.
        details.put("lastScanTime", scanEndTimestamp != -1 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(scanEndTimestamp) + " (" + timeAgo + ")" : null);
        // Every node IP is listed here in string form, while nodeIP above shows only the first.
        details.put("addresses", node.getIPAddresses().stream().map(IAddress::toString).collect(Collectors.toList()));
        details.put("aliases", node.getNames());
        // Host types are exposed both as a request attribute and through the mobile check that
        // follows.
        List<HostType> types = m_assetService.getHostTypes(id);
        request.setAttribute("hostTypes", types);
        // A mobile node gets localized alternate text that the page can show in place of an
        // address.
        if (types.contains(HostType.MOBILE))
        {
            request.setAttribute("alternateAddress", m_messageSource.getMessage("asset.hostType.mobile.alttext", null, locale));
        }
        
        // have CPE and other OS values, but only the darwin, linux, etc., for image name
        OperatingSystemID osid = m_assetService.getOSID(id);
        // The OS is looked up by the ID the asset service reports for this node. A null result
        // leads to the "Unknown" type and a null image below.
        IdentifiableOperatingSystem os = m_operatingSystemService.getOperatingSystem(osid);

        details.put("osType", os != null ? os.getDescription() : m_messageSource.getMessage("Unknown", null, locale));
        // The family is lowercased with spaces and slashes turned into underscores, so "Mac OS X"
        // gives "mac_os_x". The value is null when the OS or its family is unknown.
        details.put("osImg", os != null && os.getFamily() != null ? os.getFamily().toLowerCase().replace(" ", "_").replace("/", "_") : null);
        // The same scan ID held in scanID above, stored as text for the view.
        details.put("lastScanID", node.getScanID().toString());
        // The CPE name of the node comes straight from the asset service and may be whatever that
        // service returns for an unknown CPE.
        details.put("cpeName", m_assetService.getCPE(id));

        request.setAttribute("nodeDetails", details);

        // Tag and risk details load only when the node's asset still resolves; otherwise the page
        // gets an empty assetID.
        if (assetID != null && m_assetService.getLegacyAsset(assetID) != null)
        {
            // getTagTableDetails also sets riskDetails and every tag attribute. It runs only here,
            // so a node whose asset is gone gets none of those attributes.
            getTagTableDetails(request, assetID);
            request.setAttribute("assetID", assetID.getID());
        }
        else
        {
            request.setAttribute("assetID", "");
        }
        return "/node";
    }

    /**
     * Builds the asset JSP model in stages: identity and addresses, unique IDs, OS, host names and
     * aliases, scan and assessment times, mobile or IP details, next scan, site and scan rights,
     * tags and risk, and two solution views grouped from the matcher's results. impactCount
     * defaults to 25.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetSummary(HttpServletRequest request, final Locale locale, @RequestParam("devid") Long devID,
                                      @RequestParam(value = "impactCount", required = false, defaultValue = "25") Integer impactCount)
            throws AssetServiceException, JsonProcessingException
    {
        Map<String, Object> assetDetails = new HashMap<>();
        // devid and assetID carry the same raw ID, so the view can read either name.
        request.setAttribute("devid", devID);
        request.setAttribute("assetID", devID);

        AssetID id = new AssetID(devID);

        // The asset's fields are read directly, so the handler relies on getAsset returning an
        // asset for the ID.
        Asset asset =  m_assetService.getAsset(id);

        IPAddress ip = asset.getIP();

        // A missing primary IP becomes an empty string, not null, for the view.
        request.setAttribute("assetIP", ip != null ? ip.toString() : "");
        // The model host type is mapped by constant name to the fingerprint enum and wrapped in a
        // one-element list, matching the list the node page provides.
        request.setAttribute("hostTypes", Arrays.asList(fromHostType(asset.getHostType())));
        // A known MAC is printed in colon notation; otherwise the localized "Unknown" text is
        // shown.
        request.setAttribute("macAddress", asset.getMAC() != null ? asset.getMAC().colonNotation() : m_messageSource.getMessage("Unknown", null, locale));
        request.setAttribute("assetCPE", m_assetService.getAssetCPE(id));

        // hasAgent is set later from site types only; the agent unique ID found in the loop below
        // does not change it.
        boolean hasAgent = false;
        String agentKey = null;
        // Labelled unique IDs for display, such as "Windows UUID: value", in the order the asset
        // reports them.
        List<String> uniqueIDStrings = new ArrayList<>();
        for (UniqueID uniqueID : asset.getUniqueIDs())
        {
            // This is an exact, case-sensitive match. An agent ID becomes agentKey instead of a
            // listed unique ID, and if several are present the last one wins. Other sources are
            // lowercased before the switch, so "WQL" and "wql" both show as Windows UUID.
            if (uniqueID.getSource().equals("Endpoint Agent"))
            {
                agentKey = uniqueID.getValue();
            }
            else
            {
                switch (uniqueID.getSource().toLowerCase())
                {
                case "system_profiler":
                    uniqueIDStrings.add("Mac OS X UUID: " + uniqueID.getValue());
                    break;

                case "wql":
                    uniqueIDStrings.add("Windows UUID: " + uniqueID.getValue());
                    break;

                case "dmidecode":
                    uniqueIDStrings.add("Unix UUID: " + uniqueID.getValue());
                    break;

                case "cisco 'show inventory' command":
                    uniqueIDStrings.add("Cisco UUID: " + uniqueID.getValue());
                    break;

                case "esx.conf":
                    uniqueIDStrings.add("ESX UUID: " + uniqueID.getValue());
                    break;

                case "activesync":
                    uniqueIDStrings.add("ActiveSync ID: " + uniqueID.getValue());
                    break;

                case "epo":
                    uniqueIDStrings.add("ePO Agent ID: " + uniqueID.getValue());
                    break;

                case "r7 agent":
                    uniqueIDStrings.add("R7 Agent ID: " + uniqueID.getValue());
                    break;

                default:
                    // Unrecognised sources keep their original spelling as the label.
                    uniqueIDStrings.add(uniqueID.getSource() + ": " + uniqueID.getValue());
                    break;
                }
            }
        }
        // The list is stored even when empty, so the view always finds the key.
        assetDetails.put("uniqueIDs", uniqueIDStrings);
        // agentKey is added only when found, so the view has to tolerate the key being absent.
        if (agentKey != null)
        {
            assetDetails.put("agentKey", agentKey);
        }

        // Socket details come from the asset's OS attributes named "socket.", each parsed from
        // JSON.
        request.setAttribute("socketInfoList", getSocketInfoForAssetID(id));
        // Tells the page whether cross-site correlation is turned on for the silo.
        request.setAttribute("assetCorrelation", m_siloSettingService.isCrossSiteCorrelationEnabled());

        OperatingSystem os = asset.getOperatingSystem();
        // A null OS shows the localized "Unknown" type and a null image.
        assetDetails.put("osType", getOSType(os, locale));
        assetDetails.put("osImg", getOSImage(os));

        // Collects every host name except the short display label, as described below.
        Set<String> aliases = new HashSet<>();
        Set<HostName> hostNames = asset.getHostNames();
        // The same choice rule as getBestHostName below: a TARGET name wins, otherwise the first
        // name iterated.
        HostName hostName = getBestHostName(hostNames);
        // The display name is the host name up to its first dot ("a.b.c" gives "a"). Without any
        // host name, the primary IP is used. Aliases skip only names equal to that short label,
        // ignoring case, so the full name "a.b.c" still appears as an alias.
        String hostIP = hostName != null ? hostName.getName().split("\\.", 2)[0] : (ip != null ? ip.toString() : "");
        for (HostName host : hostNames)
        {
            if (!host.getName().equalsIgnoreCase(hostIP))
            {
                aliases.add(host.getName());
            }
        }

        // Aliases come from a HashSet, so their order in the joined string is not fixed between
        // requests.
        assetDetails.put("aliases", Joiner.on(", ").join(aliases.toArray()));
        // The display name is the short host label, the primary IP, or an empty string, in that
        // order of preference.
        assetDetails.put("assetDisplayName", hostIP);


        // last scan date
        Node lastCompletedNode = m_assetService.getLastCompletedNode(id);
        // The scan end is tested for null here, whereas the node page tests its timestamp against
        // -1.
        if (lastCompletedNode != null && lastCompletedNode.getScanEnd() != null)
        {
            // Both the absolute and relative parts use the request locale; the result looks like
            // "Mar 4, 2021 10:15:00 AM (2 days ago)" in an English locale.
            String timeAgo = TimeUtils.relativeTime(lastCompletedNode.getScanEndTimestamp(), locale, m_messageSource);
                assetDetails.put("lastScannedTime", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(lastCompletedNode.getScanEndTimestamp()) +
                                                    " (" + timeAgo + ")");
        }
        else {
            assetDetails.put("lastScannedTime", m_messageSource.getMessage("Never", null, locale));
        }

        // last vuln assessment date

        AssetSynopsis assetSynopsis = m_assetSynopsisService.getAssetSynopsis(id);
        // An asset never assessed for vulnerabilities shows "Never".
        if(assetSynopsis.getAssessedForVulnerabilities() == null) {
            assetDetails.put("lastVulnAssessmentTime", m_messageSource.getMessage("Never", null, locale));
        } else {            
            // The Instant is converted to epoch milliseconds for both the relative time and the
            // DateFormat call.
            Instant assessedForVulnerabilities = assetSynopsis.getAssessedForVulnerabilities();
            String timeAgo = TimeUtils.relativeTime(assessedForVulnerabilities.toEpochMilli(), locale, m_messageSource);
            assetDetails.put("lastVulnAssessmentTime", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(assessedForVulnerabilities.toEpochMilli()) +
                                                " (" + timeAgo + ")");
        }

        // last scan ID
        if (lastCompletedNode != null && lastCompletedNode.getScanID() != null)
        {
            // Without a completed scan, lastScanID is simply absent from the map.
            assetDetails.put("lastScanID", lastCompletedNode.getScanID().toString());
        }

        // handle mobile asset type
        boolean isMobileType = ( asset.getHostType() == com.belbeno.model.asset.types.HostType.MOBILE ? true : false);
        request.setAttribute("isMobile", isMobileType);

        if(isMobileType) {
            // For mobile assets "addresses" holds the alt text string instead of a set of
            // addresses, so its type in the map depends on the branch taken.
            assetDetails.put("addresses", m_messageSource.getMessage("asset.hostType.mobile.alttext", null, locale));
            request.setAttribute("alternateAddress", m_messageSource.getMessage("asset.hostType.mobile.alttext", null, locale));

            // last sync time
            Date lastSyncTime = getLastSyncTime(asset.getAttributes());
            if (lastSyncTime != null) {
                // This formatter uses the default locale and style, not the request locale used
                // for the other dates on the page.
                assetDetails.put("lastSyncTime", DateFormat.getDateTimeInstance().format(lastSyncTime));
            }

            // owning user's email
            String ownerEmail = getOwnerEmail(asset.getAttributes());
            assetDetails.put("ownerEmail", ownerEmail);

            // display name for device
            String deviceName = getDeviceDisplayName(asset.getAttributes());
            assetDetails.put("mobileDisplayName", deviceName);
        }
        // ip addresses
        else if(ip == null && asset.getAlternateIPs().isEmpty()) {
            // Recomputed from the same set, so it gives the same name as hostName above.
            HostName hostNameCandidate = getBestHostName(hostNames);
            if(hostNameCandidate != null) {
                request.setAttribute("alternateAddress", hostNameCandidate.getName());
            }
        }
        else {// use multiple ip addresses
            // The LinkedHashSet drops an alternate equal to the primary and keeps the primary
            // first. A primary P with alternates P and Q lists P, Q.
            Set<String> addressList = new LinkedHashSet<>(); // keeps insertion order
            if(ip != null) {
                addressList.add(ip.toString());
            }
            for(IPAddress ip2 : asset.getAlternateIPs())
            {
                addressList.add(ip2.toString());
            }

            // Stored as the set itself, so the view receives a collection of strings.
            assetDetails.put("addresses", addressList);
        }

        // next scan
        if (lastCompletedNode != null && lastCompletedNode.getScanEnd() != null)
        {
            // The next run comes from the scan config of the last completed scan, and is null when
            // nothing is scheduled.
            ScanConfig scanConfig = m_scanService.getScanConfig(lastCompletedNode.getScanID());
            // A scan without a stored config leaves nextScan out of the map.
            if (scanConfig != null)
            {
                assetDetails.put("nextScan", scanConfig.nextRunTime() != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(scanConfig.nextRunTime().getTime()) : null );
            }
        }

        // Every site that holds the asset; the branches below depend only on how many there are.
        List<Site> sites = m_siteService.getAllAssetSites(id);
        // Stays true when the asset has no sites, because neither branch below runs.
        boolean canScanAsset = true;
        boolean agentAssetOnly = false;
        // Empty unless the asset sits in several sites and at least one viewable site is not an
        // agent site.
        String primarySiteName = "";


        // With one site, its name always shows, but siteID is -1 when the user cannot view it; an
        // agent site blocks scanning and marks the asset agent-only. With several sites, only
        // viewable ones count, the site shows as global with ID -1, and the first viewable
        // non-agent site becomes primarySiteName. With no sites, the defaults stay: canScanAsset
        // remains true and siteName is not set.
        if(sites.size() == 1)
        {
            Site site = sites.get(0);
            SiteID siteID = site.getID();

            // The map is asked for this single site only; a missing entry counts as not viewable.
            Map<SiteID, SitePrivileges> sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(m_userProvider.getUser().getID(), Arrays.asList(siteID));
            request.setAttribute("siteName", site.getName());
            boolean canViewSite = sitePrivileges.get(siteID) != null && sitePrivileges.get(siteID).canViewSite();
            // -1 hides the site link without hiding the site name, which is always set above.
            request.setAttribute("siteID", canViewSite ? siteID.getID() : -1);

            //If the asset cannot be viewed in the site or is an agent site, canScanAsset set to false
            canScanAsset = canViewSite && !Site.SiteType.AGENT.equals(site.getSiteType());
            // An agent site marks the asset as agent-only whatever the user's view rights.
            agentAssetOnly = Site.SiteType.AGENT.equals(site.getSiteType()) ? true : false;
            // With a single site, having an agent and being agent-only are the same condition.
            hasAgent = agentAssetOnly;
        }
        else if (sites.size() > 1)
        {
            // The viewable sites come from a second service call, not from filtering the sites
            // list fetched above.
            List<Site> sitesViewableByUser = m_siteService.getAllViewableAssetSites(id);
            List<Site> nonAgentSitesViewableByUser = sitesViewableByUser.stream().filter(s -> !Site.SiteType.AGENT.equals(s.getSiteType())).collect(Collectors.toList());
            // A size difference means at least one viewable site is an agent site.
            if(sitesViewableByUser.size() != nonAgentSitesViewableByUser.size())
            {
                hasAgent = true;
            }
            if (nonAgentSitesViewableByUser.isEmpty())
            {
                canScanAsset = false;
            }
            else if (nonAgentSitesViewableByUser.size() >= 1)
            {
                // The first non-agent viewable site in the order the service returned them.
                primarySiteName = nonAgentSitesViewableByUser.get(0).getName();
            }
            // Several sites always show as the global label, whatever the user may view.
            request.setAttribute("siteName", m_messageSource.getMessage("site.global", null, locale));
            request.setAttribute("siteID", -1);
        }
        // These four flags go out for every asset, including one with no sites, where they keep
        // their initial values.
        request.setAttribute("canScanAsset", canScanAsset);
        request.setAttribute("primarySiteName", primarySiteName);
        request.setAttribute("agentAssetOnly", agentAssetOnly);
        request.setAttribute("hasAgent", hasAgent);

        // passing the assetDetails object itself
        request.setAttribute("assetDetails", assetDetails);

        // Runs on every asset page, unlike the node page, which skips it when the asset is gone.
        getTagTableDetails(request, id);

        // Supplies the potential and best solutions used by the two passes below.
        IVulnerabilitySolutionManager vulnerabilitySolutionManager = m_contentServiceRegistry.getVulnerabilitySolutionManager();

        // The assessment is passed to the matcher for each finding, alongside the asset.
        final VulnerabilityAssessment vulnerabilityAssessment = m_assetService.getVulnerabilityAssessment(id);
        // Only findings whose status is VULNERABLE are matched; other statuses contribute nothing
        // to either solution view.
        Set<VulnerabilityFinding> vulnerableFindings = vulnerabilityAssessment.getFindings().stream()
                .filter(vulnerabilityFinding -> vulnerabilityFinding.getStatus() == AssessmentStatus.VULNERABLE)
                .collect(Collectors.toSet());

        // LinkedListMultimap keeps match results in insertion order per finding. The findings come
        // from a HashSet, so the order of findings themselves is not fixed.
        Multimap<VulnerabilityFinding, SolutionMatchResult> solutionsByFinding = LinkedListMultimap.create();
        // One matcher call per vulnerable finding. The cast through Object requires each finding
        // ID to be a VulnerabilityNaturalID at runtime.
        vulnerableFindings.stream()
                .forEach(finding -> solutionsByFinding.putAll(finding, m_vulnerabilitySolutionMatcherService.matchSolutions(asset, vulnerabilityAssessment, (VulnerabilityNaturalID) (Object) finding.getID())));

        // Composite DTOs are keyed by their own equality, so equal composites from different
        // findings merge into one entry. Single solutions are keyed by solution ID in the second
        // map.
        Map<CompositeSolutionDTO, CompositeSolutionDTO> groupedSolutionsByCompositeSolutionDTO = new HashMap<>();
        Map<Object, ApplicableSolutionDTO> groupedSolutionsBySolutionID = new HashMap<>();

        // The first pass builds "applicableSolutions" from every potential solution of each match.
        // A match result with more than one distinct solution becomes one composite entry, merged
        // with any equal composite from another finding. A single solution is merged by solution
        // ID. A result with no solution adds nothing.
        solutionsByFinding.asMap().entrySet().stream()
                .forEach(entry -> {
                    VulnerabilityFinding finding = entry.getKey();

                    for (SolutionMatchResult matchResult : entry.getValue()) {
                        Set<SolutionMatch> matches = matchResult.getMatches();
                        // Each match may widen to several potential solutions, and the set drops
                        // repeats. If matches A and B both yield only solution S, the set has size
                        // 1 and S becomes a single-solution entry.
                        Set<VulnerabilitySolution> solutions = matches.stream()
                                .flatMap(match -> vulnerabilitySolutionManager.getPotentialSolutions(match.getSolution()).stream())
                                .collect(Collectors.toSet());

                        if (solutions.size() > 1) { // composite solution
                            // The composite keeps the match confidence as well as the solutions,
                            // matches and finding it came from.
                            CompositeSolutionDTO compositeSolutionDTO = new CompositeSolutionDTO(m_contentServiceRegistry, m_vulnerabilityService, solutions, matches, finding, matchResult.getConfidence());
                            if (groupedSolutionsByCompositeSolutionDTO.containsKey(compositeSolutionDTO)) {
                                // Merging adds this finding and its matches to the existing entry,
                                // and the newly built composite is discarded.
                                groupedSolutionsByCompositeSolutionDTO.get(compositeSolutionDTO).addFinding(finding).addMatches(matches);
                            } else {
                                groupedSolutionsByCompositeSolutionDTO.put(compositeSolutionDTO, compositeSolutionDTO);
                            }
                        } else if (!solutions.isEmpty()) {
                            // The set has exactly one element here, so iterator().next() always
                            // returns it.
                            VulnerabilitySolution solution = solutions.iterator().next();
                            if (groupedSolutionsBySolutionID.containsKey(solution.getID())) {
                                // addFinding returns the DTO, so the matches are added to that
                                // same merged entry.
                                groupedSolutionsBySolutionID.get(solution.getID()).addFinding(finding).addMatches(matches);
                            } else {
                                // entry.getKey() is the same finding held in finding.
                                groupedSolutionsBySolutionID.put(solution.getID(), new ApplicableSolutionDTO(solution, m_contentServiceRegistry, m_vulnerabilityService, matches, entry.getKey()));
                            }
                        }
                    }
                });

        // Composite and single entries share one list, sorted by summary text.
        request.setAttribute("applicableSolutions", Collections.listOfAll(groupedSolutionsByCompositeSolutionDTO.values(), groupedSolutionsBySolutionID.values()).stream()
                .sorted(Comparator.comparing(ISolutionDTO::getSummary))
                .collect(Collectors.toList()));

        // Both maps are reused for the second pass. They must be emptied here, or "bestSolutions"
        // would include first-pass entries.
        groupedSolutionsByCompositeSolutionDTO.clear();
        groupedSolutionsBySolutionID.clear();

        // Per-finding solution views for the second pass, keyed by finding ID.
        Map<Object, VulnerabilityFindingSolutionsDTO> findingSolutions = new HashMap<>();

        // The second pass keeps only the best solution per match, for "bestSolutions" and the
        // per-finding view. Here an EXACT match result with several solutions lists each solution
        // on its own rather than as a composite.
        solutionsByFinding.asMap().entrySet().stream()
                .forEach(entry -> {
                    VulnerabilityFinding finding = entry.getKey();
                    // The definition is looked up once per finding, before its match results are
                    // walked, and is used only when a finding's first DTO is created.
                    IdentifiableVulnerabilityDefinition vulnerability = m_vulnerabilityService.getVulnerability((VulnerabilityNaturalID) (Object) finding.getID());

                    for (SolutionMatchResult matchResult : entry.getValue()) {
                        Set<SolutionMatch> matches = matchResult.getMatches();
                        // getBestSolution reduces each match to one solution, and the set still
                        // merges matches that share it. Matches whose best solutions are S and S
                        // give size 1 and a single entry; S and T give size 2.
                        Set<VulnerabilitySolution> solutions = matches.stream()
                                .map(match -> vulnerabilitySolutionManager.getBestSolution(match.getSolution()))
                                .collect(Collectors.toSet());

                        if (solutions.size() > 1) { // composite solution
                            // The split follows the confidence reported by the match result; only
                            // EXACT takes the per-solution path.
                            switch (matchResult.getConfidence()) {
                                case EXACT:
                                    for (VulnerabilitySolution solution : solutions) {
                                        if (groupedSolutionsBySolutionID.containsKey(solution.getID())) {
                                            groupedSolutionsBySolutionID.get(solution.getID()).addFinding(finding).addMatches(matches);
                                        } else {
                                            groupedSolutionsBySolutionID.put(solution.getID(), new ApplicableSolutionDTO(solution, m_contentServiceRegistry, m_vulnerabilityService, matches, entry.getKey()));
                                        }
                                    }
                                    // Each solution of an EXACT result merges by ID, so it can
                                    // share an entry with single solutions from other findings.
                                    break;

                                default:
                                    // Non-EXACT results with several best solutions become one
                                    // composite, merged by equality as in the first pass.
                                    CompositeSolutionDTO compositeSolutionDTO = new CompositeSolutionDTO(m_contentServiceRegistry, m_vulnerabilityService, solutions, matches, finding, matchResult.getConfidence());
                                    if (groupedSolutionsByCompositeSolutionDTO.containsKey(compositeSolutionDTO)) {
                                        groupedSolutionsByCompositeSolutionDTO.get(compositeSolutionDTO).addFinding(finding).addMatches(matches);
                                    } else {
                                        groupedSolutionsByCompositeSolutionDTO.put(compositeSolutionDTO, compositeSolutionDTO);
                                    }
                            }
                        } else if (!solutions.isEmpty()) {
                            VulnerabilitySolution solution = solutions.iterator().next();
                            if (groupedSolutionsBySolutionID.containsKey(solution.getID())) {
                                groupedSolutionsBySolutionID.get(solution.getID()).addFinding(finding).addMatches(matches);
                            } else {
                                groupedSolutionsBySolutionID.put(solution.getID(), new ApplicableSolutionDTO(solution, m_contentServiceRegistry, m_vulnerabilityService, matches, entry.getKey()));
                            }
                        }

                        // Entries are keyed by finding ID, so several match results for one
                        // finding add to one DTO, each under its own confidence.
                        if (findingSolutions.containsKey(finding.getID())) {
                            // Later results for the same finding wrap their solutions as
                            // SolutionDTOs and add them under that result's confidence.
                            findingSolutions.get(finding.getID()).addSolutions(matchResult.getConfidence(),
                                    solutions.stream()
                                            .map(solution -> new SolutionDTO(solution, m_contentServiceRegistry))
                                            .collect(Collectors.toSet()));
                        } else {
                            // The first match result for a finding seeds its DTO with the finding,
                            // its vulnerability definition, the result's confidence and the raw
                            // solutions.
                            findingSolutions.put(finding.getID(),
                                    new VulnerabilityFindingSolutionsDTO(m_contentServiceRegistry,
                                            finding,
                                            vulnerability,
                                            matchResult.getConfidence(),
                                            solutions));
                        }
                    }
                });

        // Sorted by summary text like applicableSolutions, so the two lists share an order rule.
        request.setAttribute("bestSolutions", Collections.listOfAll(groupedSolutionsByCompositeSolutionDTO.values(), groupedSolutionsBySolutionID.values()).stream()
                .sorted(Comparator.comparing(ISolutionDTO::getSummary))
                .collect(Collectors.toList()));
        // One entry per finding, ordered by the title of the finding DTO.
        request.setAttribute("vulnerabilityFindingSolutions",
                findingSolutions.values().stream()
                        .sorted(Comparator.comparing(VulnerabilityFindingDTO::getTitle))
                        .collect(Collectors.toList()));
        
        // A negative impactCount means no limit; when the parameter is absent the default is 25.
        request.setAttribute("impactCount", impactCount != null && impactCount >= 0 ? impactCount : Integer.MAX_VALUE); 

        // Resolves to the asset view with every attribute above in place.
        return "/asset";
    }

    /**
     * For each field the last matching attribute wins, and either may stay null. Returns null when
     * the catalog finds no device.
     */
    private String getDeviceDisplayName(Set<Attribute> attributes) {

        // Both start null, so a device with neither attribute is looked up with null user agent
        // and model.
        String userAgent = null;
        String deviceModel = null;

        for(Attribute attr : attributes)
        {
            if(attr.getName().equals(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_USER_AGENT_ATTR.toString()))
            {
                userAgent = attr.getValue();
            }

            if(attr.getName().equals(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_MODEL_ATTR.toString()))
            {
                deviceModel = attr.getValue();
            }
        }

        // Only the user agent and model are given to the catalog; the other two arguments are
        // null.
        Device devCandidate = MobileDeviceUtil.getCatalog().getMostSpecificDeviceFromExchangeData(userAgent, null, deviceModel, null);

        if(devCandidate != null) {
            return devCandidate.getDisplayName();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the value of the first owner-email attribute in set iteration order, or null when
     * there is none.
     */
    private String getOwnerEmail(Set<Attribute> attributes) {

        for(Attribute attr : attributes)
        {
            if(attr.getName().equals(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_OWNER_EMAIL.toString()))
            {
                return attr.getValue();
            }
        }

        return null;
    }

    /**
     * Returns the first last-sync attribute in set iteration order as a Date, or null when there
     * is none.
     */
    private Date getLastSyncTime(Set<Attribute> attributes) {

        for(Attribute attr : attributes)
        {
            if(attr.getName().equals(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_LAST_SYNC_TIME.toString()))
            {
                // The value is epoch milliseconds; a non-numeric value throws
                // NumberFormatException.
                long lastSyncMillis = Long.parseLong(attr.getValue());
                // For example, a value of 0 gives the Date of the epoch start, 1 January 1970 UTC.
                return new Date(lastSyncMillis);
            }
        }

        return null;
    }

    /**
     * Returns the criticality tag in effect for one asset, worked out the same way as the asset
     * page: from all criticality tags and the CRITICALITY tags assigned to the asset.
     */
    @RequestMapping(value = "/asset/{assetID}/selected-criticality-tag", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Tag getSelectedCriticalityTag(@PathVariable("assetID") Long assetID)
    {
        List<IdentifiableTag> allCriticalityTags = m_tagService.getCriticalityTags();
        // Restricts the lookup to this one asset and to tags of type CRITICALITY; getContent takes
        // the records from the returned page.
        List<IdentifiableTag> assignedTags = m_tagService.getTagsWithAssets(Arrays.asList(new AssetID(assetID)), Arrays.asList("CRITICALITY"), null).getContent();
        Map<String, Object> tags = getAssetCriticalityTags(allCriticalityTags, assignedTags);
        // Returns null when the asset has no criticality tags, because the map then lacks this
        // key.
        return (Tag) tags.get("effective_criticality");
    }

    /**
     * Serves the all-assets table as a JSON page of asset DTOs, optionally narrowed by full-text
     * search terms in allWords or phrase.
     */
    @RequestMapping(value = "/asset", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Page<AssetDTO> fetchAllAssets(HttpServletRequest request, @RequestParam("dir") String sortOrder, @RequestParam("results") int rowsPerPage, @RequestParam("startIndex") final int startIndex,
            @RequestParam("sort") final String sortColumn, @RequestParam(value = "allWords", required = false) String allWords, @RequestParam(value = "phrase", required = false) String phrase)
                    throws AssetServiceException
    {
        // A fresh preferences object per request, because buildPageCriteria fills it in.
        UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ALL_ASSETS, sortOrder, rowsPerPage, startIndex, sortColumn, AssetColumnSort.ALL_ASSETS.getTableName(),
                userPreferences);

        // Null when no search terms are given, which leaves the listing unfiltered.
        FTSearchCriteria searchCriteria = SearchUtils.parseSearch(allWords, phrase);
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets;

        if (searchCriteria == null)
        {
            // The cast picks the SearchCriteria overload, since a bare null would fit both the
            // SearchCriteria and FTSearchCriteria overloads of getAssets.
            assets = m_assetService.getAssets((SearchCriteria) null, assetPageCriteria);
        }
        else
        {
            assets = m_assetService.getAssets(searchCriteria, assetPageCriteria);
        }
        // The pair overload takes the total from the service count, so paging shows the full
        // result size rather than the page size.
        return convertAssetToDTOs(assetPageCriteria, assets);
    }

    /**
     * Exports all assets as CSV, optionally filtered by full-text terms, with scan dates shown in
     * the time zone given by the client's time-zone-offset cookie.
     */
    @RequestMapping(value = "/asset/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSV(HttpServletResponse response, Locale locale, @RequestParam("table-id") String tableID, @RequestParam(value = "allWords", required = false) String allWords,
                       @RequestParam(value = "phrase", required = false) String phrase, @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        // -1 rows from -1 mark unpaged criteria; writeCSV also forces load-all before querying.
        AssetPageCriteria oCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ALL_ASSETS, -1, -1);
        // A non-numeric time-zone-offset cookie throws NumberFormatException here. This handler
        // has no catch, unlike the per-OS, group, software, service and site exports.
        int offset = Integer.parseInt(timeZoneOffset);
        FTSearchCriteria searchCriteria = SearchUtils.parseSearch(allWords, phrase);
        // The full-text criteria go in the full-text slot and null in the structured slot, so
        // writeCSV queries by full text whenever terms were given.
        writeCSV(response, tableID, AssetPageCriteria.PageType.ALL_ASSETS, oCriteria, null, searchCriteria, com.belbeno.util.TimeUtils.getTimeZone(offset), locale);
    }

    /**
     * Returns the filter builder's metadata as a JSON string: every criterion with its operators
     * and the values offered for site, host type, criticality and exploit exposure.
     */
    @RequestMapping(value = "/asset/metaDataOptions", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public String getMetaDataOptions(HttpServletRequest request, HttpServletResponse response)
    {
        String fromJSON = null;
        try
        {
            // Applied first, so the cache headers are set even when a later step fails.
            cleanCache(response);
            Collection<Site> sites = m_siteService.getSites();
            Map<String, Collection<?>> availableValues = new HashMap<>();
            // Keys are the enum names of the built-in metadata, so the assembler can pair each
            // criterion with its offered values.
            availableValues.put(BuiltInMetaData.SITE_NAME.name(), sites);
            // populate the values for Host Type based on the enum host types
            Collection<Pair<String, String>> hostTypes = new ArrayList<Pair<String, String>>();
            // One pair per HostType constant, holding its ID and its label in the provider's
            // locale.
            for (HostType type : HostType.values())
            {
                // The raw Pair constructor fills a Pair<String, String> collection without a type
                // check.
                hostTypes.add(new Pair(type.getId(), m_messageSource.getMessage(type.getResourceKey(), null, m_localeProvider.getLocale())));
            }
            availableValues.put(BuiltInMetaData.HOST_TYPE.name(), hostTypes);
            List<IdentifiableTag> criticalityTags = m_tagService.getCriticalityTags();
            availableValues.put(BuiltInMetaData.TAG_CRITICALITY.name(), criticalityTags);
            Collection<String> exposures = m_exploitService.getExploitSources();
            availableValues.put(BuiltInMetaData.VULNERABILITY_EXPOSURES.name(), exposures);

            SiloID siloID = m_siloIDProvider.getID();
            // The silo's feature set is passed to MetaDataFactory together with the VIRTUALIZATION
            // option when choosing the metadata values.
            IFeatureSet featureSet = SiloFeatureSet.getSiloFeatureSet(siloID);

            Object json = m_searchCriteriaAssembler.marshalCriteriaInfo(MetaDataFactory.metadataValues(featureSet, LicensedOption.VIRTUALIZATION), CriterionOperator.values(),
                    SearchCriteria.VALID_OPERATORS, availableValues, m_localeProvider.getLocale());

            // json-lib turns the assembler's result into a JSON string, which becomes the response
            // body.
            fromJSON = JSONObject.fromObject(json).toString();
        }

        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving metadata criteria information", e);
            // Any failure returns the localized error text as an ordinary response body.
            return m_messageSource.getMessage("populatingTablePrevented.error", null, m_localeProvider.getLocale());
        }

        return fromJSON;
    }

    /**
     * Builds the asset search and group editor page. mode and page choose the flags and
     * breadcrumb; groupid and copyid decide between editing a group, copying one, or starting a
     * new group; dynamic and mode choose the link used to load or create it.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset-search.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String getAssetSearch(HttpServletRequest request, @RequestParam(value = "mode", required = false) String mode, @RequestParam(value = "page", required = false) String page,
            @RequestParam(value = "groupid", required = false) Integer groupId, @RequestParam(value = "copyid", required = false) Integer copyID,
            @RequestParam(value = "dynamic", required = false, defaultValue = "true") Boolean dynamic) throws JsonProcessingException
    {
        // String comparisons on constants, so a missing mode or page simply gives false.
        boolean isEdit = "edit".equals(mode);
        boolean isAdministration = "Administration".equals(page);
        boolean isView = "view".equals(mode);
        request.setAttribute("isEdit", isEdit);
        request.setAttribute("isAdministration", isAdministration);
        request.setAttribute("isView", isView);
        // Both IDs may be null; they are stored as given.
        request.setAttribute("groupID", groupId);
        request.setAttribute("copyID", copyID);

        if (page != null)
        {
            // The page value is escaped to XML entities before it reaches the view.
            request.setAttribute("page", XmlTreeWalker.convertToXmlEntities(page));
        }

        String crumb;
        if (isEdit || isAdministration)
        {
            // Edit and administration share one crumb, checked before view mode, so a request with
            // mode=edit and page=view still gets "Configuration".
            crumb = m_messageSource.getMessage("Configuration", null, m_localeProvider.getLocale());
        }
        else if (isView)
        {
            crumb = m_messageSource.getMessage("Search.Filter", null, m_localeProvider.getLocale());
        }
        else
        {
            crumb = m_messageSource.getMessage("asset.search.filter.search.title", null, m_localeProvider.getLocale());
        }

        request.setAttribute("crumb", crumb);
        boolean isNewGroup = false;
        IdentifiableAssetGroup assetGroup = null;
        if (groupId != null)
        {
            // A missing group is handled below as a new group rather than as an error.
            assetGroup = m_assetGroupService.getAssetGroup(new AssetGroupID(groupId), false);
            if (assetGroup != null)
            {
                // A copy always shows "New Group" and is flagged new. The source group's tags
                // still load, because isNewGroup stays false for an existing group.
                request.setAttribute("groupName", (copyID != null ? "New Group" : assetGroup.getGroupName()));
            }
            else
            {
                request.setAttribute("groupName", "New Group");
                isNewGroup = true;
            }
        }
        else
        {
            isNewGroup = true;
            request.setAttribute("groupName", "New Group");
        }

        // A copy is always new, whatever the group lookup found.
        request.setAttribute("newGroup", (copyID != null ? true : isNewGroup));

        // An immutable empty list, which stays in place for new groups and serializes to an empty
        // JSON array.
        List<IdentifiableTag> assetTags = java.util.Collections.emptyList();
        if (!isNewGroup)
        {
            request.setAttribute("assetGroupID", groupId);
            // assetGroup is non-null here, since isNewGroup stays false only when the lookup found
            // a group.
            assetTags = m_tagService.getTagsForAssetGroup(assetGroup.getID(), null).getContent();
            request.setAttribute("allTags", m_objectMapper.writeValueAsString(assetTags));
            request.setAttribute("generalTags", getTagsByType(assetTags, Arrays.asList("CUSTOM")));
            request.setAttribute("locationTags", getTagsByType(assetTags, Arrays.asList("LOCATION")));
            request.setAttribute("ownershipTags", getTagsByType(assetTags, Arrays.asList("OWNER")));
            List<IdentifiableTag> tags = getTagsByType(assetTags, Arrays.asList("CRITICALITY"));
            // The first criticality tag in the order the service returned is treated as the
            // selected one.
            Tag criticalityTag = tags.isEmpty() ? null : tags.get(0);
            request.setAttribute("selectedCriticalityTag", criticalityTag);
        }

        // Overwrites the value set above with the same list; a new group gets an empty JSON array.
        request.setAttribute("allTags", m_objectMapper.writeValueAsString(assetTags));
        // Every criticality tag is offered, without the dynamic-tag limits the asset page applies.
        request.setAttribute("criticalityTagsOptions", m_tagService.getCriticalityTags());
        request.setAttribute("tagTypes", Tag.VALID_TYPES);
        // Ends in an open entityid= parameter, while the static-group creation link takes none.
        String urlSubscript = "/data/assetGroup/loadAssetGroup?entityid=";
        // Only creating a non-dynamic group switches the link to static group creation.
        if ("create".equals(mode) && !dynamic)
        {
            urlSubscript = "/data/assetGroup/createStaticGroup";
        }

        request.setAttribute("loadEntityLink", urlSubscript);

        return "asset/asset-search";
    }

    /**
     * Passes both required parameters to the software view unchanged; nothing is looked up.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/sw/sw.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String getAssetsBySw(HttpServletRequest request, @RequestParam(value = "swName", required = true) String swName, @RequestParam(value = "swID", required = true) Long swID)
    {
        request.setAttribute("swID", swID);
        request.setAttribute("swName", swName);

        return "asset/software/sw";
    }

    /**
     * Prepares the per-OS asset page, accepting either one OS ID or a comma list in products. The
     * single-ID branch also accepts -1 as an unknown OS.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/os/os.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String getAssetsByOS(HttpServletRequest request, @RequestParam(value = "osID", required = false) final Long osID, @RequestParam(value = "products", required = false) final String products)
    {
        // make sure we have an OS ID or a list of them
        if (osID == null && Strings.isNullOrEmpty(products))
        {
            throw new IllegalArgumentException("No OS ID has been provided.");
        }

        String osName;
        if (osID == null)
        {
            // Collects the parsed IDs in input order, including repeats.
            List<OperatingSystemID> osIDs = new ArrayList<>();
            // Accepts a bracketed or plain comma list, so "[12, 15]" gives IDs 12 and 15. A blank
            // or non-numeric entry throws NumberFormatException.
            String productsNoBrackets = products.replace("[", "").replace("]", "");
            for (String id : Splitter.on(',').trimResults().split(productsNoBrackets))
            {
                osIDs.add(new OperatingSystemID(Long.valueOf(id)));
            }

            // A list with no known OS fails below, before the page is built.
            final Set<IdentifiableOperatingSystem> operatingSystems = m_operatingSystemService.getOperatingSystems(osIDs);

            if (operatingSystems.isEmpty())
            {
                // The message lists every requested ID, for example "[12,15]".
                throw new IllegalArgumentException("The OS IDs [" + Joiner.on(',').join(osIDs) + "] do not associate with any known OSes.");
            }

            // go through and find the 1st non-empty product name; if that fails, set to a general string
            osName = null;
            // The name comes from the first operating system, in set iteration order, that has a
            // non-empty product.
            for (OperatingSystem os : operatingSystems)
            {
                if (!Strings.isNullOrEmpty(os.getProduct()) && Strings.isNullOrEmpty(osName))
                {
                    osName = os.getProduct();
                }
            }

            if (Strings.isNullOrEmpty(osName))
            {
                osName = "Unknown Product";
            }

            request.setAttribute("osName", osName);
            request.setAttribute("osIDs", osIDs);
        }
        else
        {
            // Collections here is the imported helper, not java.util.Collections; its listOf
            // builds the one-element ID list.
            final Set<IdentifiableOperatingSystem> operatingSystems = m_operatingSystemService.getOperatingSystems(Collections.listOf(new OperatingSystemID(osID)));

            // -1 is accepted without a matching OS and is shown as "Unknown OS".
            if (operatingSystems.isEmpty() && osID != -1)
            {
                // Any other ID with no OS fails before the view is reached.
                throw new IllegalArgumentException("The OS ID [" + osID + "] does not associate with any known OSes.");
            }

            // only the first os associated with the os id is used
            if (osID == -1)
            {
                osName = "Unknown OS";
            }
            else
            {
                // Uses the description, whereas the list branch uses the product name.
                osName = operatingSystems.iterator().next().getDescription();
            }

            // Also catches a found OS whose description is empty.
            if (Strings.isNullOrEmpty(osName))
            {
                osName = "Unknown OS";
            }

            request.setAttribute("osName", osName);
            // osIDs holds a single Long here and a List in the other branch.
            request.setAttribute("osIDs", osID);
        }

        return "asset/os/os";
    }

    /**
     * Serves the per-OS asset table as a JSON page. strOsIDs is a plain comma list, and the IDs
     * are checked for a product name before the paged query runs.
     */
    @RequestMapping(value = "/asset/os", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> fetchAssetsbyOS(@RequestParam("dir") String sortOrder, @RequestParam("results") int rowsPerPage, @RequestParam("startIndex") final int startIndex,
            @RequestParam("sort") final String sortColumn, @RequestParam("osIDs") String strOsIDs) throws AssetServiceException
    {
        List<Long> osIDs = new ArrayList<>();
        // Each entry must be a plain number; brackets are not stripped here.
        for (String id : Splitter.on(',').trimResults().split(strOsIDs))
        {
            // A blank or bracketed entry throws NumberFormatException, so "[1]" fails here
            // although the page handler accepts it.
            osIDs.add(Long.valueOf(id));
        }

        // Used only as a check; the product names are not sent to the client.
        Collection<String> products = m_assetService.getOSProduct(osIDs);
        if (products.isEmpty())
        {
            // if the array has something like [-1] in it, we won't have a product name but we should keep going...
            if (!osIDs.contains(-1L))
            {
                throw new IllegalArgumentException("The os IDs " + StringUtils.arrayToCommaDelimitedString(osIDs.toArray()) + " have no product name.");
            }
        }

        UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_OS, sortOrder, rowsPerPage, startIndex, sortColumn, AssetColumnSort.OS_ASSETS.getTableName(),
                userPreferences);
        // The parsed IDs travel in the criteria under the key osIDs for the service query.
        assetPageCriteria.addKeyPair("osIDs", osIDs);
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets((SearchCriteria) null, assetPageCriteria);
        return convertAssetToDTOs(assetPageCriteria, assets);
    }

    /**
     * Exports the assets of the listed OS IDs as CSV with site and CPE columns. Parsing, checking
     * and writing all sit inside the try.
     */
    @RequestMapping(value = "/asset/os/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSVbyOS(HttpServletResponse response, Locale locale, @RequestParam("table-id") String tableID, @RequestParam("osIDs") String strOsIDs,
                           @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        try
        {
            List<Long> osIDs = new ArrayList<>();
            for (String id : Splitter.on(',').trimResults().split(strOsIDs))
            {
                osIDs.add(Long.valueOf(id));
            }

            Collection<String> products = m_assetService.getOSProduct(osIDs);
            // Here an empty product list is rejected even when -1 is present; the exception is
            // caught below and only logged.
            if (products.isEmpty())
            {
                throw new IllegalArgumentException("The os ID " + StringUtils.arrayToCommaDelimitedString(osIDs.toArray()) + "has not product name.");
            }

            // Unpaged criteria, keyed by osIDs as in the JSON handler.
            AssetPageCriteria assetPageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_OS, -1, -1);
            assetPageCriteria.addKeyPair("osIDs", osIDs);
            // Parsed inside the try, so a bad offset cookie is logged here rather than thrown.
            int offset = Integer.parseInt(timeZoneOffset);
            writeCSV(response, tableID, AssetPageCriteria.PageType.ASSETS_BY_OS, assetPageCriteria, com.belbeno.util.TimeUtils.getTimeZone(offset),locale);
        }
        catch (Exception oE)
        {
            // Failures are only logged and no error status is set, so the client receives whatever
            // was written before the failure.
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database", oE);
        }
    }

    /**
     * Serves the assets of one asset group as a JSON page; the group ID travels in the criteria
     * under the key groupID.
     */
    @RequestMapping(value = "/asset/group", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> fetchAssetsbyGroup(HttpServletRequest request, @RequestParam("dir") String sortOrder, @RequestParam("results") int rowsPerPage,
            @RequestParam("startIndex") final int startIndex, @RequestParam("sort") final String sortColumn, @RequestParam("groupID") int groupID) throws AssetServiceException
    {
        UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_GROUP, sortOrder, rowsPerPage, startIndex, sortColumn, AssetColumnSort.GROUP_ASSETS.getTableName(),
                userPreferences);
        // The key name is what the service query reads, so it must match the other groupID uses
        // here.
        assetPageCriteria.addKeyPair("groupID", groupID);
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets((SearchCriteria) null, assetPageCriteria);
        return convertAssetToDTOs(assetPageCriteria, assets);
    }

    /**
     * Exports the assets of one group as CSV in the default layout, with the site column but no
     * CPE.
     */
    @RequestMapping(value = "/asset/group/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSVbyGroup(HttpServletResponse response, Locale locale, @RequestParam("table-id") String tableID, @RequestParam("groupID") int groupID, @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        try
        {
            AssetPageCriteria assetPageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_GROUP, -1, -1);
            assetPageCriteria.addKeyPair("groupID", groupID);
            int offset = Integer.parseInt(timeZoneOffset);
            writeCSV(response, tableID, AssetPageCriteria.PageType.ASSETS_BY_GROUP, assetPageCriteria, com.belbeno.util.TimeUtils.getTimeZone(offset),locale);
        }
        catch (Exception oE)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database", oE);
        }
    }

    /**
     * Serves the assets running one software item as a JSON page. Every paging parameter defaults
     * to -1, so a request without them loads all matching assets, sorted by program.
     */
    @RequestMapping(value = "/asset/sw", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> fetchAssetsbySoftware(HttpServletRequest request, @RequestParam(value = "dir", required = false, defaultValue = "-1") String sortOrder,
            @RequestParam(value = "results", required = false, defaultValue = "-1") int rowsPerPage, @RequestParam(value = "startIndex", required = false, defaultValue = "-1") final int startIndex,
            @RequestParam(value = "sort", required = false, defaultValue = "program") final String sortColumn, @RequestParam("swID") int swID) throws AssetServiceException
    {
        UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SOFTWARE, sortOrder, rowsPerPage, startIndex, sortColumn,
                AssetColumnSort.SOFTWARE_ASSETS.getTableName(), userPreferences);
        // The software ID travels in the criteria under the key swID.
        assetPageCriteria.addKeyPair("swID", swID);
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets((SearchCriteria) null, assetPageCriteria);
        return convertAssetToDTOs(assetPageCriteria, assets);
    }

    /**
     * Exports the assets of one software item as CSV in the default layout.
     */
    @RequestMapping(value = "/asset/sw/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSVbySoftware(HttpServletResponse response, Locale locale, @RequestParam("table-id") String tableID, @RequestParam("swID") int swID,
                                 @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        try
        {
            AssetPageCriteria assetPageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SOFTWARE, -1, -1);
            assetPageCriteria.addKeyPair("swID", swID);
            int offset = Integer.parseInt(timeZoneOffset);
            writeCSV(response, tableID, AssetPageCriteria.PageType.ASSETS_BY_SOFTWARE, assetPageCriteria, com.belbeno.util.TimeUtils.getTimeZone(offset),locale);
        }
        catch (Exception oE)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database", oE);
        }
    }

    /**
     * Serves the assets running one service type as a JSON page; the ID travels under the key
     * serviceID.
     */
    @RequestMapping(value = "/asset/service", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> fetchAssetsbyService(HttpServletRequest request, @RequestParam("dir") String sortOrder, @RequestParam("results") int rowsPerPage,
            @RequestParam("startIndex") final int startIndex, @RequestParam("sort") final String sortColumn, @RequestParam("serviceID") int serviceID) throws AssetServiceException
    {
        UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SERVICE, sortOrder, rowsPerPage, startIndex, sortColumn,
                AssetColumnSort.SERVICE_ASSETS.getTableName(), userPreferences);
        assetPageCriteria.addKeyPair("serviceID", serviceID);
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets((SearchCriteria) null, assetPageCriteria);
        return convertAssetToDTOs(assetPageCriteria, assets);
    }

    /**
     * Exports the assets of one service type; writeCSV gives service pages their own layout with
     * product and port.
     */
    @RequestMapping(value = "/asset/service/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSVbyService(HttpServletResponse response, Locale locale, @RequestParam("table-id") String tableID, @RequestParam("serviceID") int serviceID,
                                @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        try
        {
            AssetPageCriteria assetPageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SERVICE, -1, -1);
            assetPageCriteria.addKeyPair("serviceID", serviceID);
            int offset = Integer.parseInt(timeZoneOffset);
            writeCSV(response, tableID, AssetPageCriteria.PageType.ASSETS_BY_SERVICE, assetPageCriteria, com.belbeno.util.TimeUtils.getTimeZone(offset),locale);
        }
        catch (Exception oE)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database", oE);
        }
    }

    /**
     * Serves the assets of one site as a JSON page; the ID travels under the key siteID.
     */
    @RequestMapping(value = "/asset/site", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> fetchAssetsbySite(HttpServletRequest request, @RequestParam("dir") String sortOrder, @RequestParam("results") int rowsPerPage,
            @RequestParam("startIndex") final int startIndex, @RequestParam("sort") final String sortColumn, @RequestParam("siteID") int siteID) throws AssetServiceException
    {
        UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SITE, sortOrder, rowsPerPage, startIndex, sortColumn, AssetColumnSort.SITE_ASSETS.getTableName(),
                userPreferences);
        assetPageCriteria.addKeyPair("siteID", siteID);
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets((SearchCriteria) null, assetPageCriteria);
        return convertAssetToDTOs(assetPageCriteria, assets);
    }

    /**
     * Exports the assets of one site; writeCSV drops the site column for site pages.
     */
    @RequestMapping(value = "/asset/site/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSVbySite(HttpServletResponse response, Locale locale, @RequestParam("table-id") String tableID, @RequestParam("siteID") int siteID, @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        try
        {
            AssetPageCriteria assetPageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SITE, -1, -1);
            assetPageCriteria.addKeyPair("siteID", siteID);
            int offset = Integer.parseInt(timeZoneOffset);
            writeCSV(response, tableID, AssetPageCriteria.PageType.ASSETS_BY_SITE, assetPageCriteria, com.belbeno.util.TimeUtils.getTimeZone(offset),locale);
        }
        catch (Exception oE)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database", oE);
        }
    }

    /**
     * Deletes one asset and answers with a plain text body, whatever the outcome.
     */
    @RequestMapping(value = "/asset/delete", method = RequestMethod.POST)
    @ResponseBody
    public String deleteAsset(HttpServletRequest request, Locale locale, @RequestParam("assetid") long assetId, @RequestParam(value = "siteid", required = false) Integer siteId)
            throws AssetServiceException
    {
        // Returns "true" or the localized error text as the body. Every exception is caught here,
        // so a PrivilegeException on this path does not reach the handler below.
        String success = "true";
        try
        {
            // Delegates to the bulk handler with a one-element list and the same optional site.
            deleteAssets(request, siteId, Arrays.asList(new AssetID(assetId)));
        }
        catch (Exception oE)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error deleting asset: " + assetId + ".", oE);
            // The reply on failure is the generic table error text rather than the exception
            // message.
            success = m_messageSource.getMessage("populatingTablePrevented.error", null, locale);
        }
        return success;
    }

    /**
     * Deletes a batch of assets whose IDs come as a JSON list in the body, optionally within one
     * site. A PrivilegeException from the service reaches the 403 handler below.
     */
    @RequestMapping(value = "/assets/bulk-delete", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void deleteAssets(
            HttpServletRequest request,
            @RequestParam(value = "siteid", required = false) Integer siteId,
            @RequestBody List<AssetID> assetIDs) throws AssetServiceException
    {
        // The list is logged before the empty check, so an empty request is logged too.
        LoggerConstants.DEFAULT_LOGGER.info("Received request to delete the following assets: " + assetIDs);
        // A null or empty list returns 200 without calling the service. A missing siteid passes
        // null as the site to removeAssets.
        if(assetIDs == null || assetIDs.isEmpty())
        {
            return;
        }
        m_assetService.removeAssets(assetIDs, siteId == null ? null : new SiteID(siteId));
    }

    /**
     * Returns the sites in which the current user may start a scan that would cover this asset:
     * the user can view the site and start ad hoc scans there, it is not an agent site, and its
     * included targets reach the asset.
     */
    @RequestMapping(value = "/asset/sites/{assetID}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Set<Site> getSitesByAsset(@PathVariable("assetID") Long assetID)
            throws SiteServiceException, InvalidAddressException, IllegalArgumentException, ScanServiceException
    {
        AssetID id = new AssetID(assetID);
        Asset asset = m_assetService.getAsset(id);
        List<Site> assetSites = m_siteService.getAllAssetSites(id);
        Set<Site> sites = new HashSet<>();

        // Read once, since every site check below uses the same user.
        UserID userID = m_userProvider.getUser().getID();

        for (Site site : assetSites)
        {
            boolean siteAdded = false;
            // A site is skipped unless the user can both view it and start ad hoc scans on it;
            // agent sites are always skipped.
            SitePrivileges sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(userID, site.getID());
            if (!sitePrivileges.canViewSite() || !sitePrivileges.canStartAdHocScans() || Site.SiteType.AGENT.equals(site.getSiteType()))
            {
                continue;
            }

            // Only the included scan targets of this config are read below.
            final SiteConfig config = m_siteService.getSiteConfigWithoutCredentialDecryption(site.getID());

            // The IP is converted through its string form because site targets use the
            // com.belbeno.net address type.
            com.belbeno.net.IPAddress ip = asset.getIP() != null ? new com.belbeno.net.IPAddress(asset.getIP().toString()) : null;
            final ScanTargets includedTargets = config.getIncludedScanTargets();
            // A site counts when its included targets contain the asset by IP, otherwise by any
            // host name, otherwise through one of its included asset groups. Each test runs only
            // if the earlier ones failed.
            if (ip != null && includedTargets.contains(ip))
            {
                sites.add(site);
                siteAdded = true;
            }

            if (!siteAdded && !includedTargets.namedHosts().isEmpty())
            {
                for (HostName hostName : asset.getHostNames())
                {
                    // Each host name is wrapped as a DNSName so it compares with the named hosts
                    // of the site's targets.
                    DNSName namedHost = new DNSName(hostName.getName());
                    if (!siteAdded && includedTargets.namedHosts().contains(namedHost))
                    {
                        sites.add(site);
                        siteAdded = true;
                        // The break ends the host-name scan after the first match.
                        break;
                    }
                }
            }

            if (!siteAdded && !includedTargets.assetGroupIDs().isEmpty())
            {
                // Expands the site's included groups into their asset IDs; this call is made only
                // for sites not already matched by IP or name.
                Collection<AssetID> assetIds = m_assetGroupService.getAssetIDs(includedTargets.assetGroupIDs());
                if (assetIds.contains(id))
                {
                    sites.add(site);
                    siteAdded = true;
                }
            }
        }
        // Returned as a HashSet, so the order of sites in the JSON is not fixed.
        return sites;
    }

    /**
     * Applies to a PrivilegeException from any handler in this controller. It answers 403 with a
     * localized message written directly to the body.
     */
    @Override
    @ExceptionHandler(PrivilegeException.class)
    public void handlePrivilegeException(PrivilegeException ex, HttpServletRequest request,
            HttpServletResponse response, Locale locale)
            throws IOException
    {
        // The info message mentions deletion, whatever handler raised the exception.
        LoggerConstants.DEFAULT_LOGGER.info("Failed to delete asset(s) due to insufficient privileges.");
        LoggerConstants.DEFAULT_LOGGER.error(ex.getMessage());
        // The status is set before writing so it goes out with the first bytes of the body.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.getWriter().write(m_messageSource.getMessage("deleteAsset.insufficientPrivileges.error", null, locale));
    }

    /**
     * Serves assets matching JSON search criteria as a JSON page, using the injected assembler and
     * the asset filter table's sort settings.
     */
    @RequestMapping(value = "/asset/filterAssets", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> fetchAssetsByFilter(HttpServletRequest request,
            Locale locale, @RequestParam("dir") String sortOrder, @RequestParam("results") int rowsPerPage,
            @RequestParam("startIndex") final int startIndex, @RequestParam("sort") final String sortColumn,
            @RequestParam("searchCriteria") final String searchCriteriaJSON)
            throws AssetServiceException
    {
        final UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SEARCH_FILTER, sortOrder, rowsPerPage, startIndex,
                sortColumn, AssetColumnSort.ASSETFILTER.getTableName(), userPreferences);

        // The locale is passed to the assembler along with the JSON, as in every criteria parse
        // here.
        SearchCriteria searchCriteria = m_searchCriteriaAssembler.unmarshalSearchCriteriaJSON(searchCriteriaJSON, locale);

        return fetchFilteredAssets(searchCriteria, assetPageCriteria);
    }

    /**
     * Same as fetchAssetsByFilter but with the site search page type and the site filter table.
     */
    @RequestMapping(value = "/asset/filterAssetsBySite", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> filterAssetsBySite(HttpServletRequest request,
            Locale locale, @RequestParam("dir") String sortOrder, @RequestParam("results") int rowsPerPage,
            @RequestParam("startIndex") final int startIndex, @RequestParam("sort") final String sortColumn,
            @RequestParam("searchCriteria") final String searchCriteriaJSON)
            throws AssetServiceException
    {
        final UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SITE_SEARCH_FILTER, sortOrder, rowsPerPage, startIndex,
                sortColumn, AssetColumnSort.SITEFILTER.getTableName(), userPreferences);

        // A new assembler is built here instead of using the injected one.
        SearchCriteria searchCriteria = new SearchCriteriaAssembler()
                .unmarshalSearchCriteriaJSON(searchCriteriaJSON, locale);

        return fetchFilteredAssets(searchCriteria, assetPageCriteria);
    }

    /**
     * Exports assets matching JSON search criteria as CSV in the default layout.
     */
    @RequestMapping(value = "/asset/filterAssets/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSVbySearchFilter(HttpServletRequest request, HttpServletResponse response, Locale locale, @RequestParam("table-id") String tableID,
                                     @RequestParam("searchCriteria") String searchCriteriaJSON, @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        try
        {
            AssetPageCriteria assetPageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SEARCH_FILTER, -1, -1);
            SearchCriteria searchCriteria = m_searchCriteriaAssembler.unmarshalSearchCriteriaJSON(searchCriteriaJSON, locale);
            int offset = Integer.parseInt(timeZoneOffset);
            // Structured criteria go in the search slot and null in the full-text slot, so
            // writeCSV queries by these criteria.
            writeCSV(response, tableID, AssetPageCriteria.PageType.ASSETS_BY_SEARCH_FILTER, assetPageCriteria, searchCriteria, null, com.belbeno.util.TimeUtils.getTimeZone(offset), locale);
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error while retrieving or parsing data", e);
        }
    }

    /**
     * Stores the assembler without a null check; the filter, tag filter and metadata handlers read
     * it.
     */
    public void setSearchCriteriaAssembler(SearchCriteriaAssembler searchCriteriaAssembler)
    {
        m_searchCriteriaAssembler = searchCriteriaAssembler;
    }

    /**
     * Prepares the asset index page: whether to show discovered assets, and the current user's
     * privileges as a JSON object.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/index.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetIndex(HttpServletRequest request) throws JsonProcessingException
    {
        int discoveredConfigCount = 0;
        // Discovery configs are counted only for users with the global manage-sites privilege; for
        // others the count stays 0 and the discovery view stays hidden.
        if (m_userPrivilegeRepository.hasGlobalPrivilege(m_userProvider.getUser().getUserID(), Privilege.GLOBAL_MANAGE_SITES))
        {
            discoveredConfigCount = m_discoveryConfigService.getDiscoveryConfigsCount();
        }
        // Stays false when no discovery type is licensed, even with configs present.
        boolean showDiscovery = false;
        for (DiscoveryType type : DiscoveryType.values())
        {
            // One licensed discovery type is enough; the result then depends only on the config
            // count.
            if (DiscoveryConfigService.isLicensed(type))
            {
                showDiscovery = discoveredConfigCount > 0;
                break;
            }
        }
        request.setAttribute("showDiscoveryAssets", showDiscovery);
        // The user ID is narrowed to int and wrapped in a new UserID for the privilege lookup.
        int id = (int) m_userProvider.getUser().getID().getID();
        Map<String, Boolean> privileges = m_userService.getUserPrivileges(new UserID(id));
        String privilegesJson = m_objectMapper.writeValueAsString(privileges);
        // The privileges map is serialized to a JSON string before it reaches the view.
        request.setAttribute("privileges", privilegesJson);
        return "asset/index";
    }

    /**
     * Forwards to the OS listing view with no model attributes.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/os/listing.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetOsListing(HttpServletRequest request)
    {
        return "asset/os/listing";
    }

    /**
     * Forwards to the service listing view with no model attributes.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/service/listing.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetServiceListing(HttpServletRequest request)
    {
        return "asset/service/listing";
    }

    /**
     * Forwards to the software listing view with no model attributes.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/software/listing.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetSwListing(HttpServletRequest request)
    {
        return "asset/software/listing";
    }

    /**
     * Forwards to the asset listing view with no model attributes.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/listing.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetListing(HttpServletRequest request)
    {
        return "asset/listing";
    }

    /**
     * Streams one asset's services as dyntable XML, keyed by asset rather than by node.
     */
    @RequestMapping(value = "/asset/endpoint/services/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableAssetServicesXml(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("assetID") Long assetID, @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new DeviceServicesExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, assetID);
    }

    /**
     * Streams policy results for one node. -1 fills the asset slot, mirroring the asset handler
     * below, which puts -1 in the node slot.
     */
    @RequestMapping(value = "/node/policy-evals/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableNodeLegacyPoliciesXml(HttpServletRequest request,
            HttpServletResponse response, @RequestParam("nodeID") Long nodeID,
            @RequestParam(value = "tableID", required = false) String tableID)
            throws IOException
    {
        response.setContentType("text/xml");
        new PolicyResultExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, -1L, nodeID);
    }

    /**
     * Streams policy results for one asset, with -1 in the node slot.
     */
    @RequestMapping(value = "/asset/policy-evals/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableAssetLegacyPoliciesXml(HttpServletRequest request,
            HttpServletResponse response, @RequestParam("devID") Long devID,
            @RequestParam(value = "tableID", required = false) String tableID)
            throws IOException
    {
        response.setContentType("text/xml");
        new PolicyResultExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, devID, -1L);
    }

    /**
     * Streams the OS synopsis table as XML; it takes no asset or node ID.
     */
    @RequestMapping(value = "/asset/os/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableOsXml(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new OSSynopsisExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID);
    }

    /**
     * Returns asset counts grouped by operating system as JSON with a status field. Failures are
     * logged and answered with status "error" and HTTP 500 rather than thrown.
     */
    @RequestMapping(value = "/asset/synopses/os", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
    public ResponseEntity<Map<String, Object>> fetchAssetCountByOS()
    {
        final Map<String, Object> assetOperatingSystemsMap = new HashMap<>();
        try
        {
            // The DTO helper groups the asset service's OS records into a map keyed by operating
            // system ID.
            final Map<?, ?> mapByOperatingSystemID = OSDetailsDTO.getMapByOperatingSystemID(m_assetService.getAssetOperatingSystems());

            assetOperatingSystemsMap.put("status", "success");
            // records holds the map's values, one per operating system ID.
            assetOperatingSystemsMap.put("records", mapByOperatingSystemID.values());
            return new ResponseEntity<>(assetOperatingSystemsMap, HttpStatus.OK);
        }
        catch (Exception e)
        {
            assetOperatingSystemsMap.put("status", "error");
            assetOperatingSystemsMap.put("message", "An error occurred while trying to fetch the asset synopses by operating system.");
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving asset synopses by operating system: ", e);
            return new ResponseEntity<>(assetOperatingSystemsMap, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Streams OS details for one node as dyntable XML, with the node ID taken from the path.
     */
    @RequestMapping(value = "/node/{nodeID}/os/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableOsNodeDetailsXml(HttpServletRequest request, HttpServletResponse response,
            @PathVariable("nodeID") Long nodeID,
            @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new NodeOSDetailsExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, nodeID);
    }

    /**
     * Streams OS details for one asset, with the asset ID taken from the path.
     */
    @RequestMapping(value = "/asset/{assetID}/os/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableOsAssetDetailsXml(HttpServletRequest request, HttpServletResponse response,
            @PathVariable("assetID") Long assetID,
            @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new DeviceOSDetailsExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, assetID);
    }

    /**
     * Prepares the service description page. Title and description default to the service type
     * name and are replaced by the service info when that info exists.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/service.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String service(HttpServletRequest request, @RequestParam("svcID") Integer svcID)
    {
        // The type name also serves as the lookup key into the service info manager.
        final String svcName = m_serviceTypeService.getServiceTypeName(new ServiceTypeID(svcID));

        String svcDescription = svcName;
        String svcTitle = svcName;

        // The manager is optional. Without it, or without info for the service, the type name
        // serves as both title and description.
        if (m_serviceInfoManager != null)
        {
            final ServiceInfo serviceInfo = m_serviceInfoManager.getServiceInfo(svcName);
            if (serviceInfo != null)
            {
                svcDescription = serviceInfo.getDescription();
                svcTitle = serviceInfo.getTitle();
            }
        }

        request.setAttribute("svcID", svcID);
        request.setAttribute("svcTitle", svcTitle);
        request.setAttribute("svcDesc", svcDescription);

        return "/service/service";
    }

    /**
     * Prepares the page for one service on one asset: the asset's name, site details, the service
     * description, and the service configurations found on the asset.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset-service.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String assetService(HttpServletRequest request, @RequestParam("assetID") Long assetID, @RequestParam("svcID") Integer svcID)
    {
        final List<Site> sites = m_siteService.getAllAssetSites(new AssetID(assetID));
        // The legacy asset supplies the IP and name strings; it is read without a null check.
        final com.belbeno.nexpose.assets.Asset asset = m_assetService.getLegacyAsset(new AssetID(assetID));
        final String svcTypeName = m_serviceTypeService.getServiceTypeName(new ServiceTypeID(svcID));

        // The IP is preferred, and an asset without one is named by its asset name.
        final String assetName = asset.getAssetIP() != null ? asset.getAssetIP() : asset.getAssetName();

        request.setAttribute("assetID", assetID);

        // Several sites report -1; with no sites, neither site attribute is set.
        if (sites.size() == 1)
        {
            request.setAttribute("siteID", sites.get(0).getID().getID());
            request.setAttribute("siteName", sites.get(0).getName());
        }
        else if (sites.size() > 1)
        {
            request.setAttribute("siteID", -1);
        }

        request.setAttribute("assetName", assetName);
        request.setAttribute("svcName", svcTypeName);

        // Only the description is replaced from the service info; the page shows the type name as
        // its name.
        String svcDescription = svcTypeName;

        if (m_serviceInfoManager != null)
        {
            final ServiceInfo serviceInfo = m_serviceInfoManager.getServiceInfo(svcTypeName);
            if (serviceInfo != null)
            {
                svcDescription = serviceInfo.getDescription();
            }
        }

        request.setAttribute("svcDesc", svcDescription);
        // Configurations are looked up by both asset and service type.
        request.setAttribute("svcConfigs", m_assetService.getServiceConfigurations(new AssetID(assetID), new ServiceTypeID(svcID)));

        return "/asset/service/asset-service";

    }

    /**
     * Streams the software found on one asset as dyntable XML.
     */
    @RequestMapping(value = "/asset/sw/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableSwXml(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("devID") Long devID, @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new DeviceSoftwareExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, devID);
    }

    /**
     * Streams the files found on one asset as dyntable XML.
     */
    @RequestMapping(value = "/asset/file/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableFileXml(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("devID") Long devID, @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new DeviceFilesExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, devID);
    }

    /**
     * Streams the databases found on one asset as dyntable XML.
     */
    @RequestMapping(value = "/asset/database/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableDatabaseXml(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("devID") Long devID, @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new DeviceDatabasesExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, devID);
    }

    /**
     * Streams the users and groups found on one asset as dyntable XML.
     */
    @RequestMapping(value = "/asset/usergroups/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableUserGroupXml(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("devID") Long devID, @RequestParam(value = "tableID", required = false) String tableID) throws IOException
    {
        response.setContentType("text/xml");
        new DeviceUserGroupsExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID, devID);
    }

    /**
     * Streams the service synopsis table; unlike the other dyntable handlers, tableID is required
     * here.
     */
    @RequestMapping(value = "/asset/service/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableServicesXml(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("tableID") String tableID) throws IOException, SQLException
    {
        response.setContentType("text/xml");
        new ServiceSynopsisExporter().export(new BufferedFormattedWriter(response.getWriter()), tableID);
    }

    /**
     * Returns each service with its asset count as JSON with a status field. Failures are logged
     * and answered with status "error" and HTTP 500.
     */
    @RequestMapping(value = "/asset/synopses/service", method = { RequestMethod.GET, RequestMethod.HEAD })
    public ResponseEntity<Map<String, Object>> fetchAssetServices(final HttpServletResponse o_response,
            @RequestParam("dir") String order, @RequestParam("results") int rowsPerPage,
            @RequestParam("startIndex") final int startIndex, @RequestParam("sort") final String sort)
                    throws AssetServiceException, IOException
    {
        o_response.setContentType("application/json");
        Map<String, Object> assetServicesMap = new HashMap<String, Object>();
        try
        {
            final Map<IdentifiableService, Integer> assetServices = m_assetService.getAssetServices();
            // Sized to the map, since each entry becomes exactly one record.
            List<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>(assetServices.size());

            for (Map.Entry<IdentifiableService, Integer> serviceEntry : assetServices.entrySet())
            {
                Map<String, Object> serviceMap = new HashMap<String, Object>();
                // The numeric ID value is unwrapped so the JSON carries a plain number.
                serviceMap.put("id", serviceEntry.getKey().getID().getID());
                serviceMap.put("serviceName", serviceEntry.getKey().getName());
                serviceMap.put("assetCount", serviceEntry.getValue());
                serviceList.add(serviceMap);
            }

            assetServicesMap.put("status", "success");
            assetServicesMap.put("records", serviceList);
            return new ResponseEntity<>(assetServicesMap, HttpStatus.OK);
        }
        catch (Exception e)
        {
            assetServicesMap.put("status", "error");
            assetServicesMap.put("message", "An error occurred while trying to fetch the asset synopses (by service)");
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving asset synopses by service: {}", e);
            return new ResponseEntity<>(assetServicesMap, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the assets whose IDs arrive as a JSON array in the assetIDs parameter, wrapped as
     * one page of DTOs.
     */
    @RequestMapping(value = "/assets", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> getAssets(@RequestParam("assetIDs") String assetIDs) throws IOException
    {
        // The anonymous TypeReference keeps the element type, so Jackson builds AssetID values
        // rather than plain maps.
        final List<AssetID> ids = m_objectMapper.readValue(assetIDs, new TypeReference<List<AssetID>>()
        {
        });
        // Pages at the default row count from 0. An empty ID list returns an empty page without
        // calling the service.
        PageCriteria pageCriteria = new PageCriteria(m_defaultRowsPerPage, 0L);

        if(ids.isEmpty())
        {
            return Page.buildPage(0, new ArrayList<>(), pageCriteria);
        }

        List<com.belbeno.nexpose.assets.Asset> assets = m_assetService.getAssets(ids);
        // The collection overload uses the list size as the total, which fits here since nothing
        // is paged.
        return convertAssetToDTOs(pageCriteria, assets);
    }

    /**
     * Returns asset, site and group counts as strings for a summary panel.
     */
    @RequestMapping(value = "/assets/summary", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Map<String, String> getAssetSummary()
    {
        long assetCount = 0;
        // Discovered assets are added only for users with the global manage-sites privilege.
        if (m_userPrivilegeRepository.hasGlobalPrivilege(m_userProvider.getUser().getUserID(), Privilege.GLOBAL_MANAGE_SITES))
        {
            assetCount = m_discoveryAssetService.getDiscoveredAssetCount();
        }

        // Managed assets are always counted; discovered ones only for privileged users, as checked
        // above.
        assetCount += m_assetService.getManagedAssetsCount();

        int siteCount = m_siteService.getSiteCount();

        // -1 is reported when the group count cannot be read.
        int assetGroupCount = -1;
        try
        {
            assetGroupCount = m_assetGroupService.getAssetGroupCount();
        }
        catch (AssetGroupServiceException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to retrieve the total number of available asset groups.", e);
        }

        Map<String, String> assetsSummary = new HashMap<String, String>();
        // Every value is a string, so the client receives "-1" when the group count fails.
        assetsSummary.put("assetCount", Long.toString(assetCount));
        assetsSummary.put("siteCount", Integer.toString(siteCount));
        assetsSummary.put("assetGroupCount", Integer.toString(assetGroupCount));

        return assetsSummary;
    }

    /**
     * Returns the tagged asset count as a plain text number.
     */
    @RequestMapping(value = "/asset/tags/count", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public String getTaggedAssetCount()
    {
        return Integer.toString(m_assetService.getTaggedAssetCount());
    }

    /**
     * Serves one asset's scan history as a page of node summaries. Every paging parameter defaults
     * to -1, and the sort defaults to completed.
     */
    @RequestMapping(value = "/assets/{assetID}/scans", method = RequestMethod.POST)
    @ResponseBody
    public Page<NodeSummary> getScanHistory(
            @PathVariable("assetID") AssetID assetId,
            @RequestParam(value = "dir", required = false, defaultValue = "-1") String sortOrder,
            @RequestParam(value = "results", required = false, defaultValue = "-1") int rowsPerPage,
            @RequestParam(value = "startIndex", required = false, defaultValue = "-1") final int startIndex,
            @RequestParam(value = "sort", required = false, defaultValue = "completed") final String sortColumn)
    {
        // Uses the six-argument buildPageCriteria, not the asset version defined here, with
        // default sort completed:DESC for the asset-scan-history table.
        return m_assetService.getScanHistory(assetId,
                buildPageCriteria(sortOrder, rowsPerPage, startIndex, sortColumn, "completed:DESC", "asset-scan-history"));
    }

    /**
     * Exports an asset's scan history as CSV, with criteria taken from the stored settings of the
     * named table.
     */
    @RequestMapping(value = "/assets/{asset_id}/scans/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getScanHistoryCSV(HttpServletResponse response,
            Locale locale,
            @PathVariable("asset_id") long assetID,
            @RequestParam("table-id") String tableId)
            throws IOException,
            CSVProcessingException
    {
        // The history is fetched before any header is set, so a failing query leaves the response
        // untouched.
        Page<NodeSummary> page = m_assetService.getScanHistory(new AssetID(assetID), getCSVCriteriaForTable(tableId));
        // The file name is the table ID plus ".csv", so table-id=history gives history.csv.
        prepareResponseForCSV(response, locale, tableId + ".csv");
        // Each header comes from SCAN_HISTORY_CSV_PREFIX_ plus the column name, resolved in the
        // request locale.
        new CSVBuilder().buildCSV(NodeSummary.class, page.getRecords(), response.getWriter(), columnName ->
                m_messageSource.getMessage(SCAN_HISTORY_CSV_PREFIX_ + columnName, null, locale));
    }

    /**
     * Serves one asset's change history as a page, sorted by date descending unless the request
     * says otherwise.
     */
    @RequestMapping(value = "/assets/{assetID}/history", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetHistory> getAssetHistory(
            @PathVariable("assetID") AssetID assetId,
            @RequestParam(value = "dir", required = false, defaultValue = "-1") String sortOrder,
            @RequestParam(value = "results", required = false, defaultValue = "-1") int rowsPerPage,
            @RequestParam(value = "startIndex", required = false, defaultValue = "-1") final int startIndex,
            @RequestParam(value = "sort", required = false, defaultValue = "date") final String sortColumn)
    {
        return m_assetService.getAssetHistory(assetId,
                buildPageCriteria(sortOrder, rowsPerPage, startIndex, sortColumn, "date:DESC", "asset-history"));
    }

    /**
     * Returns the formatted current and original risk scores of one asset. getTagTableDetails
     * reuses this handler for the asset and node pages.
     */
    @RequestMapping(value = "/asset/{assetID}/riskscores", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Map<String, String> getAssetRiskScores(@PathVariable("assetID") Long assetID) throws AssetServiceException
    {
        AssetID id = new AssetID(assetID);
        // The legacy asset carries the original score; it is read without a null check.
        com.belbeno.nexpose.assets.Asset asset = m_assetService.getLegacyAsset(id);

        float originalRiskScore = asset.getOriginalRiskScore();
        float riskScore = originalRiskScore;

        // With the modifier enabled, a score of 1000 with modifier 1.5 gives 1500;
        // originalRiskScore stays unmodified.
        if (m_administrationService.isIncludeRiskModifier())
        {
            final float riskModifier = m_tagService.getRiskModifierForAsset(id);
            riskScore *= riskModifier;
        }

        final Map<String, String> map = new HashMap<String, String>();
        // Both scores go through the same formatter, so they share one display format.
        map.put("riskScore", RiskUtils.formatRiskScore(riskScore));
        map.put("originalRiskScore", RiskUtils.formatRiskScore(originalRiskScore));
        return map;
    }

    /**
     * Returns one asset with its policy synopsis, its sites and the current user's privileges on
     * those sites.
     */
    @RequestMapping(value = "/asset/policy/asset/{id}", method = RequestMethod.GET)
    @ResponseBody
    public PlainPolicyAssetResource getAssetWithPolicy(@PathVariable("id") AssetID id)
    {
        PolicyAsset asset = m_assetService.getAssetWithPolicySynopsis(id);

        if (asset == null)
        {
            // Spring Data REST's ResourceNotFoundException is mapped to a 404 response.
            throw new ResourceNotFoundException();
        }

        // Sites are attached before the privilege lookup, which reads them from the asset.
        asset.setSites(m_siteService.getAssetSites(id));

        // One privilege lookup covers every site of the asset.
        Map<SiteID, SitePrivileges> sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(
                m_userProvider
                        .getUser()
                        .getID(),
                asset
                        .getSites()
                        .stream()
                        .map(s -> s.getID())
                        .collect(Collectors.toSet()));
        return new PlainPolicyAssetResource(asset, sitePrivileges);
    }

    /**
     * Returns a page of the policies assessed on one asset, converted to plain resources.
     */
    @RequestMapping(value = "/asset/policy/asset/{id}/policies", method = RequestMethod.GET)
    @ResponseBody
    public org.springframework.data.domain.Page<PlainPolicyResource> getAssetPolicies(@PathVariable("id") AssetID assetId, @PageableDefault Pageable pageable)
    {
        org.springframework.data.domain.Page<IdentifiablePolicy> policies = m_policyService.getAssetPolicies(assetId, pageable);

        Collection<IdentifiablePolicy> records = policies.getContent();

        // Converts the records while keeping the original total and pageable.
        return new PageImpl<>(records.stream().map(PlainPolicyResource::new).collect(Collectors.toList()), pageable, policies.getTotalElements());
    }

    /**
     * Returns one policy rule on one asset together with its results, or 404 when the rule is
     * unknown.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @RequestMapping(value = "/assets/{assetID}/policies/{policyID}/rules/{ruleID}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<PlainPolicyRuleResource> getAssetPolicyRule(@PathVariable("assetID") AssetID assetId, @PathVariable("policyID") PolicySurrogateID policyId, @PathVariable("ruleID") PolicyRuleSurrogateID ruleId)
    {
        IdentifiablePolicyRule rule = m_policyService.getAssetPolicyRule(policyId, assetId, ruleId);

        // An unknown rule answers 404 with an empty body.
        if (rule == null)
        {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        // The raw List is passed to the resource unchanged, hence the suppressed warnings.
        List results = m_policyService.getAssetPolicyRuleResults(policyId, assetId, ruleId);

        return ResponseEntity.ok(new PlainPolicyRuleResource(rule, results));
    }

    /**
     * Serves assets carrying one tag as a page of pairs, each asset DTO paired with the sources
     * through which the tag reached it. filterAssociated is passed through to the query.
     */
    @RequestMapping(value = "/asset/tag", method = RequestMethod.POST)
    @ResponseBody
    public Page<Pair<AssetDTO, Collection<String>>> fetchAssetsByTag(HttpServletRequest request,
            @RequestParam("tagID") int tagID, @RequestParam("dir") String sortOrder,
            @RequestParam("startIndex") final int startIndex, @RequestParam("results") int rowsPerPage,
            @RequestParam("sort") final String sortColumn, @RequestParam("table-id") String tableID,
            @RequestParam(value = "filterAssociated", required = false) boolean filterAssociated)
    {
        // The tag is read without a null check; its ID is used for the source lookup below.
        final IdentifiableTag tag = m_tagService.getTag(new TagID(tagID));
        final UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria oCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_TAG,
                sortOrder, rowsPerPage, startIndex, sortColumn, AssetColumnSort.ALL_TAG_ASSETS.getTableName(), userPreferences);
        // tagID and filterAssociated travel in the criteria under these key names.
        oCriteria.addKeyPair("tagID", tagID);
        oCriteria.addKeyPair("filterAssociated", filterAssociated);
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets((SearchCriteria) null, oCriteria);

        Page<AssetDTO> oPage = convertAssetToDTOs(oCriteria, assets);

        Collection<AssetID> assetIDs = new ArrayList<>();
        for (AssetDTO asset : oPage.getRecords())
        {
            assetIDs.add(asset.getAssetID());
        }

        // Sources for the whole page come from one call; an asset missing from the result is
        // paired with null.
        Map<AssetID, Collection<String>> assetSources = m_tagService.getTagAssetSources(tag.getID(), assetIDs);
        Collection<Pair<AssetDTO, Collection<String>>> collection = new ArrayList<>();

        for (AssetDTO assetDTO : oPage.getRecords())
        {
            collection.add(new Pair(assetDTO, assetSources.get(assetDTO.getAssetID())));
        }

        Map<String, Boolean> tableData = new HashMap<>();
        // The new page's sort preference is rebuilt from the DTO page, with true meaning
        // descending.
        tableData.put(oPage.getSortColumn(), oPage.getSortDirection() == Page.SortDirection.DESC);
        oCriteria.setColumnPreferences(tableData);
        // Rebuilds the page around the pairs, keeping the total and the sort of the DTO page.
        final Page page = Page.buildPage((int) oPage.getTotalRecords(), collection, oCriteria);
        // The direction is copied by enum name, so the pair page reports the same direction as the
        // DTO page.
        page.setSortDirection(oPage.getSortDirection().name());
        return page;
    }

    /**
     * Serves assets matching JSON criteria with or without one tag, depending on contained. A
     * missing contained parameter binds false, which keeps assets without the tag.
     */
    @RequestMapping(value = "/assets/tag/{tagID}/filterAssets", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> fetchAssetsFilteredByTag(Locale locale, @PathVariable("tagID") int tagID, @RequestParam("dir") String sortOrder,
            @RequestParam("results") int rowsPerPage, @RequestParam("startIndex") final int startIndex,
            @RequestParam("sort") final String sortColumn, @RequestParam("searchCriteria") final String searchCriteriaJSON,
            @RequestParam(value = "contained", required = false) boolean contained) throws AssetServiceException
    {
        final UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SEARCH_FILTER,
                sortOrder, rowsPerPage, startIndex, sortColumn,
                AssetColumnSort.ASSETFILTER.getTableName(), userPreferences);

        // Looked up after the criteria are built, so an unknown tag still returns an empty page
        // with valid paging.
        final IdentifiableTag tag = m_tagService.getTag(new TagID(tagID));

        if (tag != null)
        {
            final Map<String, Object> filterValues = new HashMap<>();
            filterValues.put("tagType", tag.getType());
            // The criteria are parsed only when the tag exists.
            SearchCriteria searchCriteria = m_searchCriteriaAssembler.unmarshalSearchCriteriaJSON(searchCriteriaJSON,
                    locale);
            // contained=true keeps assets carrying the tag and false keeps assets without it. The
            // tag type is passed alongside the tag name.
            searchCriteria.addCriterion(contained ? CriterionOperator.IS : CriterionOperator.IS_NOT, BuiltInMetaDataInternal.TAG_FILTER,
                    Arrays.asList(tag.getName()), filterValues);

            return fetchFilteredAssets(searchCriteria, assetPageCriteria);
        }

        // An unknown tag yields an empty page rather than an error.
        return Page.buildPage(0, new ArrayList<>(), assetPageCriteria);
    }

    /**
     * Serves assets matching the search criteria saved on a tag, as a JSON page.
     */
    @RequestMapping(value = "/asset/tag/{tagID}/criteria", method = RequestMethod.POST)
    @ResponseBody
    public Page<AssetDTO> getAssetsByTagSearchCriteria(HttpServletRequest request,
            @PathVariable("tagID") int tagID, @RequestParam("dir") String sortOrder,
            @RequestParam("results") int rowsPerPage, @RequestParam("startIndex") final int startIndex,
            @RequestParam("sort") final String sortColumn) throws AssetServiceException
    {

        final IdentifiableTag tag = m_tagService.getTag(new TagID(tagID));
        final UserPreferences userPreferences = new UserPreferences();
        AssetPageCriteria assetPageCriteria = buildPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SEARCH_FILTER,
                sortOrder, rowsPerPage, startIndex, sortColumn,
                AssetColumnSort.ASSETFILTER.getTableName(), userPreferences);

        // A tag without saved search criteria yields an empty page, whose sort column is still
        // mapped back to front-end names.
        if (tag != null && tag.getSearchCriteria() != null)
        {
            return fetchFilteredAssets(tag.getSearchCriteria(), assetPageCriteria);
        }

        final Page<AssetDTO> page = Page.buildPage(0, new ArrayList<>(), assetPageCriteria);
        // Mapped back the same way fetchFilteredAssets maps its results.
        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), AssetColumnMappings.values()));
        return page;
    }

    /**
     * Exports the assets of one tag as CSV, each row with the tag name and how the tag reached the
     * asset. Every failure is logged and not thrown.
     */
    @RequestMapping(value = "/asset/tag/{tagID}/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCSVbyTagID(HttpServletResponse response, Locale locale, @PathVariable("tagID") int tagID,
                              @RequestParam(value = "filterAssociated", required = false) boolean filterAssociated,
                              @RequestParam("table-id") String tableID, @CookieValue("time-zone-offset") String timeZoneOffset)
    {
        try
        {
            IdentifiableTag tag = m_tagService.getTag(new TagID(tagID));
            final UserPreferences userPreferences = new UserPreferences();
            // Unpaged criteria carry the tag's own ID value rather than the path parameter.
            AssetPageCriteria oCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_TAG, -1, -1);
            oCriteria.addKeyPair("tagID", tag.getID().getID());
            oCriteria.addKeyPair("filterAssociated", filterAssociated);
            // Set directly here; this export does not go through writeCSV.
            oCriteria.setLoadAll(true);
            // Applies the table's stored preferences, with assetName as the default sort column,
            // through a fresh preferences object.
            synchronizeUserPreferences(oCriteria, tableID, "assetName", userPreferences);
            Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets((SearchCriteria) null, oCriteria);
            Page<AssetDTO> oPage = convertAssetToDTOs(oCriteria, assets);
            // One source lookup covers every asset on the page.
            Collection<Pair<AssetDTO, Collection<String>>> collection = getAssetsAssociations(tag, oPage);
            int offset = Integer.parseInt(timeZoneOffset);
            // Uses the tag overload of writeAssetData, which sets its own response headers.
            writeAssetData(response, tag, collection, locale, com.belbeno.util.TimeUtils.getTimeZone(offset));
        }
        catch (Exception oE)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error while retrieving or parsing data", oE);
        }

    }

    /**
     * Returns the operating system assessment summaries as provided by the OS service.
     */
    @RequestMapping(value = "/assets/os/assessments", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public List<OperatingSystemSummary> getOperatingSystemAssessments()
    {
        return m_operatingSystemService.getOperatingSystemSummaries();
    }

    /**
     * Returns assessment trends for one asset over a date range split into intervals. With the
     * defaults, intervalQty 1 and unit "day", each interval is one day.
     */
    @RequestMapping(value = "/asset/{assetID}/assessments/trend", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Collection<AssetAssessmentTrend> getAssetAssessmentTrends(
            @RequestParam(value = "startDate", required = false) String startDateString,
            @RequestParam(value = "endDate", required = false) String endDateString,
            @RequestParam(value = "intervalQty", required = false, defaultValue = "1") int intervalQty,
            @RequestParam(value = "intervalUnit", required = false, defaultValue = "day") String intervalUnit,
            @PathVariable("assetID") Long assetID)
    {
        // Both date strings may be absent; Duration's parsers receive them as given.
        final Date startDate = Duration.parseStartDate(startDateString);
        final Date endDate = Duration.parseEndDate(endDateString);
        final Interval interval = new Interval(intervalQty, intervalUnit);
        final Duration duration = new Duration(startDate, endDate, interval);
        // The service takes an array of asset IDs, here of length one.
        return m_assetService.getAssetAssessmentTrends(duration, new AssetID[] { new AssetID(assetID) });
    }

    /**
     * Returns the overall assessment trend over the same kind of range and interval as the
     * per-asset handler.
     */
    @RequestMapping(value = "/asset/overall/assessments/trend", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Collection<AssetCollectionAssessmentTrend<?>> getOverallAssessmentTrend(
            @RequestParam(value = "startDate", required = false) String startDateString,
            @RequestParam(value = "endDate", required = false) String endDateString,
            @RequestParam(value = "intervalQty", required = false, defaultValue = "1") int intervalQty,
            @RequestParam(value = "intervalUnit", required = false, defaultValue = "day") String intervalUnit)
    {
        final Date startDate = Duration.parseStartDate(startDateString);
        final Date endDate = Duration.parseEndDate(endDateString);
        final Interval interval = new Interval(intervalQty, intervalUnit);
        final Duration duration = new Duration(startDate, endDate, interval);
        return m_assetService.getOverallAssessmentsTrend(duration);
    }

    /**
     * Returns asset counts keyed by exploit skill level, as provided by the asset service.
     */
    @RequestMapping(value = "/assets/exploits-skill-ranges", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Map<String, Integer> getAssetCountByExploitsSkillLevel()
    {
        return m_assetService.getAssetCountByExploitsSkillLevel();
    }

    /**
     * Returns chart data for assets by management status: assessed, discovered by scanning, and,
     * when connection configs exist, discovered by connection.
     */
    @RequestMapping(value = "/assets/management-status", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public ResponseEntity<JSONObject> getAssetCountByManagementStatus(HttpServletResponse response)
    {
        JSONObject jsonObject = new JSONObject();
        response.setContentType("application/json");
        int discoveredConfigCount = 0;
        if (m_userPrivilegeRepository.hasGlobalPrivilege(m_userProvider.getUser().getUserID(), Privilege.GLOBAL_MANAGE_SITES))
        {
            discoveredConfigCount = m_discoveryConfigService.getDiscoveryConfigsCount();
        }
        // Subtracted from the managed count below and also shown as its own slice.
        long discoveredByScanningAssetsCount = m_assetService.getDiscoveryOnlyAssetCount();
        JSONObject assetCountByManagementStatus = new JSONObject();
        // Assessed means managed minus discovery-only, so 100 managed with 30 discovery-only gives
        // 70.
        assetCountByManagementStatus.put("assessed",
                ImmutableMap.of(
                        "label", m_messageSource.getMessage("asset.chart.assessed.label", null, m_localeProvider.getLocale()),
                        "value", m_assetService.getManagedAssetsCount() - discoveredByScanningAssetsCount));
        assetCountByManagementStatus.put("discoveredByScanning",
                ImmutableMap.of(
                        "label", m_messageSource.getMessage("asset.chart.discoveredByScanning.label", null, m_localeProvider.getLocale()),
                        "value", discoveredByScanningAssetsCount));
        // discoveredConfigCount stays 0 without the privilege, so the connection slice then never
        // appears.
        if (discoveredConfigCount > 0)
        {
            // The connection slice counts discovered assets, not configs; the configs only gate
            // whether it appears.
            assetCountByManagementStatus.put("discoveredByConnection",
                ImmutableMap.of(
                        "label", m_messageSource.getMessage("asset.chart.discoveredByConnection.label", null, m_localeProvider.getLocale()),
                        "value", m_discoveryAssetService.getDiscoveredAssetCount()));
        }

        // Always answered as success; this handler has no error branch.
        jsonObject.put("status", "success");
        jsonObject.put("data", assetCountByManagementStatus);
        return new ResponseEntity<>(jsonObject, HttpStatus.OK);
    }

    /**
     * Serves the nodes of one scan that are complete, after a scan access check. Paging parameters
     * default to -1 and the sort to ipAddress.
     */
    @RequestMapping(value = "/asset/scan/{scanID}/complete-assets", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Page<ScannedAssetSummary> getCompletedNodesByScan(
            HttpServletRequest request,
            @RequestParam(value = "dir", required = false, defaultValue = "-1") String sortOrder,
            @RequestParam(value = "results", required = false, defaultValue = "-1") int rowsPerPage,
            @RequestParam(value = "startIndex", required = false, defaultValue = "-1") int startIndex,
            @RequestParam(value = "sort", required = false, defaultValue = "ipAddress") String sortColumn,
            @PathVariable("scanID") long scanID
    ) throws AssetServiceException
    {
        ScanID id = new ScanID(scanID);
        // Access is checked before any lookup, so no scan data is read for a caller without
        // access.
        if (!m_userPrivilegeRepository.hasScanAccess(m_userProvider.getUser().getID(), Collections.listOf(id)))
        {
            throw new PrivilegeException("User is not authorized to access scan.");
        }

        // Default sort ipAddress:DESC for the scan-complete-assets table.
        PageCriteria pageCriteria = buildPageCriteria(sortOrder, rowsPerPage, startIndex, sortColumn, "ipAddress:DESC",
                "scan-complete-assets");

        // A running scan needs the separate running-scan query.
        if (m_scanService.isScanRunning(id))
        {
            return m_assetService.getCompleteNodesForRunningScan(id, pageCriteria);
        }
        else
        {
            return m_assetService.getCompleteNodesForScan(id, pageCriteria);
        }
    }

    /**
     * Exports the complete nodes of one scan as CSV, with the same access check and the same
     * running-scan choice as the JSON handler.
     */
    @RequestMapping(value = "/asset/scan/{scanID}/complete-assets/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getCompletedNodesByScanCSV(HttpServletResponse response, Locale locale,
            @PathVariable("scanID") long scanID, @RequestParam("table-id") String tableId)
            throws IOException, CSVProcessingException, AssetServiceException
    {
        ScanID id = new ScanID(scanID);
        if (!m_userPrivilegeRepository.hasScanAccess(m_userProvider.getUser().getID(), Collections.listOf(id)))
        {
            throw new PrivilegeException("User is not authorized to access scan.");
        }

        // Criteria come from the stored settings of the named table.
        PageCriteria csvCriteria = getCSVCriteriaForTable(tableId);
        Page<ScannedAssetSummary> page = m_scanService.isScanRunning(id)
                ? m_assetService.getCompleteNodesForRunningScan(id, csvCriteria)
                : m_assetService.getCompleteNodesForScan(id, csvCriteria);

        // Headers are set after the query, so a failing query leaves them unset.
        prepareResponseForCSV(response, locale, tableId + ".csv");

        (new CSVBuilder()).buildCSV(ScannedAssetSummary.class, page.getRecords(), response.getWriter(), new ICSVColumnNameMapper()
        {
            @Override
            public String mapColumnName(String columnName)
            {
                return m_messageSource.getMessage(SCAN_ASSETS_COMPLETE_CSV_PREFIX_ + columnName, null, locale);
            }
        });
    }

    /**
     * Serves the nodes of one scan that are not complete, after the same scan access check.
     */
    @RequestMapping(value = "/asset/scan/{scanID}/incomplete-assets", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Page<ScannedAssetSummary> getIncompleteNodesByScan(
            HttpServletRequest request,
            @RequestParam(value = "dir", required = false, defaultValue = "-1") String sortOrder,
            @RequestParam(value = "results", required = false, defaultValue = "-1") int rowsPerPage,
            @RequestParam(value = "startIndex", required = false, defaultValue = "-1") int startIndex,
            @RequestParam(value = "sort", required = false, defaultValue = "ipAddress") String sortColumn,
            @PathVariable("scanID") long scanID
    ) throws AssetServiceException, IOException
    {
        ScanID id = new ScanID(scanID);
        if (!m_userPrivilegeRepository.hasScanAccess(m_userProvider.getUser().getID(), Collections.listOf(id)))
        {
            throw new PrivilegeException("User is not authorized to access scan.");
        }

        // Default sort ipAddress:DESC for the scan-incomplete-assets table.
        PageCriteria pageCriteria = buildPageCriteria(sortOrder, rowsPerPage, startIndex, sortColumn, "ipAddress:DESC",
                "scan-incomplete-assets");

        // A finished scan lists incomplete nodes; a running scan lists the nodes ingested so far.
        if (!m_scanService.isScanRunning(id))
        {
            return m_assetService.getIncompleteNodes(id, pageCriteria);
        }
        else
        {
            return m_assetService.getIngestedNodes(id, pageCriteria);
        }
    }

    /**
     * Exports the incomplete or ingested nodes of one scan as CSV, with the same access check.
     */
    @RequestMapping(value = "/asset/scan/{scanID}/incomplete-assets/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getIncompleteNodesByScanCSV(HttpServletResponse response, Locale locale,
            @PathVariable("scanID") long scanID, @RequestParam("table-id") String tableId)
            throws IOException, CSVProcessingException, AssetServiceException
    {
        ScanID id = new ScanID(scanID);
        if (!m_userPrivilegeRepository.hasScanAccess(m_userProvider.getUser().getID(), Collections.listOf(id)))
        {
            throw new PrivilegeException("User is not authorized to access scan.");
        }

        PageCriteria csvCriteria = getCSVCriteriaForTable(tableId);
        // The empty list is replaced in both branches below.
        Collection<ScannedAssetSummary> nodeSummaries = new ArrayList<>();
        if (!m_scanService.isScanRunning(id))
        {
            Page<ScannedAssetSummary> page = m_assetService.getIncompleteNodes(id, csvCriteria);
            nodeSummaries = page.getRecords();
        }
        else
        {
            Page<ScannedAssetSummary> page = m_assetService.getIngestedNodes(id, csvCriteria);
            nodeSummaries = page.getRecords();
        }

        prepareResponseForCSV(response, locale, tableId + ".csv");

        (new CSVBuilder()).buildCSV(ScannedAssetSummary.class, nodeSummaries, response.getWriter(), new ICSVColumnNameMapper()
        {
            @Override
            public String mapColumnName(String columnName)
            {
                // The incomplete-assets export reuses the complete-assets header prefix.
                return m_messageSource.getMessage(SCAN_ASSETS_COMPLETE_CSV_PREFIX_ + columnName, null, locale);
            }
        });
    }

    /**
     * Returns vendor suggestions for one asset's fingerprint as a JSON string, narrowed by the
     * optional hint.
     */
    @RequestMapping(value = "/asset/{id}/vendor-fingerprint-feedback", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public String getVendorSuggestions(@PathVariable("id") AssetID assetID,
            @RequestParam(value = "hint", required = false) String hint) throws JsonProcessingException
    {
        List<?> vendors = m_fingerprintFeedbackService.getVendorSuggestions(assetID, hint);
        return m_objectMapper.writeValueAsString(vendors);
    }

    /**
     * Returns operating system suggestions for one asset as a JSON string, narrowed by the
     * optional vendor and hint.
     */
    @RequestMapping(value = "/asset/{id}/os-fingerprint-feedback", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public String getOSFingerprintSuggestions(@PathVariable("id") AssetID assetID,
            @RequestParam(value = "vendor", required = false) String vendor,
            @RequestParam(value = "hint", required = false) String hint) throws JsonProcessingException
    {
        List<?> suggestions = m_fingerprintFeedbackService.getOperatingSystemSuggestions(assetID, vendor, hint);
        return m_objectMapper.writeValueAsString(suggestions);
    }

    /**
     * Serves a page of assets with policy assessments, or without them when _withoutPolicy is
     * true, each with its sites and the user's privileges on them.
     */
    @RequestMapping(value = "/policies/assets", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public org.springframework.data.domain.Page<PlainPolicyAssetResource> getAssetsWithPolicyAssessments(@RequestParam(value = "_filter", required = false) String filter, @RequestParam(value = "_withoutPolicy", required = false) boolean withoutPolicy, @PageableDefault Pageable pageable)
    {
        // A non-empty filter becomes a prefix search, so "web" is sent as "web*".
        FTSearchCriteria searchCriteria = SearchUtils.parseSearch("true", (filter != null && !filter.isEmpty()) ? filter + "*" : null);
        org.springframework.data.domain.Page<PolicyAsset> assets;

        if (withoutPolicy)
        {
            assets = m_assetService.getAssetsWithoutPolicyAssessments(searchCriteria, pageable);
        }
        else
        {
            assets = m_assetService.getAssetsWithPolicyAssessments(searchCriteria, pageable);
        }

        Collection<PolicyAsset> records = assets.getContent();

        Collection<AssetID> assetIDs = records
                .stream()
                .map(a -> a.getID())
                .collect(Collectors.toList());

        // Sites for the whole page come from one call. Assets without sites get an empty
        // collection, because Guava's Multimap.get never returns null.
        Multimap<AssetID, com.belbeno.nex.nsc.site.Site> sites = m_siteService.getSites(assetIDs);

        records
                .stream()
                .forEach(a -> a.setSites(sites.get(a.getID())));

        // One privilege lookup covers every site on the page.
        Map<SiteID, SitePrivileges> sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(
                m_userProvider
                        .getUser()
                        .getID(),
                sites
                        .values()
                        .stream()
                        .map(s -> s.getID())
                        .collect(Collectors.toSet()));
        // Keeps the service's total and the requested pageable, so paging reflects the full
        // result.
        return new PageImpl<>(records
                .stream()
                .map(a -> new PlainPolicyAssetResource(a, sitePrivileges))
                .collect(Collectors.toList()), pageable, assets.getTotalElements());
    }

    /**
     * Wraps the overall policy asset summary in a resource.
     */
    @RequestMapping(value = "/policies/assets/summary", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public PolicyAssetSummaryResource getPolicyAssetOverallSummary()
    {
        return new PolicyAssetSummaryResource(m_assetService.getPolicyAssetOverallSummary());
    }

    /**
     * Exports every asset with policy assessments as CSV, filtered like the JSON page and sorted
     * by the requested sort.
     */
    @RequestMapping(value = "/policies/assets/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getAssetsWithPolicyAssessmentsCSV(@RequestParam(value = "_filter", required = false) String filter, @PageableDefault Pageable pageable, HttpServletResponse response, Locale locale) throws IOException, CSVProcessingException
    {
        FTSearchCriteria searchCriteria = SearchUtils.parseSearch("true", (filter != null && !filter.isEmpty()) ? filter + "*" : null);
        // Requests one page of Integer.MAX_VALUE rows with the requested sort, so the export holds
        // every asset with policy assessments whatever page was asked for.
        org.springframework.data.domain.Page<PolicyAsset> page = m_assetService.getAssetsWithPolicyAssessments(searchCriteria, new PageRequest(0, Integer.MAX_VALUE, pageable.getSort()));
        Collection<PolicyAsset> records = page.getContent();

        Collection<AssetID> assetIDs = records
                .stream()
                .map(a -> a.getID())
                .collect(Collectors.toList());

        // One site lookup covers every asset in the export.
        Multimap<AssetID, com.belbeno.nex.nsc.site.Site> sites = m_siteService.getSites(assetIDs);

        records
                .stream()
                .forEach(a -> a.setSites(sites.get(a.getID())));

        // "Global" is the fallback when the message key is missing.
        String globalString = m_messageSource.getMessage("site.global", null, "Global", locale);

        // Each asset becomes one CSV row, with the global label available for assets in several
        // sites.
        List<PolicyScannedAssetCSVResource> exports = records
                .stream()
                .map(a -> new PolicyScannedAssetCSVResource(a, globalString))
                .collect(Collectors.toList());

        // The file name is fixed as policy-scanned-assets.csv.
        prepareResponseForCSV(response, locale, "policy-scanned-assets.csv");
        (new CSVBuilder()).buildCSV(PolicyScannedAssetCSVResource.class, exports, response.getWriter(), new ICSVColumnNameMapper()
        {
            @Override
            public String mapColumnName(String columnName)
            {
                return m_messageSource.getMessage(POLICY_SCANNED_ASSETS_CSV_PREFIX_ + columnName, null, locale);
            }
        });
    }

    /**
     * Any ScanServiceException from this controller, such as one from scanAsset, becomes a 400
     * whose body is the exception message.
     */
    @ExceptionHandler(ScanServiceException.class)
    public void handlePrivilegeException(ScanServiceException ex, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Logged at info level, with the exception attached.
        LoggerConstants.DEFAULT_LOGGER.info("Failed to execute scan service operation.", ex);
        // The status is set before the message is written, so it is sent with the body.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.getWriter().write(ex.getMessage());
    }

    /**
     * Works out which criticality tag applies to an asset and which tags may still be chosen.
     * "criticality_range" is always present. "effective_criticality" is present only when the
     * asset has a criticality tag. "highest_dynamic_criticality" is present only when one of those
     * tags comes from a dynamic source. getSelectedCriticalityTag and getTagTableDetails read
     * these keys by name.
     */
    protected Map<String, Object> getAssetCriticalityTags(Collection<IdentifiableTag> criticalityTags, Collection<IdentifiableTag> assetCriticalityTags)
    {
        // Sized for the three keys this method can set.
        Map<String, Object> tagMap = new HashMap<>(3);

        // With no assigned tag, every option is offered and no effective tag is set, so callers
        // read null for it.
        if (assetCriticalityTags.isEmpty())
        {
            tagMap.put("criticality_range", criticalityTags);
            return tagMap;
        }

        // Both stay null when none of the tags match that kind.
        IdentifiableTag maxDynamicTag = null;
        IdentifiableTag staticTag = null;

        for (IdentifiableTag assetCriticalityTag : assetCriticalityTags)
        {
            // Among dynamic tags, the one with the greatest risk modifier wins. Among static tags
            // the last one seen wins, because each overwrites staticTag.
            if (assetCriticalityTag.hasDynamicAssetSource())
            {
                // compareRiskModifier above zero means a higher modifier, so the tag with the
                // greatest modifier ends up here.
                if (maxDynamicTag == null || assetCriticalityTag.compareRiskModifier(maxDynamicTag) > 0)
                {
                    maxDynamicTag = assetCriticalityTag;
                }
            }
            else
            {
                staticTag = assetCriticalityTag;
            }
        }

        if (maxDynamicTag != null)
        {
            // Built in the order of the full criticality list.
            List<IdentifiableTag> criticalityRange = new ArrayList<>();
            for (IdentifiableTag criticalityTag : criticalityTags)
            {
                // Options below the strongest dynamic tag are dropped. With dynamic tags Medium
                // and High, only High and anything above it stay selectable.
                if (criticalityTag.compareRiskModifier(maxDynamicTag) >= 0)
                {
                    criticalityRange.add(criticalityTag);
                }
            }

            IdentifiableTag selectedTag;
            // A static tag overrides only when its modifier is strictly higher; on a tie the
            // dynamic tag stays effective.
            if (staticTag != null && staticTag.compareRiskModifier(maxDynamicTag) > 0)
            {
                selectedTag = staticTag;
            }
            else
            {
                selectedTag = maxDynamicTag;
            }

            // All three keys are set when a dynamic tag exists.
            tagMap.put("criticality_range", criticalityRange);
            tagMap.put("effective_criticality", selectedTag);
            tagMap.put("highest_dynamic_criticality", maxDynamicTag);
        }
        else
        {
            // With no dynamic tag, every option stays selectable and the static tag is the
            // effective one.
            tagMap.put("criticality_range", criticalityTags);
            // staticTag is non-null here, because at least one assigned tag exists and none is
            // dynamic.
            tagMap.put("effective_criticality", staticTag);
        }

        return tagMap;
    }

    /**
     * Returns the socket details stored on an asset's OS attributes, one per "socket." attribute.
     */
    protected List<ISocketInfo> getSocketInfoForAssetID(AssetID assetID)
    {
        // A null ID fails at once with NullPointerException.
        Objects.requireNonNull(assetID);

        // One factory parses every attribute value in this call.
        SocketInfoFactory factory = new SocketInfoFactory();

        // An empty Optional means no attributes and gives an empty list below.
        Optional<List<Attribute>> attributes = m_assetService.getAssetOperatingSystemAttributes(assetID);
        // Attributes are de-duplicated by equals, only names starting with "socket." are kept, and
        // each value is parsed as JSON. Missing attributes give an empty list.
        return attributes
                .orElse(java.util.Collections.emptyList())
                .stream()
                .distinct()
                .filter(attr -> attr.getName().startsWith("socket."))
                .map(attr -> factory.createFromJSON(attr.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));

    }

    private void getTagTableDetails(HttpServletRequest request, AssetID id) throws AssetServiceException, JsonProcessingException
    {
        // A mutable copy of the risk score map.
        Map<String, Object> riskDetails = new HashMap<>();
        // Reuses the risk score handler; the cast requires the ID value to be a Long.
        riskDetails.putAll(getAssetRiskScores((Long) id.getID()));
        request.setAttribute("riskDetails", riskDetails);

        // One lookup supplies every tag type below.
        Collection<IdentifiableTag> assetTags = m_tagService.getTags(id);
        // allTags holds custom, location and owner tags only; criticality tags are shown
        // separately.
        request.setAttribute("allTags", m_objectMapper.writeValueAsString(getTagsByType(assetTags, Arrays.asList("CUSTOM", "LOCATION", "OWNER"))));
        request.setAttribute("generalTags", getTagsByType(assetTags, Arrays.asList("CUSTOM")));
        request.setAttribute("locationTags", getTagsByType(assetTags, Arrays.asList("LOCATION")));
        request.setAttribute("ownershipTags", getTagsByType(assetTags, Arrays.asList("OWNER")));

        Collection<IdentifiableTag> assetCriticalityTags = getTagsByType(assetTags, Arrays.asList("CRITICALITY"));
        // Uses the same rules as getSelectedCriticalityTag, so both agree on the effective tag.
        Map<String, Object> assetCriticalityMap = getAssetCriticalityTags(m_tagService.getCriticalityTags(), assetCriticalityTags);

        // The selected tag is either the strongest dynamic tag or a static tag above it. So
        // whenever a dynamic tag exists, the check below holds and that dynamic tag becomes the
        // lowest choice the page may offer.
        Tag selectedTag = (Tag) assetCriticalityMap.get("effective_criticality");
        Tag highestDynamicAssetCriticalityTag = (Tag) assetCriticalityMap.get("highest_dynamic_criticality");

        Tag lowestCriticalityTag = null;
        if (selectedTag != null && highestDynamicAssetCriticalityTag != null && highestDynamicAssetCriticalityTag.compareRiskModifier(selectedTag) <= 0)
        {
            lowestCriticalityTag = highestDynamicAssetCriticalityTag;
        }

        request.setAttribute("selectedCriticalityTag", selectedTag);
        // When no dynamic tag exists this is null, and Jackson writes the string "null".
        request.setAttribute("lowestCriticalityTag", m_objectMapper.writeValueAsString(lowestCriticalityTag));
        // May be the full list or only the options at or above the strongest dynamic tag.
        request.setAttribute("criticalityTagsOptions", assetCriticalityMap.get("criticality_range"));
        // The valid types are exposed so the page can offer them when adding tags.
        request.setAttribute("tagTypes", Tag.VALID_TYPES);
    }

    /**
     * Builds paging criteria from request parameters. The given preferences are filled in here and
     * then applied to the criteria, so callers pass a fresh instance.
     */
    private AssetPageCriteria buildPageCriteria(AssetPageCriteria.PageType pageType, String sortOrder,
            int rowsPerPage, int startIndex, String sortColumn, String tableName, UserPreferences preferences)
    {
        // Any -1 sentinel switches to loading everything. rowsPerPage or startIndex of -1, as in
        // the software page's defaults, gives criteria of -1 rows from -1.
        boolean loadAll = "-1".equals(sortOrder) || rowsPerPage == -1 || startIndex == -1 || "-1".equals(sortColumn);
        // For example, rows 25 from 50 stay as they are, while any -1 turns both into -1.
        AssetPageCriteria assetPageCriteria = new AssetPageCriteria(pageType, loadAll ? -1 : rowsPerPage,
                loadAll ? -1 : startIndex);
        // The sort preference is recorded only when rowsPerPage is not -1. Direction is ascending
        // unless sortOrder is "DESC" or "yui-dt-desc", in any letter case.
        if (rowsPerPage != -1)
        {
            // true means ascending, so sortOrder "yui-dt-desc" with 25 rows records a descending
            // preference.
            boolean direction = true;
            if ((sortOrder != null && "DESC".equalsIgnoreCase(sortOrder))
                    || (sortOrder != null && "yui-dt-desc".equalsIgnoreCase(sortOrder)))
            {
                direction = false;
            }
            // The front-end column name is mapped to its back-end column before it is recorded.
            preferences.addNewColumnPreference(fromFrontEndToBackEnd(sortColumn, AssetColumnMappings.values()), direction, true);

            // Only a real page size is recorded, since -1 skips this block.
            preferences.setRowsPerPage(rowsPerPage);
        }
        // The preferences must reach the criteria before the column sort is synchronized below.
        assetPageCriteria.setColumnPreferences(preferences.getColumnIterator());
        AssetColumnSort oColumn = AssetColumnSort.getColumnSort(tableName);
        // Table names without a column sort fail here, before any query runs.
        if (oColumn == null)
        {
            throw new IllegalArgumentException("The table " + tableName + " does not contain a valid column sort.");
        }

        // Merges the table's column sort into the criteria; the preferences object is updated in
        // the process.
        synchronizeUserPreferences(assetPageCriteria, oColumn, preferences);
        return assetPageCriteria;
    }

    /**
     * Streams every asset matching the criteria as CSV, with a column layout chosen by page type.
     */
    private void writeCSV(HttpServletResponse response, String table, AssetPageCriteria.PageType type,
            AssetPageCriteria oPageCriteria, SearchCriteria searchCriteria, FTSearchCriteria ftSearchCriteria, TimeZone timeZone, Locale locale)
    {
        // The table check runs before the try, so an unknown table reaches the caller as
        // IllegalArgumentException rather than as the wrapped RuntimeException below.
        IColumnSort oColumn = findColumnSort(table, AssetColumnSort.values());
        // The lookup uses the table ID from the request.
        if (oColumn == null)
        {
            throw new IllegalArgumentException("The table " + table + " does not contain a valid column sort.");
        }
        try
        {
            // The export always covers every matching row, ignoring any paging in the criteria.
            oPageCriteria.setLoadAll(true);
            // null preferences here, so the table's stored settings apply.
            synchronizeUserPreferences(oPageCriteria, oColumn, null);
            // Headers are set before the query; a failing query still leaves them set.
            prepareResponseForCSV(response, locale, "AssetsExport.csv");
            Collection<com.belbeno.nexpose.assets.Asset> data;
            // Full-text criteria, when given, take precedence over searchCriteria.
            if (ftSearchCriteria == null)
            {
                // getB takes the records and ignores the total, since the export writes every row.
                data = m_assetService.getAssets(searchCriteria, oPageCriteria).getB();
            }
            else
            {
                data = m_assetService.getAssets(ftSearchCriteria, oPageCriteria).getB();
            }
            // Service pages get the port layout. OS pages add site and CPE columns, site pages
            // drop the site column, and all other pages add the site column only.
            switch(type)
            {
                case ASSETS_BY_SERVICE:
                    // The service layout writes IP, name, site, product and port.
                    writeServiceAssetData(data, response.getOutputStream(), locale);
                    break;
                case ASSETS_BY_OS:
                    writeAssetData(data, response.getOutputStream(), locale, true, true, timeZone);
                    break;
                case ASSETS_BY_SITE:
                    writeAssetData(data, response.getOutputStream(), locale, false, false, timeZone);
                    break;
                case ASSETS_BY_SEARCH_FILTER:
                    writeAssetData(data, response.getOutputStream(), locale, true, false, timeZone);
                    break;
                default:
                    writeAssetData(data, response.getOutputStream(), locale, true, false, timeZone);
                    break;
            }
        }
        catch (Exception oE)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error writing the CSV format file to the response", oE);
            // Every failure surfaces with the session-expired message, whatever its cause.
            throw new RuntimeException(m_messageSource.getMessage("sessionHasExpired.error", null, locale));
        }
    }

    /**
     * Shorthand for exports with no search or full-text criteria.
     */
    private void writeCSV(HttpServletResponse response, String table, AssetPageCriteria.PageType type,
            AssetPageCriteria oPageCriteria, TimeZone timeZone, Locale locale)
    {
        writeCSV(response, table, type, oPageCriteria, null, null, timeZone, locale);
    }

    /**
     * Writes a header row, then one row per asset. withSite and withCPE guard both the header and
     * the cells, so the columns stay aligned.
     */
    private void writeAssetData(Collection<com.belbeno.nexpose.assets.Asset> assetData,
            ServletOutputStream outputStream, Locale locale,
            boolean withSite, boolean withCPE, TimeZone timeZone) throws IOException
    {
        // Checked before any CSV text is written, so a bad argument leaves the body empty.
        if (assetData == null)
        {
            throw new IllegalArgumentException("The asset data cannot be null");
        }

        if (outputStream == null)
        {
            throw new IllegalArgumentException("The output stream to write the asset data cannot be null");
        }

        // SHORT style in the request locale, such as "3/4/21" in a US English locale.
        DateFormat oDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // OutputStreamWriter with no charset argument uses the platform default charset. The
        // writer is closed when the block ends.
        try (CSVWriter oWriter = new CSVWriter(new OutputStreamWriter(outputStream)))
        {
            // The header order here must match the cell order in each row below.
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_IP.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_NAME.getExportColumnKey(), null, locale));
            if (withSite)
            {
                oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.SITE_NAME.getExportColumnKey(), null, locale));
            }
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_OS_NAME.getExportColumnKey(), null, locale));
            if (withCPE)
            {
                oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.CPE.getExportColumnKey(), null, locale));
            }
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.EXPLOIT_COUNT.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.MALWARE_COUNT.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.VULN_COUNT.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.RISK_SCORE.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.LAST_SCAN_DATE.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_ASSESSED.getExportColumnKey(), null, locale));
            // Ends the header row before any asset rows.
            oWriter.endRow();

            for (com.belbeno.nexpose.assets.Asset assetDTO : assetData)
            {
                // The asset is wrapped in a DTO only so the IP helper can read its host type and
                // IP.
                oWriter.cell(getAssetIpOrAltText(new AssetDTO(assetDTO), locale));
                oWriter.cell(assetDTO.getAssetName() == null ? "" : assetDTO.getAssetName());
                if (withSite)
                {
                    List<Site> sites = assetDTO.getSites();
                    // Exactly one site prints its name; zero or several sites print the global
                    // label.
                    if (sites.size() == 1)
                    {
                        oWriter.cell(sites.get(0).getName());
                    }
                    else
                    {
                        oWriter.cell(m_messageSource.getMessage("site.global", null, locale));
                    }
                }
                oWriter.cell(assetDTO.getAssetOSName() == null ? "" : assetDTO.getAssetOSName());
                if (withCPE)
                {
                    oWriter.cell(assetDTO.getAssetCPEName() == null ? "" : assetDTO.getAssetCPEName());
                }
                // Counts are written in plain decimal form.
                oWriter.cell(Integer.valueOf(assetDTO.getExploitCount()).toString());
                oWriter.cell(Integer.valueOf(assetDTO.getMalwareCount()).toString());
                oWriter.cell(Integer.valueOf(assetDTO.getVulnCount()).toString());
                // Float's own text form, so a score of 512.5 prints as "512.5".
                oWriter.cell(Float.valueOf(assetDTO.getRiskScore()).toString());
                oDateFormat.setTimeZone(timeZone);
                // The zone's fixed DST savings is subtracted whatever the season of the scan date.
                // For a zone with one hour of savings that is 3,600,000 ms, so a scan at 00:30
                // local time prints as the previous day. Zones without DST subtract 0. Only the
                // SHORT date is printed, so the shift only shows near midnight.
                Long adjustedTime = assetDTO.getLastScanDate() - oDateFormat.getTimeZone().getDSTSavings();   // Adjusting dst to use this Date constructor
                oWriter.cell(oDateFormat.format(new Date(adjustedTime)));
                // Written as "true" or "false".
                oWriter.cell(Boolean.toString(assetDTO.isAssessed()));
                oWriter.endRow();
            }
        }
    }

    /**
     * Uses the service layout: IP, name, site, product and port.
     */
    private void writeServiceAssetData(Collection<com.belbeno.nexpose.assets.Asset> assetData,
            ServletOutputStream outputStream, Locale locale) throws IOException
    {
        if (assetData == null)
        {
            throw new IllegalArgumentException("The DTO used to retrieve the asset data cannot be null");
        }

        if (outputStream == null)
        {
            throw new IllegalArgumentException("The output stream to write the asset data cannot be null");
        }

        // The writer is closed when the block ends.
        try (CSVWriter oWriter = new CSVWriter(new OutputStreamWriter(outputStream)))
        {
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_IP.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_NAME.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.SITE_NAME.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.PRODUCT.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.PORT.getExportColumnKey(), null, locale));
            oWriter.endRow();

            for (com.belbeno.nexpose.assets.Asset assetDTO : assetData)
            {
                List<Site> sites = assetDTO.getSites();
                oWriter.cell(getAssetIpOrAltText(new AssetDTO(assetDTO), locale));
                oWriter.cell(assetDTO.getAssetName() == null ? "" : assetDTO.getAssetName());
                if (sites.size() == 1)
                {
                    oWriter.cell(sites.get(0).getName());
                }
                else if (sites.size() > 1)
                {
                    oWriter.cell(m_messageSource.getMessage("site.global", null, locale));
                }
                oWriter.cell(assetDTO.getProductName() == null ? "" : assetDTO.getProductName());
                // String.valueOf writes the port number as plain text.
                oWriter.cell(String.valueOf(assetDTO.getPort()));
                oWriter.endRow();
            }
        }
    }
    
    /**
     * Overload for a plain collection whose size is the whole result.
     */
    @SuppressWarnings("unchecked")
    protected Page<AssetDTO> convertAssetToDTOs(PageCriteria criteria, Collection<com.belbeno.nexpose.assets.Asset> assetCollection)
    {
        Collection<com.belbeno.nexpose.assets.Asset> assets = assetCollection;
        // The total here is the collection size, so this overload fits collections that are not
        // paged.
        int total = assets.size();
        List<AssetDTO> assetDTOs = new ArrayList<AssetDTO>();
        for (com.belbeno.nexpose.assets.Asset asset : assets)
        {
            assetDTOs.add(new AssetDTO(asset));
        }
        // addSiteInformation fills each DTO in place before the page is built.
        addSiteInformation(assetDTOs);
        Page<AssetDTO> oPage = Page.buildPage(total, assetDTOs, criteria);
        // The page reports its sort column in front-end terms, the reverse of buildPageCriteria.
        oPage.setSortColumn(fromBackEndToFrontEnd(oPage.getSortColumn(), AssetColumnMappings.values()));
        return oPage;
    }

    /**
     * Overload for the count-and-records pair the paged service calls return.
     */
    @SuppressWarnings("unchecked")
    protected Page<AssetDTO> convertAssetToDTOs(PageCriteria criteria, Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assetCollection)
    {
        // The total comes from the service's count, not the number of records returned, so paging
        // can show the full result size.
        int total = (int) assetCollection.getA();
        // The unchecked cast is why the overload suppresses warnings.
        Collection<com.belbeno.nexpose.assets.Asset> assets = (Collection<com.belbeno.nexpose.assets.Asset>) assetCollection.getB();
        List<AssetDTO> assetDTOs = new ArrayList<AssetDTO>();

        for (com.belbeno.nexpose.assets.Asset asset : assets)
        {
            assetDTOs.add(new AssetDTO(asset));
        }
        addSiteInformation(assetDTOs);
        Page<AssetDTO> oPage = Page.buildPage(total, assetDTOs, criteria);
        oPage.setSortColumn(fromBackEndToFrontEnd(oPage.getSortColumn(), AssetColumnMappings.values()));
        return oPage;
    }

    /**
     * Runs a structured search with the given paging and returns the DTO page, with sites attached
     * and the sort column mapped to front-end names.
     */
    private Page<AssetDTO> fetchFilteredAssets(SearchCriteria searchCriteria, AssetPageCriteria assetPageCriteria)
            throws AssetServiceException
    {
        Pair<Integer, Collection<com.belbeno.nexpose.assets.Asset>> assets = m_assetService.getAssets(searchCriteria,
                assetPageCriteria);
        // Unboxed from Integer, so a null count would fail here.
        int total = assets.getA();
        List<AssetDTO> assetDTOs = new ArrayList<AssetDTO>();
        for (com.belbeno.nexpose.assets.Asset asset : assets.getB())
        {
            assetDTOs.add(new AssetDTO(asset));
        }
        addSiteInformation(assetDTOs);
        Page<AssetDTO> oPage = Page.buildPage(total, assetDTOs, assetPageCriteria);
        oPage.setSortColumn(fromBackEndToFrontEnd(oPage.getSortColumn(), AssetColumnMappings.values()));
        return oPage;
    }

    /**
     * Type matching is exact and case-sensitive, and input order is kept.
     */
    private List<IdentifiableTag> getTagsByType(Collection<IdentifiableTag> assetTags, List<String> type)
    {
        // A new list, so callers may change it without touching assetTags.
        List<IdentifiableTag> returnTags = new ArrayList<IdentifiableTag>();
        for (IdentifiableTag asset : assetTags)
        {
            if (type.contains(asset.getType()))
            {
                returnTags.add(asset);
            }
        }
        return returnTags;
    }
    
    /**
     * Returns the IP text for one CSV cell, with mobile alt text or an empty string as fallbacks.
     */
    private String getAssetIpOrAltText(AssetDTO assetDTO, Locale locale)
    {
        // Mobile assets show the alt text instead of an IP, and a missing IP becomes an empty
        // cell.
        if (HostType.MOBILE.equals(assetDTO.getHostType()))
        {
            return m_messageSource.getMessage("asset.hostType.mobile.alttext", null, locale);
        }
        return assetDTO.getAssetIP() == null ? "" : assetDTO.getAssetIP();
    }

    /**
     * The tag export adds the tag name and how the tag reached each asset. Headers are set here
     * directly rather than through prepareResponseForCSV.
     */
    private void writeAssetData(HttpServletResponse response, Tag tag, Collection<Pair<AssetDTO, Collection<String>>> assetData, Locale locale, TimeZone timeZone) throws IOException
    {
        if (assetData == null)
        {
            throw new IllegalArgumentException("The asset data cannot be null");
        }

        // Taken before the headers are set below.
        ServletOutputStream outputStream = response.getOutputStream();
        if (outputStream == null)
        {
            throw new IllegalArgumentException("The output stream to write the asset data cannot be null");
        }

        // The content type is "plain/text" as written.
        response.setContentType("plain/text");
        // The file name is fixed as TagAssets.csv.
        response.setHeader("Content-Disposition", "attachment; filename=" + "TagAssets.csv");
        response.setLocale(locale);
        // The encoding is set after the output stream was taken.
        response.setCharacterEncoding("UTF-8");

        // SHORT style in the request locale, as in the other asset export.
        DateFormat oDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);

        try (CSVWriter oWriter = new CSVWriter(new OutputStreamWriter(outputStream)))
        {

            // The tag name column comes first, before the asset columns.
            oWriter.cell(m_messageSource.getMessage("context.tag.name.lowercase.label", null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_IP.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_NAME.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage("Tag.Associations", null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.SITE_NAME.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.ASSET_OS_NAME.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.EXPLOIT_COUNT.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.MALWARE_COUNT.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.VULN_COUNT.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.RISK_SCORE.getExportColumnKey(), null, locale));
            oWriter.cell(m_messageSource.getMessage(AssetColumnMappings.LAST_SCAN_DATE.getExportColumnKey(), null, locale));
            oWriter.endRow();

            for (Pair<AssetDTO, Collection<String>> pairTagToAssetData : assetData)
            {
                AssetDTO assetDTO = pairTagToAssetData.getA();
                // The tag name is repeated on every row.
                oWriter.cell(tag.getName());
                oWriter.cell(getAssetIpOrAltText(assetDTO, locale));
                oWriter.cell(assetDTO.getAssetName() == null ? "" : assetDTO.getAssetName());
                if (!pairTagToAssetData.getB().isEmpty())
                {
                    final Set<String> tagAssociations = new HashSet<>();
                    for (String association : pairTagToAssetData.getB())
                    {
                        // Source codes: "S" is site, "G" is asset group, "C" is search criteria,
                        // and anything else is asset. Labels go through a HashSet, so duplicates
                        // collapse and their order is not fixed.
                        switch (association)
                        {
                            case "S":
                                tagAssociations.add(m_messageSource.getMessage("Site", null, locale));
                                break;
                            case "G":
                                tagAssociations.add(m_messageSource.getMessage("Asset.Group", null, locale));
                                break;
                            case "C":
                                tagAssociations.add(m_messageSource.getMessage("search.searchcriteria", null, locale));
                                break;
                            default:
                                tagAssociations.add(m_messageSource.getMessage("Asset", null, locale));
                                break;

                        }
                    }
                    // Joined with commas, such as "Site,Asset".
                    oWriter.cell(StringUtils.arrayToCommaDelimitedString(tagAssociations.toArray()));
                }
                List<SitePermissionDTO> permissions = assetDTO.getSitePermissions();
                if (permissions.size() == 1)
                {
                    oWriter.cell(permissions.get(0).getSiteName());
                }
                else if (permissions.size() > 1)
                {
                    oWriter.cell(m_messageSource.getMessage("site.global", null, locale));
                }
                oWriter.cell(assetDTO.getAssetOSName() == null ? "" : assetDTO.getAssetOSName());
                oWriter.cell(Integer.valueOf(assetDTO.getExploitCount()).toString());
                oWriter.cell(Integer.valueOf(assetDTO.getMalwareCount()).toString());
                oWriter.cell(Integer.valueOf(assetDTO.getVulnCount()).toString());
                oWriter.cell(Float.valueOf(assetDTO.getRiskScore()).toString());
                oDateFormat.setTimeZone(timeZone);
                // This applies the same DST shift as the asset CSV: in a zone with one hour of
                // savings, every last-scan timestamp moves back 3,600,000 ms before its date is
                // printed.
                Long adjustedTime = assetDTO.getLastScanDate() - oDateFormat.getTimeZone().getDSTSavings();   // Adjusting dst to use this Date constructor
                oWriter.cell(oDateFormat.format(new Date(adjustedTime)));
                oWriter.endRow();
            }
        }
    }

    /**
     * Pairs each asset on the page with how the tag reached it, the same way fetchAssetsByTag
     * does.
     */
    private Collection<Pair<AssetDTO, Collection<String>>> getAssetsAssociations(IdentifiableTag tag,
            Page<AssetDTO> oPage)
    {
        Collection<AssetID> assetIDs = new ArrayList<>();
        for (AssetDTO asset : oPage.getRecords())
        {
            assetIDs.add(asset.getAssetID());
        }
        // One source lookup covers every asset on the page.
        Map<AssetID, Collection<String>> assetSources = m_tagService.getTagAssetSources(tag.getID(), assetIDs);
        Collection<Pair<AssetDTO, Collection<String>>> collection = new ArrayList<>();

        for (AssetDTO assetDTO : oPage.getRecords())
        {
            Collection<String> sources = assetSources.get(assetDTO.getAssetID());
            // The raw Pair constructor builds the pair without type checks.
            collection.add(new Pair(assetDTO, sources));
        }

        return collection;
    }

    /**
     * Attaches each asset's sites and the current user's rights on them, using one site lookup and
     * one privilege lookup for the whole batch.
     */
    private Collection<AssetDTO> addSiteInformation(Collection<AssetDTO> assetData)
    {
        // A set, so an asset listed twice is looked up once.
        Set<AssetID> assetIDs = new HashSet<AssetID>();
        for (AssetDTO asset : assetData)
        {
            assetIDs.add(asset.getAssetID());
        }
        // One site lookup covers every asset in the batch.
        Multimap<AssetID, Site> sites = m_assetService.getAssetSites(assetIDs);
        // Get the site list for each asset, then ask for the visible site permissions from the user service,
        // then add the sitePermissionDTO from there into the assetdto.
        Set<SiteID> siteIDs = new HashSet<SiteID>();
        for (Site site : sites.values())
        {
            siteIDs.add(site.getID());
        }
        // One privilege lookup covers every site of every asset in the batch.
        Map<SiteID, SitePrivileges> sitePrivileges = m_userPrivilegeRepository
                .getSitePrivileges(m_userProvider.getUser().getID(), siteIDs);

        for (AssetDTO asset : assetData)
        {
            Collection<Site> siteCollection = sites.get(asset.getAssetID());
            // Guava's Multimap.get returns an empty collection rather than null, so every asset
            // gets a permission list, possibly empty.
            if (siteCollection != null)
            {
                final List<SitePermissionDTO> sitePermissions = new ArrayList<SitePermissionDTO>();
                asset.setSitePermission(sitePermissions);
                for (Site site : siteCollection)
                {
                    SitePermissionDTO sitePermissionDTO = new SitePermissionDTO();
                    sitePermissionDTO.setSiteID(site.getID());
                    sitePermissionDTO.setSiteName(site.getName());
                    sitePermissions.add(sitePermissionDTO);
                    SitePrivileges sitePrivilege = sitePrivileges.get(site.getID());
                    // Check if the current user has permissions for this site, leave those flags blank if the user has no permissions.
                    if (sitePrivilege != null)
                    {
                        sitePermissionDTO.setCanDeleteAssets(sitePrivilege.hasPrivilege(Privilege.SITE_PURGE_ASSET_DATA));
                        sitePermissionDTO.setViewable(sitePrivilege.canViewSite());
                    }
                    else
                    {
                        // Sites missing from the privilege map are marked neither viewable nor
                        // deletable.
                        sitePermissionDTO.setCanDeleteAssets(false);
                        sitePermissionDTO.setViewable(false);
                    }
                }
            }
        }

        return assetData;
    }

    /**
     * Picks the host name used as an asset's display label. For names A from DNS and B from
     * TARGET, B is returned in any iteration order.
     */
    private static HostName getBestHostName(Set<HostName> hostNames)
    {
        HostName hostName = null;

        for (HostName name : hostNames)
        {
            // A TARGET-sourced name always takes over, even after another name was chosen; with
            // several TARGET names, the last one iterated wins. Otherwise the first name iterated
            // is kept, because both later branches only act while nothing is chosen. An empty set
            // gives null.
            if("TARGET".equals(name.getSource()))
            {
                hostName = name;
            }
            else if(hostName == null && ("NETBIOS".equals(name.getSource()) || "DNS".equals(name.getSource())))
            {
                hostName = name;
            }
            else if(hostName == null)
            {
                hostName = name;
            }

        }

        return hostName;
    }

    /**
     * A null OS shows the localized "Unknown".
     */
    private String getOSType(OperatingSystem os, Locale locale)
    {
        return os != null ? os.getDescription() : m_messageSource.getMessage("Unknown", null, locale);

    }

    /**
     * Returns the image key for an OS: "Mac OS X" as family gives "mac_os_x", and a product of
     * "Windows Server" with no family gives "windows".
     */
    private String getOSImage(OperatingSystem os)
    {
        // Stays null for a null OS.
        String osImage = null;

        if(os != null) {
            // Prefers the family, formatted as in forwardNodeSummary. Without a family, it uses
            // the first word of the product, lowercased ("Windows Server" gives "windows").
            // Returns null when both are empty.
            osImage = !Strings.isNullOrEmpty(os.getFamily()) ? os.getFamily().toLowerCase().replace(" ", "_").replace("/", "_") : (!Strings.isNullOrEmpty(os.getProduct()) ? os.getProduct().split(" ")[0].toLowerCase() : null);
        }

        return osImage;
    }

    /**
     * Maps between the two HostType enums by constant name. A null value, or a name missing from
     * the fingerprint enum, gives UNKNOWN.
     */
    private static HostType fromHostType(com.belbeno.model.asset.types.HostType hostType)
    {
        if (hostType == null)
        {
            return HostType.UNKNOWN;
        }

        // A linear scan by name, so the model's MOBILE constant returns the fingerprint MOBILE
        // constant.
        for ( HostType eHostType: HostType.values() )
        {
            if ( eHostType.name().equals(hostType.name()) )
            {
                return eHostType;
            }
        }

        return HostType.UNKNOWN;
    }
}
