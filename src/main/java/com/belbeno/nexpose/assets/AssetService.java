/*
 * Serves asset, node, site and scan data to callers, mostly by forwarding each request to one of
 * several repositories that are injected through setters before use. A few methods do their own
 * work. The SearchCriteria form of getAssets checks the current user's group or site view
 * privilege and returns null when the check fails. removeAssets deletes assets inside a
 * transaction, cleans up vulnerability exceptions and asset manager entries, and only after commit
 * queues a group update and runs a silo task that notifies the listener and posts one event per
 * deleted asset. getIngestedNodes merges summaries from a live scan ingestor with repository rows
 * and pages the combined list in memory.
 */
package com.belbeno.nexpose.assets;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.EventBus;
import com.belbeno.contracts.Contracts;
import com.belbeno.fingerprint.HostType;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.Database;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyEvaluation;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.AssetHistory;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.node.NodeRepository;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.domain.policy.PolicyAssetSummary;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.domain.vulnerability.exception.InvalidVulnerabilityException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetImportID;
import com.belbeno.nex.nsc.asset.AssetImportRepository;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemRepository;
import com.belbeno.nex.nsc.asset.os.OperatingSystemSummary;
import com.belbeno.nex.nsc.asset.service.IdentifiableService;
import com.belbeno.nex.nsc.asset.service.ServiceTypeID;
import com.belbeno.nex.nsc.asset.software.IdentifiableSoftware;
import com.belbeno.nex.nsc.asset.software.SoftwareRepository;
import com.belbeno.nex.nsc.asset.web.IdentifiableWebApplication;
import com.belbeno.nex.nsc.asset.web.WebApplicationID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assessments.AssetCollectionAssessmentTrend;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.assetmanager.AssetManagerUtil;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.node.repo.NodeRepositoryException;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.risk.AssetNodeRisk;
import com.belbeno.nexpose.risk.RiskRepository;
import com.belbeno.nexpose.scan.IConsoleScanDirectorProvider;
import com.belbeno.nexpose.scan.IScanDataServiceProvider;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.vulnexception.IVulnerabilityExceptionService;
import com.belbeno.nexpose.vulnexception.VulnerabilityExceptionServiceException;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;
import com.belbeno.scan.ingestor.normalizer.AssetIngestedSummary;
import com.belbeno.scan.log.id.ScanNodeIDType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.PagedListHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring-managed service whose collaborators are all set through the setters below. Any
 * collaborator that is never set stays null, and the first method that uses it fails with a
 * NullPointerException.
 */
@Service
public class AssetService {
	private IVulnerabilityExceptionService m_vulnExceptionService;
	private AssetManagerUtil m_assetManagerUtil;
	private AssetGroupUpdateManager m_assetGroupUpdateManager;
	private IConsoleScanDirectorProvider m_consoleScanDirectorProvider;
	private RiskRepository m_riskRepository;
	private ISiloIDProvider m_siloIDProvider;
	private NodeRepository m_nexNodeRepository;
	/**
	 * Node repository from the nexpose package, used for per-node reads such as software, files,
	 * policy results and host types. It is distinct from m_nexNodeRepository, which this class
	 * uses only for service configurations.
	 */
	private com.belbeno.nexpose.node.NodeRepository m_nodeRepository;
	private TagRepository m_tagRepository;
	private IRequestUserProvider m_userProvider;
	/**
	 * Domain-level asset repository that backs most per-asset detail reads. m_assetRepository, the
	 * same-package AssetRepository, backs the list, paging, trend and delete operations.
	 */
	private com.belbeno.nex.domain.asset.AssetRepository m_nexAssetRepository;
	private  AssetRepository m_assetRepository;
	private AssetGroupRepository m_assetGroupRepository;
	private ScanConfigRepository m_scanConfigRepository;
	private SiteRepository m_siteRepository;
	private UserPrivilegeRepository m_privilegeRepository;
	/**
	 * Used only by removeAssets, which runs the post-delete notification task on it after the
	 * transaction commits.
	 */
	private ExecutorService m_taskExecutor;
	private SoftwareRepository m_softwareRepository;
	private OperatingSystemRepository m_operatingSystemRepository;
	private AssetImportRepository m_nexAssetImportRepository;
	/**
	 * Receives the assetsDeleted callback from the task that removeAssets schedules after commit.
	 */
	private IAssetListener m_assetListener; 
	private IScanDataServiceProvider m_scanDataServiceProvider;
	/**
	 * Receives one AssetEvent for each asset that removeAssets actually deleted.
	 */
	private EventBus m_eventBus;

	public void setVulnerabilityExceptionService(IVulnerabilityExceptionService vulnExceptionService) {
		m_vulnExceptionService = vulnExceptionService;
	}

	public void setSoftwareRepository(SoftwareRepository softwareRepository) {
		m_softwareRepository = softwareRepository;
	}

	public void setRiskRepository(RiskRepository riskRepository) {
		m_riskRepository = riskRepository;
	}

	public void setOperatingSystemRepository(OperatingSystemRepository operatingSystemRepository) {
		m_operatingSystemRepository = operatingSystemRepository;
	}

	public void setRequestUserProvider(IRequestUserProvider userProvider) {
		m_userProvider = userProvider;
	}

	public void setUserPrivilegeRepository(UserPrivilegeRepository privilegeRepository) {
		m_privilegeRepository = privilegeRepository;
	}

	public void setTaskExecutor(ExecutorService taskExecutor) {
		m_taskExecutor = taskExecutor;
	}

	public void setAssetRepository(AssetRepository assetRepository) {
		m_assetRepository = assetRepository;
	}

	public void setAssetManagerUtil(AssetManagerUtil assetManagerUtil) {
		m_assetManagerUtil = assetManagerUtil;
	}

	public void setAssetGroupUpdateManager(AssetGroupUpdateManager assetGroupUpdateManager) {
		m_assetGroupUpdateManager = assetGroupUpdateManager;
	}

	public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository) {
		m_assetGroupRepository = assetGroupRepository;
	}

	public void setAssetListener(IAssetListener assetListener) {
		m_assetListener = assetListener;
	}

	public void setConsoleScanDirectorProvider(IConsoleScanDirectorProvider provider) {
		m_consoleScanDirectorProvider = Contracts.nonNullValue(provider, "ISconsoleScanDirectorProvider");
	}

	public void setNodeRepository(com.belbeno.nexpose.node.NodeRepository nodeRepository) {
		m_nodeRepository = nodeRepository;
	}

	public void setNexNodeRepository(NodeRepository nexNodeRepository) {
		m_nexNodeRepository = nexNodeRepository;
	}

	public void setScanConfigRepository(ScanConfigRepository scanConfigRepository) {
		m_scanConfigRepository = scanConfigRepository;
	}

	public void setSiteRepository(SiteRepository siteRepository) {
		m_siteRepository = siteRepository;
	}

	public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
		m_siloIDProvider = siloIDProvider;
	}

	public void setEventBus(EventBus eventBus) {
		m_eventBus = eventBus;
	}

	public void setTagRepository(TagRepository repository) {
		// Rejects null at wiring time with a NullPointerException, so a missing tag repository
		// shows up during setup rather than during the daily membership update.
		m_tagRepository = Objects.requireNonNull(repository, "The tagRepository parameter cannot be null");
	}

	public void setNexAssetRepository(com.belbeno.nex.domain.asset.AssetRepository nexAssetRepository) {
		m_nexAssetRepository = nexAssetRepository;
	}

	public void setNexAssetImportRepository(AssetImportRepository repository) {
		// Null is rejected here as well, so both asset import creation methods can rely on the
		// repository being present.
		m_nexAssetImportRepository = Objects.requireNonNull(repository);
	}

	public Multimap<AssetID, Site> getAssetSites(Collection<AssetID> assetIds) {
		return m_assetRepository.getAssetSites(assetIds);
	}

	public Multimap<NodeID, Site> getNodeSites(Collection<NodeID> nodeIDs) {
		return m_assetRepository.getNodeSites(nodeIDs);
	}

	public int getTaggedAssetCount() {
		return m_nexAssetRepository.getTaggedAssetCount();
	}

	public List<OperatingSystemSummary> getAssetOperatingSystems() {
		return m_operatingSystemRepository.getOSDetails();
	}

	/**
	 * Overloaded on the ID type. An AssetID is resolved by the same-package asset repository,
	 * while the NodeID overload below goes to the node repository.
	 */
	public List<Fingerprint<IdentifiableOperatingSystem>> getAssetOperatingSystems(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_assetRepository.getAssetOperatingSystems(assetID);
	}

	public List<Fingerprint<IdentifiableOperatingSystem>> getAssetOperatingSystems(
			@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID assetID) {
		return m_nodeRepository.getNodeOperatingSystems(assetID);
	}

	/**
	 * The map pairs each piece of software with a String value; the repository decides what that
	 * string holds.
	 */
	public Map<IdentifiableSoftware, String> getNodeSoftware(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		return m_nodeRepository.getNodeSoftware(nodeID);
	}

	public List<File> getNodeFiles(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		return m_nodeRepository.getNodeFiles(nodeID);
	}

	public List<String> getNodeDatabaseNames(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		return m_nodeRepository.getNodeDatabaseNames(nodeID);
	}

	public List<Pair<IdentifiableService, Pair<EndpointNaturalID, Map<String, Integer>>>> getNodeServiceSynopsis(
			@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeId) {
		return m_nodeRepository.getNodeEndpointServiceSynopsis(nodeId);
	}

	public List<String> getNodeUserNames(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		return m_nodeRepository.getNodeUserNames(nodeID);
	}

	public List<String> getNodeGroupNames(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		return m_nodeRepository.getNodeGroupNames(nodeID);
	}

	/**
	 * Carries no RequiresPrivilege annotation, unlike the per-node reads around it, and simply
	 * passes the list of OS IDs through.
	 */
	public List<String> getOSProduct(List<Long> osIDList) {
		return m_operatingSystemRepository.getOSProduct(osIDList);
	}

	public List<IdentifiableSoftware> getSoftware(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_softwareRepository.getSoftware(assetID);
	}

	public List<UserGroup> getUserGroups(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetUserGroups(assetID);
	}

	public List<User> getUsers(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetUsers(assetID);
	}

	public Set<IdentifiableWebApplication> getWebApplications(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, EndpointNaturalID endpointNaturalID) {
		return m_nexAssetRepository.getAssetWebApplications(assetID, endpointNaturalID);
	}

	public IdentifiableWebApplication getWebApplication(WebApplicationID applicationID) {
		return m_nexAssetRepository.getAssetWebApplication(applicationID);
	}

	public List<User> getAssetEndpointUsers(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID,
			EndpointNaturalID endpointID) {
		return m_nexAssetRepository.getAssetEndpointUsers(assetID, endpointID);
	}

	public List<UserGroup> getAssetEndpointUserGroups(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, EndpointNaturalID endpointID) {
		return m_nexAssetRepository.getAssetEndpointUserGroups(assetID, endpointID);
	}

	public List<LegacyPolicyEvaluation> getPolicyEvaluations(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_assetRepository.getAssetLegacyPolicyResults(assetID);
	}

	public List<LegacyPolicyEvaluation> getPolicyEvaluations(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		return m_nodeRepository.getAssetLegacyPolicyResults(nodeID);
	}

	/**
	 * Both arguments are checked up front, so a null fails here with a named NullPointerException
	 * instead of somewhere inside the repository query.
	 */
	public Pair<Integer, Collection<Asset>> getAssets(FTSearchCriteria ftSearch, AssetPageCriteria criteria) {
		Objects.requireNonNull(ftSearch, "The ftSearch parameter cannot be null");
		Objects.requireNonNull(criteria, "The criteria parameter cannot be null");
		return m_assetRepository.getAssets(ftSearch, criteria);
	}

	public Map<EndpointNaturalID, Map<String, String>> getServiceConfigurations(
			@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID, ServiceTypeID serviceTypeID) {
		return m_nexNodeRepository.getServiceConfigurations(nodeID, serviceTypeID);
	}

	public Map<EndpointNaturalID, Map<String, String>> getServiceConfigurations(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, ServiceTypeID serviceTypeID) {
		return m_nexAssetRepository.getServiceConfigurations(assetID, serviceTypeID);
	}

	public Map<Endpoint, IdentifiableService> getAssetServices(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetServices(assetID);
	}

	public int getAssetEndpointServiceVulnerabilityCount(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, EndpointNaturalID endpointNatrualID) {
		return m_nexAssetRepository.getAssetEndpointVulnerabilitiesCount(assetID, endpointNatrualID);
	}

	public Map<IdentifiableService, Integer> getAssetServices() {
		return m_nexAssetRepository.getAssetServices();
	}

	public Map<IdentifiableService, Integer> getAssetServices(AssetPageCriteria criteria) {
		Objects.requireNonNull(criteria, "The page criteria cannot be null.");
		return m_nexAssetRepository.getAssetServices(criteria);
	}

	/**
	 * Before querying, looks at the page type and does an explicit privilege check for group and
	 * site listings; every other page type goes straight to the repository. A missing key or a
	 * failed check returns null rather than throwing, so callers must treat null as "nothing
	 * visible".
	 */
	public Pair<Integer, Collection<Asset>> getAssets(SearchCriteria filter, AssetPageCriteria criteria) {
		Objects.requireNonNull(criteria, "The page criteria cannot be null.");

		AssetPageCriteria.PageType pageType = criteria.getPageType();

		if (pageType.equals(AssetPageCriteria.PageType.ASSETS_BY_GROUP)) {
			// The key map value is cast to Integer. A value stored under "groupID" with a
			// different type would throw ClassCastException here.
			Integer assetGroupID = (Integer) criteria.getKeyMap().get("groupID");

			if (assetGroupID == null) {
				return null;
			}

            // Example: with keyMap {"groupID": 7}, a user lacking GROUP_VIEW in the GROUP scope
            // for 7 gets null, and the repository is never queried.
            if (!m_privilegeRepository.hasPrivilege(m_userProvider.getUser().getUserID(), Privilege.GROUP_VIEW,
                    PrivilegeScope.GROUP, assetGroupID)) {
                return null;
            }
		} else if (pageType.equals(AssetPageCriteria.PageType.ASSETS_BY_SITE)) {
			// Same pattern for site listings: keyMap {"siteID": 3} needs SITE_VIEW in SITE scope
			// for 3. A missing "siteID" also yields null.
			Integer siteID = (Integer) criteria.getKeyMap().get("siteID");

			if (siteID == null) {
				return null;
			}

            if (!m_privilegeRepository.hasPrivilege(m_userProvider.getUser().getUserID(), Privilege.SITE_VIEW,
                    PrivilegeScope.SITE, siteID)) {
                return null;
            }
		}

		return m_assetRepository.getAssets(filter, criteria);
	}

	public Page<IdentifiableAsset> getAssets(Pageable pageable) {
		return m_nexAssetRepository.getAssets(pageable);
	}

	public Page<IdentifiableAsset> getAssetsForSite(SiteID siteID, Pageable pageable) {
		return m_nexAssetRepository.getAssetsForSite(siteID, pageable);
	}

	/**
	 * Wraps the domain asset together with the requested ID, so the returned IdentifiableAsset
	 * always carries the caller's AssetID. Null comes back when the repository has no such asset.
	 */
	public IdentifiableAsset getAsset(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		com.belbeno.model.asset.Asset asset = m_nexAssetRepository.getAsset(assetID);
		return asset == null ? null : new IdentifiableAsset(assetID, asset);
	}

	public com.belbeno.model.asset.assessment.AssetAssessment getAssetAssessment(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetAssessment(assetID);
	}

	public VulnerabilityAssessment getVulnerabilityAssessment(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getVulnerabilityAssessment(assetID);
	}

	public PolicyAsset getAssetWithPolicySynopsis(AssetID assetID) {
		return m_nexAssetRepository.getAssetWithPolicySynopsis(assetID);
	}

	@Deprecated
	public Asset getLegacyAsset(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_assetRepository.getAsset(assetID);
	}

	public List<File> getAssetFiles(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetFiles(assetID);
	}

	public List<Database> getAssetDatabases(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetDatabases(assetID);
	}

	public List<UniqueID> getAssetUniqueIDs(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetUniqueIDs(assetID);
	}

	public Pair<Integer, List<Asset>> getAssets(@RequiresPrivilege(Privilege.SITE_VIEW) SiteID siteID,
			Pageable pageable) {
		return m_assetRepository.getAssets(siteID, pageable);
	}

	/**
	 * Resolves the node first, then loads its owning asset through node.getAssetID() and attaches
	 * the node to that asset. If either lookup finds nothing the result is null. A
	 * NodeRepositoryException is wrapped in AssetServiceException.
	 */
	public Asset getAsset(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) throws AssetServiceException {
		try {
			Node node = m_nodeRepository.getNode(nodeID);

			if (node == null) {
				return null;
			}

			Asset asset = m_assetRepository.getAsset(node.getAssetID());

			if (asset == null) {
				return null;
			}

			// The asset returned by the repository is modified in place by adding the node before
			// it is handed back.
			asset.addNode(node);

			return asset;
		} catch (NodeRepositoryException e) {
			throw new AssetServiceException(e);
		}
	}

	/**
	 * An empty collection returns an immutable empty list without touching the repository. A null
	 * collection is not guarded and throws NullPointerException at isEmpty().
	 */
	public List<Asset> getAssets(@RequiresPrivilege(Privilege.ASSET_VIEW) Collection<AssetID> assetIDs) {
		if (assetIDs.isEmpty()) {
			return Collections.emptyList();
		}

		return m_assetRepository.getAssets(assetIDs);
	}

	@Deprecated
	public int getAssetCount() {
		return m_nexAssetRepository.getAssetCount();
	}

	/**
	 * Null is rejected with IllegalArgumentException here, whereas the other null checks in this
	 * class throw NullPointerException.
	 */
	public OperatingSystemID getOSID(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		if (nodeID == null) {
			throw new IllegalArgumentException("The nodeID parameter cannot be null");
		}

		return m_nodeRepository.getOSID(nodeID);
	}

	public String getCPE(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		if (nodeID == null) {
			throw new IllegalArgumentException("The nodeID parameter cannot be null");
		}

		return m_nodeRepository.getCPE(nodeID);
	}

    /**
     * Deletes assets, either outright or only from one site when deleteOnlySiteID is set.
     * Follow-up cleanup and notifications are driven by the map the repository returns. Because
     * AssetServiceException is a checked exception, the rollbackFor setting is what makes a failed
     * cleanup step roll back the repository deletion as well.
     */
    @Transactional(rollbackFor = AssetServiceException.class)
    public void removeAssets(@RequiresPrivilege(Privilege.ASSET_DELETE) Collection<AssetID> assetIDs, SiteID deleteOnlySiteID) throws AssetServiceException {
        // Null or empty input is a no-op, so no transaction synchronization is registered and no
        // events are posted.
        if (assetIDs == null || assetIDs.isEmpty()) {
            return;
        }

        if (deleteOnlySiteID != null)
        {
            // The site-access check applies only to site-scoped deletes. A user without access to
            // deleteOnlySiteID gets a PrivilegeException before anything is removed.
            boolean hasPermission = m_privilegeRepository.hasSiteAccess(m_userProvider.getUser().getUserID(), Arrays.asList(deleteOnlySiteID));

            if (!hasPermission)
            {
                throw new PrivilegeException("User " + m_userProvider.getUser().getUserName() + " has no view privilege in site " + deleteOnlySiteID);
            }
        }

		// The result map is read under three keys: "deletedAssets" holds the IDs actually removed,
		// and "affectedSites" and "affectedAssetGroups" are handed to the listener after commit.
		Map<String, Set<?>> result = m_assetRepository.removeAssets(assetIDs, deleteOnlySiteID);
        @SuppressWarnings("unchecked")
        Set<AssetID> deletedAssetIDs = (Set<AssetID>) result.get("deletedAssets");

        try {
            if (deleteOnlySiteID != null)
            {
                //Remove any site scope vulns exceptions from assets that were not deleted
                List<AssetID> remainingAssetIDs = new ArrayList<AssetID>(assetIDs);
                // In a site-scoped delete, an asset may survive because it still belongs to other
                // sites. Only those survivors, meaning requested IDs minus deleted IDs, have their
                // site-scope exceptions removed. Example: requested {1,2,3} with deleted {2}
                // leaves {1,3}.
                if (deletedAssetIDs != null) {
                    remainingAssetIDs.removeAll(deletedAssetIDs);
                }

                // The exception service is skipped when every requested asset was deleted, since
                // no site-scope exceptions remain to clean.
                if (!remainingAssetIDs.isEmpty())
                {
                    m_vulnExceptionService.removeSiteScopeVulnExceptionsFromAssets(deleteOnlySiteID, remainingAssetIDs);
                }
            }

            //delete assets from asset manager
            m_assetManagerUtil.deleteAssetsFromAssetManager(deletedAssetIDs);
		} catch (SQLException e) {
			// The SQLException is folded into the message text rather than passed as the cause, so
			// its stack trace is not attached to the new exception.
			throw new AssetServiceException("Could not delete assets from asset manager " + e);
        } catch (VulnerabilityExceptionServiceException | InvalidVulnerabilityException e) {
            // Failures from the exception service are wrapped as the cause. As with the SQL path,
            // throwing AssetServiceException triggers the rollback declared on the method.
            throw new AssetServiceException(e);
        }

        // Create callable for silo to notify that assets have been deleted
        Callable<Void> deletedAssetsCallable = new Callable<Void>() {
			@Override
			public Void call() {
				// Notify listeners that deleted assets have been removed
                m_assetListener.assetsDeleted(assetIDs, (Set) result.get("affectedSites"),
                        (Set) result.get("affectedAssetGroups"));

                // Post an event for each asset that has been touched
                deletedAssetIDs.stream().forEach(deletedAssetID -> {
                    // Each event carries the current silo ID, a null second argument and the
                    // deleted asset's ID, with action DELETED. Assets that survived a site-scoped
                    // delete get no event.
                    m_eventBus.post(new AssetEvent(
                            m_siloIDProvider.getID(),
                            null,
                            deletedAssetID,
                            NexposeDomainSiloEventAction.DELETED
                    ));
                });

				// The callable returns null because it is typed Callable<Void>; its effect is only
				// the listener call and the posted events.
				return null;
			}
		};

		// Register a transaction synchronization that runs after the transaction commits
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
			// Runs only once the surrounding transaction commits. A rollback therefore produces no
			// group update, no listener call and no events. The registration itself needs active
			// transaction synchronization, which the Transactional annotation on this method
			// supplies.
			public void afterCommit() {
				// Add asset group event to trigger a group update
                m_assetGroupUpdateManager.addAssetGroupEvent(
                        new DynamicAssetGroupEvent(m_siloIDProvider.getID(), AssetCollectionEventType.ASSET));

                // Notify the silo that assets have been deleted
				m_taskExecutor.execute(new SiloTask("deleted-assets-task", m_siloIDProvider.getID(),
                        m_userProvider.getUser().getID(), deletedAssetsCallable));
			}
		});
	}

	/**
	 * Unlike getAsset(NodeID), this returns the node alone without loading the owning asset. A
	 * repository failure is wrapped in AssetServiceException.
	 */
	public Node getNode(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) throws AssetServiceException {
		if (nodeID == null) {
			throw new IllegalArgumentException("The node id parameter cannot be null");
		}

		try {
			return m_nodeRepository.getNode(nodeID);
		} catch (NodeRepositoryException e) {
			throw new AssetServiceException(e);
		}
	}

	/**
	 * Null list is rejected up front. The map is keyed by asset ID with the repository's domain
	 * asset as the value.
	 */
	public Map<AssetID, com.belbeno.model.asset.Asset> getAssetSystemNames(
			@RequiresPrivilege(Privilege.ASSET_VIEW) List<AssetID> assetIDList) {
		Objects.requireNonNull(assetIDList, "The assetIDs parameter cannot be null");
		return m_nexAssetRepository.getAssetSystemNames(assetIDList);
	}

	public Set<AssetID> getAssetIDs(Collection<UniqueID> uniqueIDs) {
		Objects.requireNonNull(uniqueIDs, "The uniqueIDs parameter cannot be null");
		return m_nexAssetRepository.getAssetIDs(uniqueIDs);
	}

	public String getAssetCPE(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nexAssetRepository.getAssetCPE(assetID);
	}

	public List<Integer> getHostTypeIDs(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		// The message mentions an asset id, but the value checked is the node ID.
		Objects.requireNonNull(nodeID, "The asset id parameter cannot be null");
		return m_nodeRepository.getHostTypeIDs(nodeID);
	}

	/**
	 * Delegates to getHostTypeIDs through a direct call on this instance, then converts the IDs
	 * into HostType values.
	 */
	public List<HostType> getHostTypes(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID) {
		return toHostTypes(getHostTypeIDs(nodeID));
	}

	public Node getLastCompletedNode(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_nodeRepository.getLastCompletedNode(assetID);
	}

	public NodeID getNodeIDForScanNode(ScanID scanID, ScanNodeIDType idType, String nodeUID) {
		return m_assetRepository.getNodeIDForScanNode(scanID, idType, nodeUID);
	}

	/**
	 * Uses the scan ID stored on the asset to find its scan configuration. An asset whose scan ID
	 * is null fails with a NullPointerException carrying the message below.
	 */
	public ScanConfig getScanConfig(@RequiresPrivilege(Privilege.SITE_VIEW) Asset asset) {
		Objects.requireNonNull(asset, "The asset parameter cannot be null");
		ScanID scanID = Objects.requireNonNull(asset.getScanID(), "The last scan ID for the asset cannot be null");

		return m_scanConfigRepository.getScanConfig(scanID);
	}

	@Transactional(rollbackFor = SQLException.class)
	public void updateSynopsis(Set<AssetID> assetIDs) {
		m_nexAssetRepository.updateAssetSynopsis(assetIDs);
	}

	public com.belbeno.nex.system.paging.Page<NodeSummary> getScanHistory(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, PageCriteria criteria) {
		return m_assetRepository.getScanHistory(assetID, criteria);
	}

	public List<Asset> getAssets(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID groupID) {
		Objects.requireNonNull(groupID, "The asset group ID parameter cannot be null");
		return m_assetRepository.getAssets(groupID);
	}

	public List<Asset> getAssets() {
		return m_assetRepository.getAssets();
	}

	public List<Asset> getAssets(@RequiresPrivilege(Privilege.SITE_VIEW) SiteID siteID) {
		Objects.requireNonNull(siteID, "The siteID parameter cannot be null");
		return m_assetRepository.getAssets(siteID);
	}

	/**
	 * Refreshes daily membership for sites, asset groups and tags, in that order, within one
	 * transaction, all for the same date.
	 */
	@Transactional
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public void createAssetMembershipEntry(Date currentDate) {
		Objects.requireNonNull(currentDate, "The current date parameter cannot be null");
		m_siteRepository.updateDailyAssetCollectionMembership(currentDate);
		m_assetGroupRepository.updateDailyAssetCollectionMembership(currentDate);
		m_tagRepository.updateDailyAssetCollectionMembership(currentDate);
	}

	/**
	 * Writes one history entry per asset through the repository, then one per site and one per
	 * asset group, each stamped with currentDate and carrying its risk score and asset count.
	 */
	@Transactional
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public void createAssetHistoryEntry(Date currentDate) {
		Objects.requireNonNull(currentDate, "The current date parameter cannot be null");
		m_nexAssetRepository.createAllHistoricalEntries(currentDate);
		// Page 0 with Integer.MAX_VALUE rows asks for every site in a single page. getB() on the
		// returned pair is the list of sites that gets iterated.
		PageRequest pageRequest = new PageRequest(0, Integer.MAX_VALUE);

		for (Site site : m_siteRepository.getSites(pageRequest).getB()) {
			// The site's ID is cast to int to build the SiteID type that createHistoricalEntry
			// expects.
			m_siteRepository.createHistoricalEntry(new com.belbeno.nex.nsc.site.SiteID((int) site.getID().getID()),
					site.getRiskScore(), currentDate, site.getAssetCount());
		}

		// Only the groups returned for the current request user, with the false flag, receive a
		// history entry.
		for (IdentifiableAssetGroup group : m_assetGroupRepository.getAssetGroupsByUserID(m_userProvider.getUser().getID(), false)) {
			m_assetGroupRepository.createHistoricalEntry(group.getID(),
					group.getAssetGroupSynopsis().getRiskScore(), currentDate,
					group.getAssetGroupSynopsis().getNumAssets());
		}
	}

	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public Set<AssetID> getAssetsWithPrimaryNodeFromScan(ScanID scanID) {
		return m_nexAssetRepository.getAssetsWithPrimaryNodeFromScan(scanID);
	}

	/**
	 * A null or empty varargs array returns an empty list without querying the repository.
	 */
	public Collection<AssetAssessmentTrend> getAssetAssessmentTrends(Duration duration,
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID... assetIDs) {
		if (assetIDs == null || assetIDs.length == 0) {
			return Collections.emptyList();
		}

		return m_assetRepository.getAssetAssessmentTrends(duration, assetIDs);
	}

	public Collection<AssetCollectionAssessmentTrend<?>> getOverallAssessmentsTrend(Duration duration) {
		return m_assetRepository.getOverallAssessmentsTrend(duration);
	}

	public AssessmentSummaryComparison getAssetAssessmentBaselineComparison(Date beginDate, Date endDate) {
		return m_assetRepository.getAssetAssessmentBaselineComparison(beginDate, endDate);
	}

	public Map<String, Integer> getAssetCountByExploitsSkillLevel() {
		return m_assetRepository.getAssetCountByExploitsSkillLevel();
	}

	public long getManagedAssetsCount() {
		return m_assetRepository.getManagedAssetsCount();
	}

	public long getDiscoveryOnlyAssetCount() {
		// The repository value passes through intValue() before being returned as a long.
		return m_nexAssetRepository.getDiscoveryOnlyAssetCount().intValue();
	}

	public com.belbeno.nex.system.paging.Page<ScannedAssetSummary> getCompleteNodesForScan(ScanID scanID,
			PageCriteria criteria) {
		return m_assetRepository.getCompleteNodesForScan(scanID, criteria);
	}

	public com.belbeno.nex.system.paging.Page<ScannedAssetSummary> getCompleteNodesForRunningScan(ScanID scanID,
			PageCriteria criteria) {
		return m_assetRepository.getCompleteNodesForRunningScan(scanID, criteria);
	}

	public com.belbeno.nex.system.paging.Page<ScannedAssetSummary> getIncompleteNodes(ScanID scanID,
			PageCriteria criteria) {
		return m_assetRepository.getIncompleteNodes(scanID, criteria);
	}

	/**
	 * Requires scan access for the current user, then asks the scan data service for the ingestor
	 * of this silo and scan. Null is returned when no ingestor exists; unlike getIngestedNodes,
	 * there is no fallback to the console's scan data service here.
	 */
	public com.belbeno.model.asset.assessment.AssetAssessment getIngestingNode(ScanID scanID, String ipAddress,
			String agentID) throws IOException {
		if (!m_privilegeRepository.hasScanAccess(m_userProvider.getUser().getID(), Arrays.asList(scanID))) {
            throw new PrivilegeException("Unauthorized access for scan ID " + scanID);
		}

		MonitorableAssetAssessmentIngestor ingestor = m_scanDataServiceProvider.getScanDataService()
				.getIngestor(new SiloScanID(m_siloIDProvider.getID(), scanID.getID()));

		if (ingestor == null) {
			return null;
		}

		return ingestor.getIngestingAssetAssesment(ipAddress, agentID);
	}

	/**
	 * Builds one page of scan nodes from two sources. Summaries from the live ingestor come first,
	 * then rows from the repository, and the combined list is sorted and sliced in memory
	 * according to criteria. Scan access is checked first, and a missing ingestor yields an empty
	 * page.
	 */
	public com.belbeno.nex.system.paging.Page<ScannedAssetSummary> getIngestedNodes(ScanID scanID,
			PageCriteria criteria) throws IOException {
		if (!m_privilegeRepository.hasScanAccess(m_userProvider.getUser().getID(), Arrays.asList(scanID))) {
            throw new PrivilegeException("Unauthorized access for scan ID " + scanID);
		}

		MonitorableAssetAssessmentIngestor ingestor = m_scanDataServiceProvider.getScanDataService()
				.getIngestor(new SiloScanID(m_siloIDProvider.getID(), scanID.getID()));
		
		if (ingestor == null) {
			// Fall back to the console's own scan data service
			ingestor = m_consoleScanDirectorProvider.getConsoleScanDirector().getConsoleScanDataService()
					.getIngestor(new SiloScanID(m_siloIDProvider.getID(), scanID.getID()));
		}
		
		// If neither service has an ingestor for this silo and scan, the repository rows are not
		// read at all and an empty page is returned.
		if (ingestor == null) {
			return com.belbeno.nex.system.paging.Page.emptyPage(criteria);
		}

		// The ingestor's summaries are copied into a new list before mapping, so later steps do
		// not depend on the ingestor's own collection.
		List<AssetIngestedSummary> ingestingAssets = Lists.newArrayList(ingestor.getIngestingAssets());

		// Each ingestor summary becomes a ScannedAssetSummary tagged with the numeric scan ID.
		// This mutable list also collects the repository rows below.
		List<ScannedAssetSummary> incompleteNodes = ingestingAssets.stream()
				.map(ingestedSummary -> new ScannedAssetSummary(ingestedSummary, scanID.getID()))
				.collect(Collectors.toList());

		// The repository rows are appended after the ingestor entries. The combined list's size
		// becomes the page total, so an empty repository result changes nothing.
		List<ScannedAssetSummary> completedNodes = m_assetRepository.getIncompleteNodesForRunningScan(scanID,
				criteria);
		if (!completedNodes.isEmpty()) {
			incompleteNodes.addAll(completedNodes);
		}

		PagedListHolder<ScannedAssetSummary> pagedListHolder = null;

		// Only the first column preference is used. MutableSortDefinition takes its key as the
		// property name, ignores case, and treats the Boolean as ascending, before resort() sorts
		// the list.
		if (criteria.getColumnPreferences().hasNext()) {
			Map.Entry<String, Boolean> sorting = criteria.getColumnPreferences().next();
			MutableSortDefinition msd = new MutableSortDefinition(sorting.getKey(), true, sorting.getValue());
			pagedListHolder = new PagedListHolder<ScannedAssetSummary>(incompleteNodes, msd);
			pagedListHolder.resort();
		} else {
			pagedListHolder = new PagedListHolder<ScannedAssetSummary>(incompleteNodes);
		}

		// The page size comes from rows per page, and the page index is derived from the start
		// index below.
		pagedListHolder.setPageSize(criteria.getRowsPerPage());

		// The guard avoids dividing by zero when rows per page is not positive. Example: start
		// index 50 with 25 rows per page selects page 2, the third page, holding entries 50 to 74.
		if (pagedListHolder.getPageSize() > 0) {
			pagedListHolder.setPage((int) criteria.getStartIndex() / pagedListHolder.getPageSize());
		}
		// The total passed to the page is the size of the whole merged list, while getPageList()
		// returns only the entries of the selected page.
		return new com.belbeno.nex.system.paging.Page<ScannedAssetSummary>(pagedListHolder.getNrOfElements(),
				pagedListHolder.getPageList(), criteria);
	}

	public void setScanDataServiceProvider(IScanDataServiceProvider scanDataServiceProvider) {
		m_scanDataServiceProvider = scanDataServiceProvider;
	}

	/**
	 * Only silo administrators may import assets. createAssetImport below applies this check,
	 * while createSiteAssetImport relies on its GLOBAL_MANAGE_SITES annotation instead.
	 */
	public boolean canImportAssets(UserID userID) {
		return m_privilegeRepository.getSiloUser(userID).isAdmin();
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public AssetImportID createSiteAssetImport(Date importDate, UserID userId) {
		return m_nexAssetImportRepository.createAssetImport(importDate, userId);
	}

	public AssetImportID createAssetImport(Date importDate, UserID userId) {
		// A non-admin user gets a PrivilegeException, and no import record is created.
		if (!canImportAssets(userId)) {
            throw new PrivilegeException("User is not authorized to import assets.");
		}

		return m_nexAssetImportRepository.createAssetImport(importDate, userId);
	}

	public Collection<AssetVersion> getAssetVersionsForOrigin(String scope, long importID) {
		return m_nexAssetRepository.getAssetVersionsForOrigin(scope, importID);
	}

	public AssetNodeRisk getAssetRisk(AssetID assetID) {
		// Risk is computed as of the moment of the call, so repeated calls can return different
		// scores.
		return m_riskRepository.getAssetRiskScore(assetID, new Date());
	}

	public Collection<AssetID> getAssetsScannedBefore(Date scanThreshold) {
		return m_assetRepository.getAssetsScannedBefore(scanThreshold);
	}

	public Optional<List<Attribute>> getAssetOperatingSystemAttributes(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		// Empty when the asset has no latest version, or when the repository returns empty for
		// that version. Otherwise the attributes belong to the newest version only.
		return getLatestVersionForAsset(assetID).flatMap(m_assetRepository::getAssetOperatingSystemAttributes);
	}

	public Optional<AssetVersion> getLatestVersionForAsset(
			@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
		return m_assetRepository.getLatestVersionForAsset(assetID);
	}

	public Page<PolicyAsset> getAssetsWithPolicyAssessments(FTSearchCriteria ftSearchCriteria, Pageable pageRequest) {
		return m_nexAssetRepository.getAssetsWithPolicyAssessments(ftSearchCriteria, pageRequest);
	}

	public Page<PolicyAsset> getAssetsWithoutPolicyAssessments(FTSearchCriteria ftSearchCriteria,
			Pageable pageRequest) {
		return m_nexAssetRepository.getAssetsWithoutPolicyAssessments(ftSearchCriteria, pageRequest);
	}

	public PolicyAssetSummary getPolicyAssetOverallSummary() {
		return m_nexAssetRepository.getPolicyAssetOverallSummary();
	}

	public com.belbeno.nex.system.paging.Page<AssetHistory> getAssetHistory(AssetID assetID, PageCriteria criteria) {
		return m_nexAssetRepository.getAssetHistory(assetID, criteria);
	}

	/**
	 * Maps host type IDs to HostType values in list order. An empty ID list becomes a
	 * single-element list holding HostType.UNKNOWN, so callers never receive an empty result; for
	 * example, [] turns into [UNKNOWN].
	 */
	private List<HostType> toHostTypes(List<Integer> ids) {
		List<HostType> hostTypes = new ArrayList<HostType>();

		if (ids.isEmpty()) {
			hostTypes.add(HostType.UNKNOWN);
		} else {
			for (Integer id : ids) {
				hostTypes.add(HostType.fromId(id));
			}
		}

		return hostTypes;
	}
}
