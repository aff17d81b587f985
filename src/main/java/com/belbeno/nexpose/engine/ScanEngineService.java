/*
 * Manages scan engines and engine pools by combining repository persistence, the runtime engine
 * manager and site configuration updates. Engine writes go to the silo repository or the global
 * repository, chosen by the engine's declared scope or by whether its ID already exists globally.
 * Global writes then copy the global engines into every silo's engine table. Creation and update
 * both check that the name and the address/port pair are unique, persist the engine, record a
 * history row, and repoint each associated site's scan config at the engine. Reads add
 * schedule-linked sites to each engine, plus status and update metadata taken from the engine info
 * service or, for the local engine, from the console's product info.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.engine.ScanEngineHistoryID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.repo.ScanEngineRepositoryException;
import com.belbeno.nexpose.product.info.IProductInfoProvider;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.SPILookup;
import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateException;

import java.io.IOException;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class ScanEngineService {

	private ScanRepository m_scanRepository;
	private ScanEnginePoolRepository m_scanEnginePoolRepository;
	/**
	 * Silo-scoped engine store; most lookups in this class read only from here, not from the
	 * global store.
	 */
	private ScanEngineRepository m_scanEngineRepository;
	private ScanConfigRepository m_scanConfigRepository;
	/**
	 * Store for engines whose scope is GLOBAL; written by the global create/update paths and
	 * consulted as a fallback on removal.
	 */
	private GlobalScanEngineRepository m_globalScanEngineRepository;
	/**
	 * The engine manager is fetched from this provider at each use rather than cached, so callers
	 * always get whatever instance the provider currently returns.
	 */
	private IEngineManagerProvider m_engineManagerProvider;
	/**
	 * Supplies update descriptors, content update IDs and version text used only when building
	 * metadata for the local scan engine.
	 */
	private IProductInfoProvider m_consoleProductInfoProvider;
	private IEngineInfoServiceProvider m_engineInfoServiceProvider;
	private UserPrivilegeRepository m_userPrivilegeRepository;
	private IRequestUserProvider m_userProvider;
	private ISiloIDProvider m_siloIDProvider;
	private SiloService m_siloService;
	private SiteService m_siteService;
	private SchedulerService m_schedulerService;
	/**
	 * Resolves the localized per-engine failure text returned by refreshAllScanEngines.
	 */
	protected MessageSource m_messageSource;

	/**
	 * Setter injection; setters that use requireNonNull fail with NullPointerException at wiring
	 * time instead of on first use.
	 */
	public void setScanRepository(ScanRepository scanRepository) {
		m_scanRepository = Objects.requireNonNull(scanRepository, "The scan repository cannot be null");
	}

	public void setScanEnginePoolRepository(ScanEnginePoolRepository scanEnginePoolRepository) {
		m_scanEnginePoolRepository = Objects.requireNonNull(scanEnginePoolRepository, "The engine pool repo cannot be null");
	}

	public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
		m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo ID provider cannot be null.");
	}

	public void setScanEngineRepository(ScanEngineRepository scanEngineRepository) {
		m_scanEngineRepository = Objects.requireNonNull(scanEngineRepository, "The engine repository cannot be null");
	}

	public void setScanConfigRepository(ScanConfigRepository scanConfigRepository) {
		m_scanConfigRepository = Objects.requireNonNull(scanConfigRepository, "The scan config repository cannot be null");
	}

	public void setGlobalScanEngineRepository(GlobalScanEngineRepository globalScanEngineRepository) {
		m_globalScanEngineRepository = Objects.requireNonNull(globalScanEngineRepository, "The global engine repository must not be null");
	}

	public void setEngineManagerProvider(IEngineManagerProvider engineManagerProvider) {
		m_engineManagerProvider = Objects.requireNonNull(engineManagerProvider, "The engineManagerProvider cannot be null");
	}

	public void setEngineInfoServiceProvider(IEngineInfoServiceProvider engineInfoServiceProvider) {
		m_engineInfoServiceProvider = Objects.requireNonNull(engineInfoServiceProvider, "The engineInfoServiceProvider cannot be null");
	}

	public void setProductInfoProvider(IProductInfoProvider productInfoProvider) {
		m_consoleProductInfoProvider = Objects.requireNonNull(productInfoProvider, "The product info provider cannot be null");
	}

	/**
	 * Accepted without a null check; dereferenced only when a privilege check runs for a user who
	 * is not an admin.
	 */
	public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository) {
		m_userPrivilegeRepository = userPrivilegeRepository;
	}

	/**
	 * Accepted without a null check; read in every super-user and privilege check in this class.
	 */
	public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
		m_userProvider = requestUserProvider;
	}

	public void setMessageSource(MessageSource messageSource) {
		m_messageSource = Objects.requireNonNull(messageSource, "The message source parameter cannot be null");
	}

	public void setSiteService(SiteService siteService) {
		m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null.");
	}

	public void setSchedulerService(SchedulerService schedulerService) {
		m_schedulerService = Objects.requireNonNull(schedulerService, "The scheduler service parameter cannot be null.");
	}

	public void setSiloService(SiloService siloService) {
		m_siloService = Objects.requireNonNull(siloService, "The silo service parameter cannot be null");
	}

	/**
	 * Returns null rather than throwing when the repository reports no engine dispatched for the
	 * scan.
	 */
	public EngineID getDispatchedScanEngineID(ScanID scanID) {
		Objects.requireNonNull(scanID, "The scanID parameter cannot be null");
		ScanEngine dispatchedScanEngine = m_scanEngineRepository.getDispatchedScanEngine(scanID);
		if (dispatchedScanEngine != null)
			return dispatchedScanEngine.getEngineID();
		return null;
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public EngineID updateScanEngine(ScanEngine engine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException, SiteServiceException {
		EngineID id;

		// Routing is decided by looking the numeric ID up in the global repository: a hit sends
		// the update down the global path, and a miss falls through to the silo path.
		ScanEngine globalScanEngine = m_globalScanEngineRepository.getScanEngine(engine.getEngineID().getID());
		if (globalScanEngine != null)
			id = updateGlobalScanEngine(engine);
		else
			id = updateSiloScanEngine(engine);

		return id;
	}

	/**
	 * Delegates the upgrade to the engine manager; IO and update failures are rethrown as the
	 * service exception, keeping the original as the cause.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public void upgradeScanEngine(ScanEngine engine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		try {
			m_engineManagerProvider.getEngineManager().updateScanEngine(engine);
		} catch(IOException | UpdateException e) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(e.getLocalizedMessage(), e);
		}
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public EngineID updateSiloScanEngine(ScanEngine engine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException, SiteServiceException {
		// Runs under the default transaction manager, against the silo repository.
		return updateScanEngineInternal(engine, m_scanEngineRepository);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(value = "adminTxManager", rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public EngineID updateGlobalScanEngine(ScanEngine engine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException, SiteServiceException {
		// The global record is updated first; propagating global engines to every silo happens
		// afterwards and never throws, so a propagation failure leaves the update in place.
		EngineID engineId = updateScanEngineInternal(engine, m_globalScanEngineRepository);
		insertGlobalEnginesToAllSilos();
		return engineId;
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public EngineID createScanEngine(ScanEngine engine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException, SiteServiceException {
		// Only an explicit GLOBAL scope takes the global path; SILO or a null scope both fall
		// through to silo creation.
		if (MultiTenancyScope.GLOBAL == engine.getScope()) {
			return createGlobalScanEngine(engine);
		}
		return createSiloScanEngine(engine);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public EngineID createSiloScanEngine(ScanEngine engine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException, SiteServiceException{
		return createScanEngineInternal(engine, m_scanEngineRepository);
	}

	public ScanEngineHistoryID getScanEngineHistoryID(EngineID eid, ScanID sid){
		return m_scanRepository.getScanEngineHistoryID(eid, sid);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(value = "adminTxManager", rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public EngineID createGlobalScanEngine(ScanEngine engine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException, SiteServiceException{

		// Beyond the annotation privilege, global creation also requires a super user, checked
		// before any repository access so nothing is written on refusal.
		if (!m_userProvider.getUser().isSuperUser()) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Insufficient privileges to create global scan engine");
		}

		EngineID engineId = createScanEngineInternal(engine, m_globalScanEngineRepository);
		insertGlobalEnginesToAllSilos();
		return engineId;
	}

	/**
	 * Looks the name up only in the silo repository; returns whatever the repository yields for an
	 * unknown name.
	 */
	public EngineID getScanEngineID(String name){
		Objects.requireNonNull(name, "The engineName parameter cannot be null");
		return m_scanEngineRepository.getScanEngineID(name);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public ScanEngine getScanEngine(EngineID engineID)
	{
		Objects.requireNonNull(engineID, "The engineID parameter cannot be null");
		return m_scanEngineRepository.getScanEngine(engineID);
	}

	/**
	 * Loads the silo engines, adds schedule-linked sites, then fills status and update metadata.
	 * The list returned is the repository's own list, mutated in place, and
	 * getRefreshableScanEngines relies on it being removable.
	 */
	public List<ScanEngine> getScanEngines() throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		List<ScanEngine> engines;
		try {
			engines = m_scanEngineRepository.getScanEngines();
			engines.forEach(this::addAssociatedScheduleSites);
		} catch (ScanEngineRepositoryException exception) {
			// Only repository failures surface here; metadata failures are absorbed by
			// getScanEngineMetaData and turned into a status code.
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(exception);
		}

		IEngineManager engineManager = m_engineManagerProvider.getEngineManager();

		for (ScanEngine engine : engines) {
			// One engine manager instance is shared across all engines in the loop.
			getScanEngineMetaData(engine, engineManager);
		}
		return engines;
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public ScanEnginePool getScanEnginePool(Integer engineID)
	{
		Objects.requireNonNull(engineID, "The poolID parameter cannot be null");
		return m_scanEngineRepository.getEnginePool(engineID);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public List<String> getAssociatedScanEnginePools(EngineID engineID) {
		Objects.requireNonNull(engineID, "The engineID parameter cannot be null");
		return m_scanEngineRepository.getAssociatedScanEnginePools(engineID);
	}

	public List<String> getSiteNames(Integer engineID)
	{
		Objects.requireNonNull(engineID, "The engineName parameter cannot be null");
		return m_scanEngineRepository.getSiteNames(engineID);
	}

	/**
	 * Picks the engine named "Local scan engine" when present; for example, with engines
	 * [Remote-1, Local scan engine] the second one is returned. Returns null when the repository
	 * yields null or an empty list.
	 */
	public EngineID getDefaultScanEngineID() throws com.belbeno.nexpose.engine.service.ScanEngineServiceException
	{
		List<ScanEngine> scanEngines = null;
		try {
			scanEngines = m_scanEngineRepository.getScanEngines();
		} catch (ScanEngineRepositoryException e) {
			// A repository failure is rethrown with an empty message; the cause carries the
			// detail.
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("", e);
		}

		if(scanEngines != null && scanEngines.size() > 0) {
			for (ScanEngine scanEngine : scanEngines)
			{
				if ("Local scan engine".equals(scanEngine.getName()))
					return scanEngine.getEngineID();
			}
			return scanEngines.get(0).getEngineID();//If none found, return the first in the list;
		}
		return null;
	}

	public ScanEngineHistoryID linkScanToScanEngine(int engineID, ScanID scanID)
	{
		return m_scanRepository.linkScanToHistoricalScanEngine(engineID, scanID);
	}

	/**
	 * With checkForPrivilege set, admins pass outright and other users need the global
	 * manage-engines privilege. Unlike the annotated int overload, this variant does not add
	 * schedule-linked sites.
	 */
	public ScanEngine getScanEngine(int engineID, boolean checkForPrivilege)
	{
		if (checkForPrivilege) {
			if (!m_userProvider.getUser().isAdmin() &&
					!m_userPrivilegeRepository.getGlobalPrivileges(m_userProvider.getUser().getUserID()).hasPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)) {
				throw new PrivilegeException("Insufficient privileges to manage scan engines");
			}
		}
		IEngineManager engineManager = m_engineManagerProvider.getEngineManager();
		ScanEngine scanEngine = m_scanEngineRepository.getScanEngine(engineID);
		if (scanEngine == null) {
			return scanEngine;
		} else return getScanEngineMetaData(scanEngine, engineManager);
	}

	/**
	 * Same privilege gate as the int overload, but the engine is returned straight from the
	 * repository without status metadata.
	 */
	public ScanEngine getScanEngineByAddress(String engineAddress, boolean checkForPrivilege) {
		if (checkForPrivilege) {
			if (!m_userProvider.getUser().isAdmin() &&
					!m_userPrivilegeRepository.getGlobalPrivileges(m_userProvider.getUser().getUserID()).hasPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)) {
				throw new PrivilegeException("Insufficient privileges to manage scan engines");
			}
		}
		return m_scanEngineRepository.getScanEngineByAddress(engineAddress);
	}

	/**
	 * Maps each registered provider service of the given class to an (engine ID, engine name)
	 * pair. A null class yields only the local engine, and a missing provider registry yields an
	 * empty list.
	 */
	public Collection<Pair<Integer, String>> listEnginesForProviderService(Class<? extends IProviderService> serviceClass) {
		if (serviceClass != null) {
			IProviderRegistry providerRegistry = SPILookup.getService(IProviderRegistry.class);
			if (providerRegistry != null) {
				Collection<Pair<Integer, String>> supportedEngines = new ArrayList<>();
				List<? extends IProviderService> services = providerRegistry.getServices(serviceClass);
				for (IProviderService svc : services) {
					EngineID id;
					// Local providers resolve to the local engine by name; remote providers carry
					// their EngineID as a provider property.
					if (svc.getProvider().isLocal()) {
						id = getScanEngineID("Local scan engine");
					} else {
						id = svc.getProvider().getProperty(EngineID.class);
					}
					// Services with no engine ID, or whose engine the silo repository cannot find,
					// are skipped silently. Two services pointing at one engine add two identical
					// pairs, since nothing removes duplicates.
					if (id != null) {
						// This call goes through the annotated getScanEngine overload.
						ScanEngine engine = getScanEngine(id);
						if (engine != null) {
							supportedEngines.add(new Pair<Integer, String>(id.getID(), engine.getName()));
						}
					}
				}
				return supportedEngines;
			} else {
				return Collections.emptyList();
			}
		} else {
			Collection<Pair<Integer, String>> supportedEngines = new ArrayList<>();
			// The local engine is supported for all provider service classes
			EngineID id = getScanEngineID("Local scan engine");
			supportedEngines.add(new Pair<Integer, String>(id.getID(), "Local scan engine"));
			return supportedEngines;
		}
	}

	/**
	 * Checks run cheapest and most blocking first: a positive ID, no site using the engine, no
	 * site schedule using it, then the lookup and name rule. Only after all of them pass is
	 * anything deleted.
	 */
	@Transactional(value = "adminTxManager", rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public void removeScanEngine(int engineID, String engineName) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException
	{
		if (engineID <= 0) {
			throw new IllegalArgumentException("Engine ID must be a positive value");
		}

		if (getSiteNames(engineID).size() > 0) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("This scan engine cannot be deleted as it is being used by at least one site.");
		}

		if (m_schedulerService.isEngineUsedBySchedule(new EngineID(engineID))) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("This scan engine cannot be deleted as it is being used by at least one schedule on a site.");
		}

		try {
			// The engine is sought first in the silo repository and then in the global one, which
			// determines which store it is removed from below.
			ScanEngine scanEngine = m_scanEngineRepository.getScanEngineWithCertificate(engineID);
			if (scanEngine == null) {
				scanEngine = m_globalScanEngineRepository.getScanEngineWithCertificate(engineID);
			}

			MultiTenancyScope engineScope = scanEngine.getScope();

			// Deletability is decided by ScanEngine from both the stored name and the name the
			// caller supplied.
			if (!ScanEngine.isEngineDeletable(scanEngine.getName(), engineName)) {
				throw new IllegalArgumentException("The specified engine '" + scanEngine.getName() + "' cannot be deleted.");
			}

			// if this is a global engine, the current user must be a super user.
			if (engineScope == MultiTenancyScope.GLOBAL){
				if (!m_userProvider.getUser().isSuperUser()) {
					throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Insufficient privileges to remove this scan engine");
				}
				m_globalScanEngineRepository.removeScanEngine(engineID);
			} else {
				m_scanEngineRepository.removeScanEngine(engineID);
			}

			// remove it from the engine manager
			if (m_engineManagerProvider.getEngineManager() != null) {
				// The runtime engine manager is updated only after the repository delete; an
				// IOException here is wrapped in the rollback-triggering service exception.
				m_engineManagerProvider.getEngineManager().removeScanEngine(scanEngine.getEngineID());
			}
		} catch (IOException exception) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(exception);
		}
	}

	public Long getFirstScanEngineID(ScanID scanID)
	{
		return m_scanEngineRepository.getFirstScanEngineID(scanID);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public ScanEngine getScanEngine(int engineID)
	{
		// Single-engine read that, unlike getScanEngine(int, boolean), also merges in sites whose
		// schedules use the engine before adding status metadata.
		IEngineManager engineManager = m_engineManagerProvider.getEngineManager();
		ScanEngine scanEngine = m_scanEngineRepository.getScanEngine(engineID);
		if (scanEngine == null) {
			return null;
		}

		scanEngine = addAssociatedScheduleSites(scanEngine);
		return getScanEngineMetaData(scanEngine, engineManager);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public void refreshScanEngine(ScanEngine scanEngine, boolean setDefault) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException
	{
		try {
			IEngineManager engineManager = m_engineManagerProvider.getEngineManager();
			SiloID siloID = m_siloIDProvider.getID();
			// The refresh is scoped to the silo of the current request.
			engineManager.refreshScanEngine(scanEngine, setDefault, siloID);
		} catch (IOException e) {
			// Only the localized message is kept; the IOException itself is not attached.
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(e.getLocalizedMessage());
		}
	}

	/**
	 * Each engine is refreshed in its own try block, so one failure does not stop the rest. The
	 * returned map holds only the engines that failed, each with a localized message, so an empty
	 * map means every refresh succeeded.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public Map<EngineID, String> refreshAllScanEngines(IEngineManager engineManager, Locale locale) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		SiloID siloID = m_siloIDProvider.getID();
		Map<EngineID, String> refreshMessages = new HashMap<>();

		for (ScanEngine scanEngine : getRefreshableScanEngines()) {
			try {
				engineManager.refreshScanEngine(scanEngine, false, siloID);
			} catch (Exception exception) {
				final String message = m_messageSource.getMessage("engines.refresh.all.fail", new Object[]{scanEngine.getID(), scanEngine.getName()}, locale);
				refreshMessages.put(scanEngine.getEngineID(), message);
				LoggerConstants.DEFAULT_LOGGER.warn(message, exception);
			}
		}

		return refreshMessages;
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public Collection<ScanEngine> getRefreshableScanEngines() throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		Collection<ScanEngine> engines = getScanEngines();

		// Hosted, virtual and pool engines are dropped after the full fetch, so their metadata has
		// already been computed by getScanEngines.
		engines.removeIf(scanEngine -> scanEngine.isHosted() || scanEngine.isVirtual() || scanEngine.getEngineType() == ScanEngineType.POOL);

		return engines;
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(value = "adminTxManager", rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public int createScanEnginePool(final ScanEnginePool pool) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		// Every pool operation starts with this edition check and refuses to touch the
		// repositories when pools are unsupported.
		if (FeatureSet.getFeatureSet().isEnginePoolSupported() == false){
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan EnginePool is not supported by this product edition.");
		}

		validateScanEnginePool(pool);

		// The ID is assigned by the repository and set on the pool before the engine manager sees
		// it, so the manager works with the persisted identity.
		final int poolId = m_scanEnginePoolRepository.createScanEnginePool(pool);
		pool.setID(poolId);
		try {
			if (m_engineManagerProvider != null) {
				m_engineManagerProvider.getEngineManager().createScanEnginePool(pool);
			}

			// The history row is written only after the surrounding transaction commits, so a
			// rollback caused by the engine manager leaves no orphan history. Registration needs
			// active transaction synchronization, which the annotation provides.
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				@Override
				public void afterCommit() {
					m_scanEngineRepository.insertHistoricalScanEngine(pool.getEngineID());
				}
			});

			return poolId;
		} catch (IOException e) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(e);
		}
	}


	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(value = "adminTxManager", rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public void removeScanEnginePool(Integer poolId, MultiTenancyScope scope) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		if (FeatureSet.getFeatureSet().isEnginePoolSupported() == false){
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan EnginePool is not supported by this product edition.");
		}

		// The engine manager is notified only when the repository reports a successful removal; a
		// false result becomes an exception that rolls the transaction back.
		if (m_scanEnginePoolRepository.removeScanEnginePool(poolId, scope)) {
			if (m_engineManagerProvider.getEngineManager() != null) {
				// The runtime engine ID is rebuilt from the given scope and pool ID, unlike the
				// by-name overload, which uses the stored pool's own engine ID.
				m_engineManagerProvider.getEngineManager().removeScanEnginePool(new EngineID(scope, poolId));
			}
		} else{
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan engine pool "+ poolId +" could not be removed");
		}
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public Collection<ScanEnginePool> getScanEnginePools(boolean forExport) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {

		if (FeatureSet.getFeatureSet().isEnginePoolSupported() == false){
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan EnginePool is not supported by this product edition.");
		}

		Collection<ScanEnginePool> pools = m_scanEnginePoolRepository.getScanEnginePools(forExport);

		try {
			// Only exports get scan managers and schedule-linked sites attached; a plain listing
			// returns the repository's pools unchanged.
			if (forExport) {
				for (ScanEnginePool pool : pools) {
					pool.setScanManagers(m_engineManagerProvider.getEngineManager().getScanManagers());
					addAssociatedScheduleSites(pool);
				}
			}
		} catch (IOException ioe) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(ioe);
		}

		return pools;
	}

	public List<ScanEngine> getScanEngines(Set<String> names) {
		return m_scanEngineRepository.getScanEngines(names);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	public ScanEnginePool getScanEnginePool(String name, MultiTenancyScope scope) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		if (FeatureSet.getFeatureSet().isEnginePoolSupported() == false)
		{
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan EnginePool is not supported by this product edition.");
		}

		return m_scanEnginePoolRepository.getScanEnginePool(name, scope);
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public int updateScanEnginePool(final ScanEnginePool pool) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		if (FeatureSet.getFeatureSet().isEnginePoolSupported() == false)
		{
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan EnginePool is not supported by this product edition.");
		}

		validateScanEnginePool(pool);

		MultiTenancyScope scope = pool.getScope();

		// A pool with no scope is treated as silo-scoped for the old-name lookup.
		if (scope == null) {
			scope = MultiTenancyScope.SILO;
		}

		String oldPoolName;
		try {
			// The old name is looked up in the pool's scope and, if missing, in GLOBAL; it is
			// needed to detect a rename after commit.
			oldPoolName = m_scanEnginePoolRepository.getScanEnginePoolName(pool.getID(), scope);
			if (oldPoolName == null)
			{
				oldPoolName = m_scanEnginePoolRepository.getScanEnginePoolName(pool.getID(), MultiTenancyScope.GLOBAL);
			}

			final int poolId = m_scanEnginePoolRepository.updateScanEnginePool(pool);
			if (m_engineManagerProvider.getEngineManager() != null) {
				m_engineManagerProvider.getEngineManager().updateScanEnginePool(pool);
			}

			final String finalOldPoolName = oldPoolName;
			// A history row is inserted after commit only on a rename: renaming PoolA to PoolB
			// adds one row, while saving PoolA with changed members adds none.
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				@Override
				public void afterCommit() {
					// Name change, create new history record
					if (!finalOldPoolName.equals(pool.getName())) {
						m_scanEngineRepository.insertHistoricalScanEngine(pool.getEngineID());
					}
				}
			});

			return poolId;
		} catch (IOException ex) {
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(ex);
		}
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
	@Transactional(rollbackFor = com.belbeno.nexpose.engine.service.ScanEngineServiceException.class)
	public void removeScanEnginePool(String name, MultiTenancyScope scope) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {

		if (FeatureSet.getFeatureSet().isEnginePoolSupported() == false)
		{
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan EnginePool is not supported by this product edition.");
		}

		// The pool is resolved by name first, so a missing pool gives a specific "does not exist"
		// error instead of a failed removal.
		ScanEnginePool pool = m_scanEnginePoolRepository.getScanEnginePool(name, scope);

		if (pool == null)
		{
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan engine pool "+ name +" does not exist");
		}

		if (m_scanEnginePoolRepository.removeScanEnginePool(pool.getID(), scope)) {
			if (m_engineManagerProvider.getEngineManager() != null) {
				m_engineManagerProvider.getEngineManager().removeScanEnginePool(pool.getEngineID());
			}
		} else{
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException("Scan engine pool "+ name +" could not be removed");
		}
	}

	private boolean scanEngineExists(IScanEngineRepository repository, String name) {
		return repository.scanEngineExists(name);
	}

	private boolean scanEngineExists(IScanEngineRepository repository, String address, int port) {
		return repository.scanEngineExists(address, port);
	}

	/**
	 * Only global pools are checked: any member whose engine ID is SILO-scoped is rejected. Silo
	 * pools may hold engines of either scope.
	 */
	private void validateScanEnginePool(ScanEnginePool pool) {
		if (pool.getScope() == MultiTenancyScope.GLOBAL) {
			for (ScanEngine engine : pool.getScanEngines().values()) {
				if (engine.getEngineID().getScope() == MultiTenancyScope.SILO) {
					throw new IllegalArgumentException("A global scan engine pool can only have global scan engines");
				}
			}
		}
	}

	/**
	 * Validates parameters used in an update action on an engine
	 * @param existingEngine original engine
	 * @param newEngine updated engine
	 */
	private void validateUpdateScanEngine(ScanEngine existingEngine, ScanEngine newEngine) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException {
		// The null and existence checks come first because every later check dereferences both
		// engines.
		if (newEngine == null) {
			throw new IllegalArgumentException("Engine cannot be null.");
		}

		if(existingEngine == null) {
			throw new IllegalArgumentException("A scan engine with specified ID does not exist.");
		}

		if (existingEngine.isVirtual()) {
			throw new IllegalArgumentException("Updating engine " + existingEngine.getName() + " is not allowed.");
		}

		if (!ScanEngine.isValidName(newEngine.getName())) {
			throw new IllegalArgumentException("Engine name must be specified.");
		}

		if (!ScanEngine.isValidAddress(newEngine.getAddress())) {
			throw new IllegalArgumentException("Address must be specified.");
		}

		if (!ScanEngine.isValidPort(newEngine.getPort())) {
			throw new IllegalArgumentException("Port must be between 0 and 65535.");
		}

		// AWS engines are configured with a restricted port of 0 meaning to port should not be modified.
		if (existingEngine.getEngineType() == ScanEngineType.AWS_RESTRICTED && newEngine.getPort() != 0) {
			throw new IllegalArgumentException("Cannot change port for AWS pre-authorized scan engine.");
		}

		// Site associations may be added through an engine update but never removed; removal has
		// to go through the site.
		if (newEngine.isSiteRemoved(existingEngine)) {
			throw new IllegalArgumentException("Cannot remove an association between a site and engine by updating an engine, please edit the site to remove the association.");
		}

		// For AWS-restricted engines even additions are refused: any difference in site count is
		// rejected.
		if (existingEngine.getEngineType() == ScanEngineType.AWS_RESTRICTED) {
			if (existingEngine.getSites().size() != newEngine.getSites().size()) {
				throw new IllegalArgumentException("Cannot assign an AWS engine to a site by updating the engine, please edit the AWS site to add the association.");
			}
		}
	}

	/**
	 * Validate information related to the engine and whether a change should be made.
	 * @param repository repository
	 * @param existingEngine original engine
	 * @param newEngine updated engine
	 * @param id ID of engine
	 * @return boolean indicating whether a change occurred
	 */
	private boolean validateUpdateScanEngineInfo(IScanEngineRepository repository, ScanEngine existingEngine, ScanEngine newEngine, int id) {
		// Compares name, address and port one at a time. The hosted engine and the local engine
		// refuse any change, and new values must not collide with another engine in the same
		// repository. Example: keeping name and host but moving port 40814 to 40815 checks whether
		// that host already has an engine on 40815, and then reports a change.
		boolean changeMade = false;

		if (!newEngine.getName().equals(existingEngine.getName())) {
			if (existingEngine.isHosted() || "Local scan engine".equals(existingEngine.getName())) {
				throw new IllegalArgumentException("Name changes are not permitted on the " + existingEngine.getName());
			} else if (this.scanEngineExists(repository, newEngine.getName())) {
				throw new IllegalArgumentException("A scan engine with the specified name has already been defined.");
			}

			changeMade = true;
		}

		if (!newEngine.getAddress().equals(existingEngine.getAddress())) {
			if (existingEngine.isHosted() || "Local scan engine".equals(existingEngine.getName())) {
				throw new IllegalArgumentException("Address changes are not permitted on the " + existingEngine.getName());
			} else if (this.scanEngineExists(repository, newEngine.getAddress(), newEngine.getPort())) {
				throw new IllegalArgumentException("A scan engine at the specified address and port has already been defined.");
			}

			changeMade = true;
		}

		if (newEngine.getPort() != existingEngine.getPort()) {
			if (existingEngine.isHosted() || "Local scan engine".equals(existingEngine.getName())) {
				throw new IllegalArgumentException("Port changes are not permitted on the " + existingEngine.getName());
			} else if (this.scanEngineExists(repository, newEngine.getAddress(), newEngine.getPort())) {
				throw new IllegalArgumentException("A scan engine at the specified address and port has already been defined.");
			}

			changeMade = true;
		}

		// Was a change made and is this a global engine?
		if (changeMade && MultiTenancyScope.GLOBAL == existingEngine.getScope() && !m_userProvider.getUser().isSuperUser()) {
			throw new IllegalArgumentException("Insufficient privileges to modify engine information.");
		}

		return changeMade;
	}

	private EngineID updateScanEngineInternal(ScanEngine engine, IScanEngineRepository repository) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException, SiteServiceException
	{
		int id = engine.getID();
		// The stored engine is read from the same repository that will be written, so silo and
		// global updates each validate against their own store.
		ScanEngine existingEngine = repository.getScanEngine(id);
		validateUpdateScanEngine(existingEngine, engine);
		boolean changed = validateUpdateScanEngineInfo(repository, existingEngine, engine, id);

		// Only name, address and port are copied onto the stored engine; other fields of the
		// submitted engine are not applied here.
		if(changed) {
			existingEngine.setName(engine.getName());
			existingEngine.setAddress(engine.getAddress());
			existingEngine.setPort(engine.getPort());
		}

		// The change flag tells the repository whether the identifying fields changed; the
		// returned int is the engine ID written into each site's scan config below.
		int engineID = repository.updateScanEngine(existingEngine, changed);

		if(changed){
			repository.insertHistoricalScanEngine(engine.getEngineID());
		}

		Map<Integer, String> oldSites = existingEngine.getSites();
		Map<Integer, String> newSites = engine.getSites();
		boolean sitesChanged = false;

		// Equal sizes are compared key by key, and a key missing from the new map yields null,
		// which counts as a change. For example, old {1:A, 2:B} against new {1:A, 3:C} is flagged
		// at key 2. Different sizes are flagged at once.
		if (oldSites.size() == newSites.size()) {
			for (int key : oldSites.keySet()) {
				if (!oldSites.get(key).equals(newSites.get(key))) {
					sitesChanged = true;
					break;
				}
			}
		} else {
			sitesChanged = true;
		}

		// Just update each site individually
		if (sitesChanged) {
			// Iterates the submitted engine's sites, so every listed site is rewritten, not only
			// the ones that changed.
			Iterator siteIt = engine.sites();
			while(siteIt.hasNext()) {
				SiteID siteID = new SiteID ((Integer) siteIt.next());
				SiteConfig siteConfig = m_siteService.getSiteConfig(siteID);

				// Update the site ScanConfig with the new engine ID
				siteConfig.getScanConfig().setEngine(engineID);

				// Update the site with these new settings
				m_siteService.updateSite(siteConfig);
			}
		}
		// Returns the submitted engine's ID rather than the int the repository returned.
		return engine.getEngineID();
	}

	private EngineID createScanEngineInternal(ScanEngine engine, IScanEngineRepository repository) throws com.belbeno.nexpose.engine.service.ScanEngineServiceException
	{
		Objects.requireNonNull(engine, "The engine parameter cannot be null");

		// The name is checked before the address/port pair, so a request that collides on both
		// reports the name conflict.
		if (this.scanEngineExists(repository, engine.getName())) {
			throw new IllegalArgumentException("A scan engine with the specified name has already been defined.");
		} else if (this.scanEngineExists(repository, engine.getAddress(), engine.getPort())) {
			throw new IllegalArgumentException("A scan engine at the specified address and port has already been defined.");
		}

		IEngineManager engineManager = m_engineManagerProvider.getEngineManager();

		try {
			// The certificate check runs after engine manager validation, so the engine must carry
			// a certificate by that point.
			engineManager.validateScanEngine(engine);

			if(engine.getCertificate() == null){
				throw new IllegalStateException("The scan engine must have certificate in order for it to be created");
			}

			// Persisting comes before the site rewrites because each site needs the newly assigned
			// ID.
			EngineID id = repository.createScanEngine(engine);

			// Just update each site individually
			Iterator siteIt = engine.sites();
			while(siteIt.hasNext()) {
				SiteID siteID = new SiteID((Integer) siteIt.next());
				SiteConfig siteConfig = m_siteService.getSiteConfig(siteID);

				// Update the site ScanConfig with the new engine ID
				siteConfig.getScanConfig().setEngine((Integer) id.getID());

				// Update the site with these new settings
				m_siteService.updateSite(siteConfig);
			}

			// The engine is registered with the manager under the current silo, and the history
			// row is written last, once every prior step has succeeded.
			engineManager.createScanEngine(engine, m_siloIDProvider.getID());
			repository.insertHistoricalScanEngine(id);

			return id;

		} catch (SiteServiceException | ScanEngineRepositoryException | IOException | GeneralSecurityException exception){
			// Checked failures are wrapped in the rollback-triggering service exception; the
			// IllegalArgument and IllegalState exceptions thrown above propagate unwrapped.
			throw new com.belbeno.nexpose.engine.service.ScanEngineServiceException(exception);
		}
	}

	/**
	 * Runs the silo repository's global-engine sync for each silo. Any Throwable is logged and
	 * swallowed, so callers still return the engine ID even if some silos were not updated.
	 */
	private void insertGlobalEnginesToAllSilos(){
		try{
			m_siloService.forEachSilo(m_scanEngineRepository::updateSiloScanEngineTableWithGlobalScanEngines);
		}catch(Throwable t){
			LoggerConstants.DEFAULT_LOGGER.error("Unable to add global engine to all silos.", t);
		}
	}

	private ScanEngine getScanEngineMetaData(ScanEngine engine, IEngineManager engineManager)
	{
		// Starts from status 65 and last update ID -1; the local engine keeps 65 unless a call
		// fails, because only the remote branch assigns a status.
		byte engineStatus = 65;
		long lastUpdateID = -1;

		try {
			EngineID engineID = engine.getEngineID();
			IEngineInfoService engineInfoService = m_engineInfoServiceProvider.getEngineInfoService();
			// Get the last update information for this engine
			try {
				if (!engine.isLocalScanEngine()) {
					// For a remote engine the stored update ID is taken before the status call, so
					// if the status call then fails with a SocketException, the engine keeps that
					// ID and gets status 68.
					lastUpdateID = engine.getLastUpdateID();
					engineStatus = engineInfoService.getScanEngineStatus(engineID);
				} else{
					// For the local engine, update data comes from the console; a missing
					// descriptor leaves the ID at -1 and the date unset.
					UpdateDescriptor lastUpdateDescriptor = m_consoleProductInfoProvider.getLastUpdateDescriptor();
					if (lastUpdateDescriptor != null) {
						lastUpdateID = lastUpdateDescriptor.getID();
						engine.setLastUpdateDate(lastUpdateDescriptor.getTimestamp());
					}

					engine.setEngineContentUpdateData(m_consoleProductInfoProvider.getLastContentUpdateID(null));
					engine.setEngineDynamicContentUpdateData(m_consoleProductInfoProvider.getLastDynamicContentUpdateID(null));
					engine.setEngineProductUpdateData(m_consoleProductInfoProvider.getLastProductUpdateID(null));

					engine.setEngineDisplayVersion(m_consoleProductInfoProvider.getVersionString());
					engine.setOS(engineInfoService.getOS(engineID));
				}
			} catch (EngineNotFoundException exception) {
				// An engine unknown to the info service is given status 85.
				engineStatus = 85;
			}
		} catch (SocketException exception) {
			engineStatus = 68;
		} catch (Exception exception) {
			// Derive the status from the failure message
			String message = exception.toString();
			if(message.contains("Unauthorized console")){
				engineStatus = 80;
			}
			else if(message.contains("incompatible")){
				engineStatus = 73;
			}
			else{
				engineStatus = 85;
			}
		}

		// Set the current status
		engine.setStatus(engineStatus);

		// Set the last update information
		engine.setLastUpdateID(lastUpdateID);
		// The same instance is returned with status and last update ID always set, whether the
		// lookups succeeded or failed.
		return engine;
	}

	public void updateEngineType(EngineID engineID, ScanEngineType type)
	{
		this.m_scanEngineRepository.updateEngineType(engineID, type);
	}

	public void updateEngineStatistics(EngineID engineID)
	{
		IEngineManager engineManager = m_engineManagerProvider.getEngineManager();
		// Statistics are read and saved only when the engine manager reports that it refreshed
		// them.
		if (engineManager.updateEngineStatistics(engineID)) {
			saveEngineStatistics(engineID, engineManager.getScanEngineStatistics(engineID));
		}
	}

	public void saveEngineStatistics(EngineID engineID, EngineStatistics statistics)
	{
		// Only SILO scope goes to the silo repository; any other scope is read from or written to
		// the global repository.
		if (engineID.getScope() == MultiTenancyScope.SILO) {
			m_scanEngineRepository.updateEngineStatistics(engineID, statistics);
		} else {
			m_globalScanEngineRepository.updateEngineStatistics(engineID, statistics);
		}
	}

	public EngineStatistics getEngineStatistics(EngineID engineID)
	{
		Objects.requireNonNull(engineID, "Engine ID must not be null");
		if (engineID.getScope() == MultiTenancyScope.SILO) {
			return m_scanEngineRepository.getEngineStatistics(engineID);
		} else {
			return m_globalScanEngineRepository.getEngineStatistics(engineID);
		}
	}

	/*
	 * Adds the sites whose schedules use this engine to the engine's sites.
	 */
	private ScanEngine addAssociatedScheduleSites(ScanEngine engine) {
		// Sites already listed on the engine are skipped, so each schedule-linked site is added at
		// most once, by ID only.
		ArrayList<SiteID> siteIDS = m_scanConfigRepository.sitesWithSchedulesUsingEngine(engine.getEngineID());
		if (!siteIDS.isEmpty()) {
			Map<Integer, String> sites = engine.getSites();
			for (SiteID i : siteIDS) {
				if (!sites.containsKey(i.getID())) {
					engine.addSite((Integer) i.getID());
				}
			}
		}
		return engine;
	}

	private void addAssociatedScheduleSites(ScanEnginePool pool) {
		// For each member engine, schedule-linked sites are first added to that engine. Sites
		// scheduled against the pool's own ID that the pool does not list yet are then added to
		// the pool, labeled with the name of the member being iterated. A pool with no members
		// gains no sites.
		for (ScanEngine engine : pool.getScanEngines().values()) {
			addAssociatedScheduleSites(engine);
			m_scanConfigRepository.sitesWithSchedulesUsingEngine(pool.getEngineID())
					.stream()
					.filter(siteId -> !pool.getSites().containsKey(siteId.getID()))
					.forEach(siteId -> pool.addSite((Integer) siteId.getID(), engine.getName()));
		}
	}
}
