/*
 * Keeps a per-silo cache of active risk models and uses it to drive risk score recalculation for
 * scans, sites, asset groups, single assets and vulnerabilities. Collaborators arrive through
 * setters. initialize() registers silo save and delete hooks, then for every silo loads the
 * configured model into the cache, sets up the recalculator and refreshes vulnerability scores.
 * Each update method looks up the current silo's model, builds a RiskUpdateContext from the admin
 * risk config and the model's last-updated time, and hands it to the model's collection, asset or
 * vulnerability strategy. Until a silo's cache entry exists, most of these methods only log a
 * warning, while calculateRisk and updateTemporalRiskScores throw. The remaining methods pass
 * model IDs and history queries straight through to the file system and repository.
 */
package com.belbeno.nexpose.risk;

import com.google.common.eventbus.EventBus;
import com.belbeno.assessment.policy.tenant.MultiTenantFileSystemException;
import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.tag.TagCriticalityLevel;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.nexpose.admin.RiskScoreCalculation;
import com.belbeno.nexpose.admin.RiskStrategyUsage;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.risk.service.RiskServiceException;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.tags.ITagListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * Risk service used to retrieve information about risk models and calculate risk scores for sites and asset groups.
 *
 */
@SuppressWarnings("SpringJavaAutowiredMembersInspection")
@Service
public class RiskService {
	public static final String DEFAULT_RISK_MODEL_ID = "real_risk";
	public static final String SYNOPSIS_STATUS_TOTAL_SCANS = "total_scans";
	public static final String SYNOPSIS_STATUS_PROCESSED_SCANS = "processed_scans";

	/**
	 * Cache of active risk models per silo.
	 */
	protected Map<SiloID, RiskModel> m_riskModels = new ConcurrentHashMap<>();
	/**
	 * Collaborators are dereferenced directly by the methods below, so each one must be set
	 * through its setter before any method that uses it is called.
	 */
	private SiloService m_siloService;
	private ISiloIDProvider m_siloIDProvider;
	private RiskFileSystem m_riskFileSystem;
	private RiskRepository m_riskRepository;
	private AssetGroupRepository m_assetGroupRepository;
	private SiteRepository m_siteRepository;
	private TagRepository m_tagRepository;
	private AdministrationRepository m_administrationRepository;
	private EventBus m_eventBus;
	private RiskUpdateContextFactory m_riskUpdateContextFactory;
	private RiskModelListener m_riskModelListener;
	private ITagListener m_tagListener;
	private RiskRecalculatorManager m_riskRecalculatorManager;
	private IContentServiceRegistry m_contentServiceRegistry;

	public void setRiskModelListener(RiskModelListener riskModelListener) {
		m_riskModelListener = Contracts.nonNullValue(riskModelListener, "risk model listener");
	}

	public void setTagListener(ITagListener tagListener) {
		m_tagListener = Contracts.nonNullValue(tagListener, "tag listener");
	}

	public void setContentServiceRegistry(IContentServiceRegistry contentServiceRegistry) {
		m_contentServiceRegistry = Contracts.nonNullValue(contentServiceRegistry, "content service registry");
	}

	public void setRiskRecalculatorManager(RiskRecalculatorManager riskRecalculatorManager) {
		m_riskRecalculatorManager = Contracts.nonNullValue(riskRecalculatorManager, "risk recalculator manager");
	}

	public void setRiskFileSystem(RiskFileSystem fileSystem) {
		m_riskFileSystem = Contracts.nonNullValue(fileSystem, "The risk file system cannot be null");
	}

	public void setSiloService(SiloService siloService) {
		m_siloService = Contracts.nonNullValue(siloService, "The silo service parameter cannot be null");
	}

	public void setRiskRepository(RiskRepository riskRepository) {
		m_riskRepository = Contracts.nonNullValue(riskRepository, "The risk repository cannot be null");
	}

	public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository) {
		// The four repository setters store their argument without a null check, so a null value
		// only shows up later, when a method that uses that repository runs.
		m_assetGroupRepository = assetGroupRepository;
	}

	public void setSiteRepository(SiteRepository siteRepository) {
		m_siteRepository = siteRepository;
	}

	public void setTagRepository(TagRepository tagRepository) {
		m_tagRepository = tagRepository;
	}

	public void setAdministrationRepository(AdministrationRepository administrationRepository) {
		m_administrationRepository = administrationRepository;
	}

	public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
		m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo ID provider");
	}

	public void setRiskUpdateContextFactory(RiskUpdateContextFactory riskUpdateContextFactory) {
		m_riskUpdateContextFactory = Contracts.nonNullValue(riskUpdateContextFactory, "risk update context factory");
	}

	public void setEventBus(EventBus eventBus) {
		m_eventBus = Contracts.nonNullValue(eventBus, "The event bus cannot be null");
	}

	/**
	 * Retrieves user-defined risk models configured for the current silo.
	 *
	 * @return List of risk model IDs.
	 * @throws IOException Error occurred while reading risk model files.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public List<String> getGlobalRiskModelIds() throws IOException {
		// Each call reads the risk file system again and keeps nothing in memory, so an I/O
		// failure reaches the caller as IOException every time.
		return m_riskFileSystem.getGlobalFileNames(false);
	}

	/**
	 * Retrieves built-in risk models.
	 *
	 * @return List of build-in risk model IDs.
	 * @throws IOException Error occurred while reading risk model files.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public List<String> getBuiltInRiskModelIds() throws IOException {
		return m_riskFileSystem.getBuiltInFileNames(false);
	}

	/**
	 * Retrieves the active risk model for the current silo.
	 *
	 * @return Active risk model.
	 */
	public RiskModel getActiveRiskModel() {
		// The lookup key is whatever silo ID the provider reports for the calling context, so the
		// result differs per silo. It is null for a silo whose cache entry has not yet been filled
		// by initialize, the post-save hook or applyRiskModel.
		return m_riskModels.get(m_siloIDProvider.getID());
	}

	/**
	 * Retrieves a risk model with the specified ID.
	 *
	 * @param riskModelId Risk model ID.
	 * @return Corresponding risk model.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public RiskModel getRiskModel(String riskModelId) throws RiskServiceException {
		// Null and "" are rejected before the file system is touched; a whitespace-only ID such as
		// " " passes this check and goes on to the lookup.
		if (riskModelId == null || riskModelId.isEmpty()) {
			throw new IllegalArgumentException("Risk model ID cannot be null or empty.");
		}

		try {
			return m_riskFileSystem.getRiskModel(riskModelId);
		} catch (MultiTenantFileSystemException | IOException e) {
			// Both file-system failures are wrapped so callers only have to handle the single
			// checked RiskServiceException.
			throw new RiskServiceException(e);
		}
	}

	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public RiskRecalculationHistory getLatestRiskRecaluculationHistory() {
		return m_riskRepository.getLatestRiskRecalculationEntry();
	}

	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public String getRiskScoreCalculationStatus() {
		// Status text comes from the recalculator manager as is; this class does not interpret it.
		return m_riskRecalculatorManager.getRiskScoreCalculationStatus();
	}

	/**
	 * Updates risk scores for assets in the scan and all related parent objects: sites, groups, tags, the organization.
	 *
	 * @param scanID Scan ID.
	 */
	@Transactional
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public void updateScanRisk(ScanID scanID) {
		// The null check runs first, so a null scan ID fails even when no model is cached for the
		// silo.
		Objects.requireNonNull(scanID, "The scanID parameter cannot be null.");

		RiskModel model = getActiveRiskModel();
		if (model != null) {
			RiskConfig config = m_administrationRepository.getRiskConfig();
			// The context combines the cached model, the flag false (as on the site, group and
			// asset paths), the admin risk config, the active model's last-updated time and the
			// current time as the reference instant.
			RiskUpdateContext factory = m_riskUpdateContextFactory.createRiskUpdateContext(model, false, config, m_riskRepository.getLastUpdatedOnActiveRiskModel(), System.currentTimeMillis());
			CollectionRiskStrategy strategy = model.getCollectionStrategy();
			if (strategy != null) {
				// Start time is passed to LogUtils.withTime so the info line below can report how
				// long the strategy call took.
				long stopwatch = System.currentTimeMillis();
				DEFAULT_LOGGER.debug(LogUtils.format("Updating scan risk scores.", LogUtils.forScan(scanID)));
				strategy.updateScanRisk(factory, scanID);
				DEFAULT_LOGGER.info(LogUtils.format("Updated scan risk scores.", LogUtils.forScan(scanID), LogUtils.withTime(stopwatch)));
			} else {
				DEFAULT_LOGGER.warn(LogUtils.format("Cannot update scan risk scores. A collection risk strategy is not defined.", LogUtils.forScan(scanID)));
			}
		} else {
			// A missing model is only logged; the method returns normally and the transaction
			// completes without changes from this call.
			DEFAULT_LOGGER.warn(LogUtils.format("Cannot update risk scores. A risk model is not defined.", LogUtils.forScan(scanID)));
		}
	}

	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public void updateTemporalRiskScores() {
		// Unlike the update methods, a missing model here is an error and ends the call with
		// IllegalStateException.
		RiskModel riskModel = m_riskModels.get(m_siloIDProvider.getID());
		if (riskModel == null) {
			throw new IllegalStateException("No risk model exists for silo " + m_siloIDProvider.getID());
		}

		RiskModel model = riskModel;
		RiskConfig config = m_administrationRepository.getRiskConfig();
		m_riskRecalculatorManager.updateSynopsisRiskScores(model, false, config);
		// The listener is notified only after the synopsis recalculation returns; if that call
		// throws, no notification is sent.
		m_riskModelListener.riskModelChange();
	}

	/**
	 * @return The number of risk score synopsis history records.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public int getRiskScoreCalculationHistoryCount() {
		return m_riskRepository.getRiskScoreCalculationHistoryCount();
	}

	/**
	 * @param pageCriteria Page criteria specifying page size, page number, and filter.
	 * @return Collection of risk strategy usage records.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public Collection<RiskStrategyUsage> getRiskStrategyUsageHistory(PageCriteria pageCriteria) {
		return m_riskRepository.getRiskStrategyUsageHistory(pageCriteria);
	}

	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public Collection<RiskScoreCalculation> getRiskScoreCalculationHistory(PageCriteria pageCriteria) {
		return m_riskRepository.getRiskScoreCalculationHistory(pageCriteria);
	}

	/**
	 * @return The number of risk strategy usage records.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public int getRiskStrategyUsageHistoryCount() {
		return m_riskRepository.getRiskStrategyUsageHistoryCount();
	}

	/**
	 *  Initializes risk history data for every silo, asynchronously, using the silo's active risk model.
	 * @throws RiskServiceException if the silo service cannot complete an action
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public void initRiskHistoryData() throws RiskServiceException {
		try {
			// The model is taken from the cache for the silo ID passed to the callback, not from
			// the silo ID provider.
			m_siloService.forEachSiloAsync((ISiloIDExecutor) id -> {
				RiskConfig config = m_administrationRepository.getRiskConfig();
				RiskModel model = m_riskModels.get(id);
				m_riskRecalculatorManager.initializeRiskHistory(model, config);
			});
		} catch (SiloServiceException e) {
			// Failures from the silo service are wrapped into the single checked exception type
			// this service exposes.
			throw new RiskServiceException(e);
		}
	}

	/**
	 * @param model the new {@link RiskModel} to apply
	 * @param previousId  the ID of the previous risk model if available, otherwise null
	 */
	@Transactional
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public void applyRiskModel(RiskModel model, String previousId) {

		Objects.requireNonNull("The risk model cannot be null.");

		RiskConfig config = m_administrationRepository.getRiskConfig();
		// The recalculator manager applies the model first. The cache is replaced only after that
		// call returns, so if it throws, getActiveRiskModel keeps returning the previous model.
		m_riskRecalculatorManager.applyRiskModel(model, config, previousId);

		m_riskModels.put(m_siloIDProvider.getID(), model);
	}

	/**
	 * @param riskModelName - the risk model ID to check
	 * @return  true if the risk model is built-in
	 */
	public boolean isBuiltin(String riskModelName) {
		// The name passes through Contracts.nonNullValue before the built-in file lookup.
		return m_riskFileSystem.doesBuiltInFileExist(Contracts.nonNullValue(riskModelName, "risk model ID"));
	}

	/**
	 * Updates risk scores for assets in the site and related parent objects: site, tags, and the organization.
	 *
	 * @param siteID Site ID.
	 */
	@Transactional
	public void updateSiteRisk(@RequiresPrivilege(Privilege.SITE_VIEW) SiteID siteID) {
		// The ID is checked before the model lookup, so null fails even when no model exists for
		// the silo.
		Objects.requireNonNull(siteID, "The site ID parameter must be specified.");

		RiskModel model = getActiveRiskModel();
		if (model != null) {
			RiskConfig config = m_administrationRepository.getRiskConfig();
			// The context is built the same way as for scans: flag false, the current admin
			// config, and the current time as reference.
			RiskUpdateContext factory = m_riskUpdateContextFactory.createRiskUpdateContext(model, false, config, m_riskRepository.getLastUpdatedOnActiveRiskModel(), System.currentTimeMillis());
			CollectionRiskStrategy strategy = model.getCollectionStrategy();
			if (strategy != null) {
				long stopwatch = System.currentTimeMillis();
				// The debug line uses a logger placeholder for the site ID, while the info line
				// builds its text through LogUtils.format.
				DEFAULT_LOGGER.debug("[Site ID: {}] Updating site risk scores.", siteID);
				strategy.updateSiteRisk(factory, siteID);
				DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for site.", "[Site ID: " + siteID + ']', LogUtils.withTime(stopwatch)));
			} else {
				DEFAULT_LOGGER.warn("[Site ID: {}] Cannot update site risk scores. A collection risk strategy is not defined.", siteID);
			}
		} else {
			DEFAULT_LOGGER.warn("[Site ID: {}] Cannot update site risk scores. A risk model is not defined.", siteID);
		}
	}

	/**
	 * Updates risk scores for assets in the group and related parent objects: site, tags, and the organization.
	 *
	 * @param assetGroupID Asset group ID.
	 */
	@Transactional
	public void updateGroupRisk(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID assetGroupID) {
		Objects.requireNonNull(assetGroupID, "The asset group ID cannot be null");

		// The silo ID is read once and reused for both the cache lookup and every log message, so
		// all messages name the same silo.
		SiloID siloID = m_siloIDProvider.getID();
		RiskModel model = m_riskModels.get(siloID);
		if (model != null) {
			RiskConfig config = m_administrationRepository.getRiskConfig();
			RiskUpdateContext factory = m_riskUpdateContextFactory.createRiskUpdateContext(model, false, config, m_riskRepository.getLastUpdatedOnActiveRiskModel(), System.currentTimeMillis());
			CollectionRiskStrategy strategy = model.getCollectionStrategy();
			if (strategy != null) {
				long stopwatch = System.currentTimeMillis();
				DEFAULT_LOGGER.debug(LogUtils.format("Updating asset group risk score.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString())));
				// The strategy reports success as a boolean; false is only logged as a warning,
				// and the transaction goes on without an exception.
				if (strategy.updateGroupRisk(factory, assetGroupID)) {
					DEFAULT_LOGGER.info(LogUtils.format("Updated risk score for group.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString()), LogUtils.withTime(stopwatch)));
				} else {
					DEFAULT_LOGGER.warn(LogUtils.format("Update group risk score failed.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString())));
				}
			} else {
				DEFAULT_LOGGER.warn(LogUtils.format("Cannot update group risk scores. A collection risk strategy is not defined.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString())));
			}
		} else {
			DEFAULT_LOGGER.warn(LogUtils.format("Cannot update group risk scores. A risk model is not defined.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString())));
		}
	}

	/**
	 * Updates risk scores for assets in the groups and related parent objects: site, tags, and the organization.
	 *
	 * @param assetGroupIDs Asset group IDs.
	 */
	@Transactional
	public void updateGroupRisk(@RequiresPrivilege(Privilege.GROUP_VIEW) Set<AssetGroupID> assetGroupIDs) {
		Objects.requireNonNull(assetGroupIDs, "The asset group IDs cannot be null");
		// An empty set returns before the silo, model or config is read, so nothing is logged.
		if (assetGroupIDs.isEmpty()) {
			return;
		}

		SiloID siloID = m_siloIDProvider.getID();
		RiskModel model = m_riskModels.get(siloID);
		if (model != null) {
			RiskConfig config = m_administrationRepository.getRiskConfig();
			// One context is built for the whole set, so every group in the loop is scored against
			// the same reference time.
			RiskUpdateContext factory = m_riskUpdateContextFactory.createRiskUpdateContext(model, false, config, m_riskRepository.getLastUpdatedOnActiveRiskModel(), System.currentTimeMillis());
			CollectionRiskStrategy strategy = model.getCollectionStrategy();
			if (strategy != null) {
				for (AssetGroupID assetGroupID : assetGroupIDs) {
					// Timing restarts for each group, so each info line reports only that group's
					// duration.
					long stopwatch = System.currentTimeMillis();
					DEFAULT_LOGGER.debug(LogUtils.format("Updating asset group risk score.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString())));
					// A group that fails is logged and the loop continues with the next one; one
					// failure does not stop the rest.
					if (strategy.updateGroupRisk(factory, assetGroupID)) {
						DEFAULT_LOGGER.info(LogUtils.format("Updated risk score for group.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString()), LogUtils.withTime(stopwatch)));
					} else {
						DEFAULT_LOGGER.warn(LogUtils.format("Update group risk score failed.", LogUtils.forGroup(assetGroupID.getID().intValue(), siloID.toString())));
					}
				}
			} else {
				// The warning names the silo instead of a group, because the missing strategy
				// affects the whole set.
				DEFAULT_LOGGER.warn(LogUtils.format("Cannot update group risk scores. A collection risk strategy is not defined.", LogUtils.forSilo(siloID)));
			}
		} else {
			DEFAULT_LOGGER.warn(LogUtils.format("Cannot update group risk scores. A risk model is not defined.", LogUtils.forSilo(siloID)));
		}
	}

	public Pair<Float,Float> calculateRisk(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, Date date) throws RiskServiceException {
		// The date must not be null either: its getTime() supplies the context's reference time.
		Objects.requireNonNull(assetID, "The asset IDs cannot be null");

		SiloID siloID = m_siloIDProvider.getID();
		RiskModel model = m_riskModels.get(siloID);
		if (model != null) {
			RiskConfig config = m_administrationRepository.getRiskConfig();
			// Unlike the update methods, the reference instant is the given date rather than the
			// current time, and the same date selects the stored asset score passed to the
			// strategy.
			RiskUpdateContext factory = m_riskUpdateContextFactory.createRiskUpdateContext(model, false, config, m_riskRepository.getLastUpdatedOnActiveRiskModel(), date.getTime());
			AssetRiskStrategy strategy = model.getAssetStrategy();
			if (strategy != null) {
				VulnerabilityManager vulnerabilityManager = m_contentServiceRegistry.getVulnerabilityManager();
				// The strategy's pair result is returned unchanged; the vulnerability manager is
				// fetched from the content registry on each call.
				return strategy.calculateRisk(factory, m_riskRepository.getAssetRiskScore(assetID, date), vulnerabilityManager, true);
			} else {
				// Where the update methods only log, a missing asset strategy or model is thrown
				// here as RiskServiceException.
				throw new RiskServiceException("Cannot calculate asset risk scores. An asset risk strategy is not defined.");
			}
		} else {
			throw new RiskServiceException("Cannot calculate asset risk scores. A risk model is not defined.");
		}
	}

	/**
	 * Applies risk score based on asset criticality to the collection.
	 *
	 * @param assetCollectionIDs Asset collection IDs.
	 * @return Collection of updated assets.
	 */
	@Transactional
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public Collection<AssetCollection> applyRiskscoreCriticalityToAssets(Collection<AssetCollectionID> assetCollectionIDs, Collection<AssetID> assetIDs) {
		// Only the collection IDs are null-checked. An empty collection returns a fresh empty list
		// before assetIDs or any repository is read.
		Objects.requireNonNull(assetCollectionIDs, "The collection IDs cannot be null");
		Collection<AssetCollection> affectedCollections = new ArrayList<>();
		if (assetCollectionIDs.isEmpty()) {
			return affectedCollections;
		}
		// A set removes duplicates: asset 7, listed directly and also tagged with T, is passed to
		// the repository only once.
		Set<AssetID> allIds = new HashSet<>();
		// assetIDs must not be null, because HashSet.addAll throws NullPointerException on a null
		// collection. The explicit IDs are included even if they belong to none of the
		// collections.
		allIds.addAll(assetIDs);

		List<SiteID> siteIDs = new ArrayList<>();
		Collection<AssetGroupID> assetGroupIDs = new ArrayList<>();
		Collection<TagID> tagIDs = new ArrayList<>();

		// IDs are split by runtime type. An AssetCollectionID of any other subtype matches none of
		// the three branches and is silently ignored.
		for (AssetCollectionID assetCollectionID : assetCollectionIDs) {
			if (assetCollectionID instanceof AssetGroupID) {
				assetGroupIDs.add((AssetGroupID) assetCollectionID);
			} else if (assetCollectionID instanceof TagID) {
				tagIDs.add((TagID) assetCollectionID);
			} else if (assetCollectionID instanceof SiteID) {
				siteIDs.add((SiteID) assetCollectionID);
			}
		}

		// The tag and group lookups run even with empty lists, while the site lookup below is
		// skipped when there are no site IDs.
		allIds.addAll(m_tagRepository.getAssetIDs(tagIDs));
		allIds.addAll(m_assetGroupRepository.getAssetIDs(assetGroupIDs));
		if (siteIDs.size() > 0) {
			allIds.addAll(m_siteRepository.getAssetIDs(siteIDs));
		}
		// The repository applies criticality to the union of asset IDs and returns the collections
		// it changed.
		return m_riskRepository.applyRiskscoreCriticalityToAssets(allIds);
	}

	@Transactional
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public void applyRiskConfigChanges(Set<TagCriticalityLevel> updatedCriticalityTagIds) {
		// The map from criticality level to tag ID is read fresh from the repository on each call.
		Map<TagCriticalityLevel, TagID> criticalityTagIDs = m_tagRepository.getCriticalityTagIDs();
		List<TagID> updatedTagIds = new ArrayList<>();
		// Each updated level is translated to its tag ID; the list follows the iteration order of
		// the given set.
		for(TagCriticalityLevel level : updatedCriticalityTagIds) {
			updatedTagIds.add(criticalityTagIDs.get(level));
		}
		// The listener receives the current silo and the translated tag IDs in one call.
		m_tagListener.criticalityTagsUpdated(m_siloIDProvider.getID(), updatedTagIds);
	}

	/**
	 * Registers the silo hooks, then for each silo loads the configured risk model and updates the risk scores
	 * for modified vulnerabilities.
	 *
	 * @throws SiloServiceException if any of the silo service executions fail
	 */
	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public void initialize() throws SiloServiceException {
		// Hooks are registered before the per-silo loop, so silos saved or deleted after startup
		// are handled as well.
		registerRiskModelHooks();
		// The callback runs for each silo ID; a SiloServiceException from the silo service
		// propagates out of initialize.
		m_siloService.forEachSilo((ISiloIDExecutor) id -> {
			String riskModelId = m_riskRepository.getRiskModelID();
			RiskModel riskModel = m_riskFileSystem.getRiskModel(riskModelId);
			// The model is cached before updateModifiedVulnRiskScores runs, because that method
			// reads the model only from the cache and only logs a warning when it finds none.
			m_riskModels.put(id, riskModel);
			m_riskRecalculatorManager.setupRecalculator();
			updateModifiedVulnRiskScores();
			// The stored model name and ID are refreshed from the loaded model after the
			// vulnerability scores are updated.
			m_riskRepository.updateRiskModelName(riskModel.getName(), riskModel.getID());
			DEFAULT_LOGGER.info("Finished updating risk scores for silo {}.", id);
		});
	}

	@RequiresPrivilege(Privilege.GLOBAL_CONFIGURE_SETTINGS)
	public void updateModifiedVulnRiskScores() {
		SiloID siloID = m_siloIDProvider.getID();
		RiskModel model = m_riskModels.get(siloID);
		if (model != null) {
			RiskConfig config = m_administrationRepository.getRiskConfig();
			// Unlike the scan, site, group and asset paths, this context is built with the flag
			// true.
			RiskUpdateContext factory = m_riskUpdateContextFactory.createRiskUpdateContext(model, true, config, m_riskRepository.getLastUpdatedOnActiveRiskModel(), System.currentTimeMillis());
			VulnerabilityRiskStrategy strategy = model.getVulnerabilityStrategy();
			if (strategy != null) {
				long stopwatch = System.currentTimeMillis();
				DEFAULT_LOGGER.debug("Updating vulnerability risk scores.");
				// The event bus is handed to the strategy before the update, so the strategy has
				// it while it runs.
				strategy.setEventBus(m_eventBus);
				VulnerabilityManager vulnerabilityManager = m_contentServiceRegistry.getVulnerabilityManager();
				// The last-updated time is passed both inside the context and directly. The
				// returned count of modified vulnerabilities fills the {} placeholder in the info
				// message.
				int modified = strategy.updateVulnerabilityRisk(factory, vulnerabilityManager, m_riskRepository.getLastUpdatedOnActiveRiskModel());
				DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} vulnerabilities.", LogUtils.withTime(stopwatch)), modified);
			} else {
				DEFAULT_LOGGER.warn("Cannot update risk scores for new and modified vulnerabilities. A vulnerability risk strategy is not defined.");
			}
		} else {
			DEFAULT_LOGGER.warn("Cannot update risk scores for new and modified vulnerabilities. A risk model is not defined.");
		}
	}

	private void registerRiskModelHooks() {
		// On each silo save, the hook runs a synchronous AdminSiloTask for the saved silo ID.
		com.belbeno.nexpose.tenant.SiloService.addSiloPostSaveHook(id -> {
			try {
				(new AdminSiloTask("new silo event for risk", id, () -> {
					RiskConfig config = m_administrationRepository.getRiskConfig();
					String riskModelId = m_riskRepository.getRiskModelID();
					RiskModel riskModel = m_riskFileSystem.getRiskModel(riskModelId);

					// An existing cache entry is kept, so a silo saved again keeps its cached
					// model while a new silo gets the repository-configured model. The freshly
					// loaded model is still the one used for the synopsis update below.
					if (!m_riskModels.containsKey(id)) {
						m_riskModels.put(id, riskModel);
					}
					m_riskRecalculatorManager.setupRecalculator();
					m_riskRecalculatorManager.updateSynopsisRiskScores(riskModel, true, config);

					// The last-updated time is stamped only after the synopsis recalculation has
					// returned.
					m_riskRepository.updateRiskScoreLastUpdatedTime();
					return null;
				})).runSynchronously();
			} catch (Throwable t) {
				DEFAULT_LOGGER.error("Unable to run post silo save hook for risk", t);
			}
		});

		// On silo delete, the cache entry is removed first and then the silo's recalculator, both
		// inside a synchronous admin task for that silo ID.
		com.belbeno.nexpose.tenant.SiloService.addSiloPostDeleteHook(id -> {
			try {
				(new AdminSiloTask("remove silo event for risk", id, () -> {
					m_riskModels.remove(id);
					m_riskRecalculatorManager.removeRecalculator();
					return null;
				})).runSynchronously();
			} catch (Throwable t) {
				DEFAULT_LOGGER.error("Unable to run post silo delete hook for risk", t);
			}
		});
	}
}
