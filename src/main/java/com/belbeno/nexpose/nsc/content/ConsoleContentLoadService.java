/*
 * Loads vulnerability, solution, check, localization, correlation, exploit, malware and policy
 * content at console startup or reload, and publishes the resulting in-memory content providers.
 * fullContentLoad builds the managers and syncs them into the database through DBVulnImporter. It
 * then runs further load states on a shared LoadStateContext, records applicability check IDs and
 * posts VulnerabilityUpdatedEvents for new and changed vulnerabilities. loadVulnManagers rebuilds
 * only the in-memory providers, with no database sync and no events. On the handled failures,
 * weak-referenced content is dropped.
 */
package com.belbeno.nexpose.nsc.content;

import com.google.common.eventbus.EventBus;
import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.plugin.CheckServiceUtils;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.extension.IExtensionManager;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManagerImpl;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nex.nsc.vulnerability.malware.MalwareKitService;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionRepository;
import com.belbeno.nex.system.db.schema.FileSystemSchemaLocator;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nexpose.content.load.SetStaticContentSettings;
import com.belbeno.nexpose.content.service.ContentLoadService;
import com.belbeno.nexpose.content.service.ContentProviders;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.events.VulnerabilityUpdatedEvent;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.content.load.CorrelationData;
import com.belbeno.nexpose.nsc.content.load.ExploitData;
import com.belbeno.nexpose.nsc.content.load.ExploitUpdater;
import com.belbeno.nexpose.nsc.content.load.LocalizedStrings;
import com.belbeno.nexpose.nsc.content.load.MalwareImport;
import com.belbeno.nexpose.nsc.content.load.PolicyBenchmarksData;
import com.belbeno.nexpose.nsc.content.load.VulnerabilitiesAndSolutionsData;
import com.belbeno.nexpose.nsc.content.load.VulnerabilityCategories;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.plugin.vulnck.ChecksModifiedVulnerabilityManager;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilityManagerImpl;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilitySolutionManagerImpl;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.vuln.solution.SolutionSynchronizer;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.recog.provider.IRecogMatchersProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class ConsoleContentLoadService extends ContentLoadService {

	/**
	 * Built once in the constructor from the shared SQL schema directory, and used by both the
	 * vulnerability and policy importers.
	 */
	private SchemaProvider m_schemaProvider;
	private ILocaleProvider m_localeProvider;
	/**
	 * May be null; then neither fire method posts anything.
	 */
	private EventBus m_eventBus;
	
	/**
	 * Leaves every field null, so no events are posted.
	 */
	public ConsoleContentLoadService(){
	}
	
	/**
	 * Passes a null event bus, so a service built this way loads content but fires no
	 * vulnerability events.
	 */
	public ConsoleContentLoadService(File pluginsDir, ILocaleProvider localeProvider, IExtensionManager extensionManager) throws IOException {
		this(pluginsDir, localeProvider, extensionManager, null);
	}
	
	public ConsoleContentLoadService(File pluginsDir, ILocaleProvider localeProvider, IExtensionManager extensionManager, EventBus eventBus) throws IOException {
		super(pluginsDir, extensionManager);
		m_localeProvider = localeProvider;
		m_eventBus = eventBus;
		// Resolves a sibling of the plugins directory; for plugins directory /x/plugins this is
		// /x/shared/sql/postgresql.
		final File schemaRootDir = new File(new File(new File(pluginsDir.getParentFile(), "shared"), "sql"), "postgresql");
		FileSystemSchemaLocator schemaLocator = new FileSystemSchemaLocator(schemaRootDir);
		m_schemaProvider = new SchemaProvider(schemaLocator);
	}

	/**
	 * Runs every load step in a fixed order on one LoadStateContext and reports startup progress
	 * from 35 up to 70. If canContentLoad is false, it only logs and then runs the memory cleanup.
	 */
	public void fullContentLoad() throws SQLException, RuntimeException, XMLStreamException, IOException {
		try {
			if (canContentLoad()) {
				File configDir = new File(getPluginsDir(), "conf");	
				LoadStateContext context = new LoadStateContext();
				// Static settings are loaded first, from the conf directory and the locale
				// provider, before any manager is built.
				context.loadState(new SetStaticContentSettings(configDir, m_localeProvider));

				long timer = System.currentTimeMillis();

				LoggerConstants.DEFAULT_LOGGER.info("Loading vulnerability and solution managers.");
				// The solution manager has to exist first, because the vulnerability manager is
				// given a wrapper around it.
				VulnerabilitySolutionManagerImpl solutionManager = createAndInitSolutionManager(false);
				NSC.updateInitProgress(35);
				VulnerabilityManagerImpl vulnerabilityManagerImpl = createAndInitVulnManager(false, new VulnerabilitySolutionManager(solutionManager));
				LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed loading vulnerability and solution managers").withDuration(timer).toString());
				NSC.updateInitProgress(45); 

				timer = System.currentTimeMillis();
				LoggerConstants.DEFAULT_LOGGER.info("Loading vulnerability check manager.");
				VulnerabilityCheckManagerImpl vulnerabilityCheckManagerImpl = createAndInitCheckManager(configDir);
				LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed loading vulnerability check manager").withDuration(timer).toString());
				NSC.updateInitProgress(60);

				timer = System.currentTimeMillis();
				LoggerConstants.DEFAULT_LOGGER.info("Synchronizing vulnerability data into the database.");
				SolutionSynchronizer solutionSynchronizer = createSolutionSync(getPluginsDir(), new VulnerabilitySolutionManager(solutionManager));
				// A null manager is only logged; the load goes on and hands the null to the
				// importer.
				if(vulnerabilityManagerImpl == null) {
					LoggerConstants.DEFAULT_LOGGER.warn("VulnerabilityManagerImpl is null");
				}
				// The importer is shared by the next three states. It also collects the new and
				// modified vulnerabilities that drive the events further down.
				DBVulnImporter vi = new DBVulnImporter(m_schemaProvider, 
						new VulnerabilityManager(vulnerabilityManagerImpl), new VulnerabilitySolutionManager(solutionManager), solutionSynchronizer, 
						new VulnerabilityCheckManager(vulnerabilityCheckManagerImpl));
				// Vulnerabilities and solutions are imported before the localized strings and
				// categories that use the same importer.
				context.loadState(new VulnerabilitiesAndSolutionsData(vi));
				context.loadState(new LocalizedStrings(vi, getExtensionManager(), getPluginsDir()));
				context.loadState(new VulnerabilityCategories(getPluginsDir(), vi));
				LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed synchronizing vulnerability data into the database.").withDuration(timer).toString());
				NSC.updateInitProgress(65);

				timer = System.currentTimeMillis();
				LoggerConstants.DEFAULT_LOGGER.info("Loading correlation data.");
				context.loadState(new CorrelationData(configDir));
				LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed loading correlation data.").withDuration(timer).toString());
				NSC.updateInitProgress(66); 

				timer = System.currentTimeMillis();
				LoggerConstants.DEFAULT_LOGGER.info("Loading exploit data.");
				// The exploit updater and malware service come from the Spring application
				// context, not from constructor arguments.
				context.loadState(new ExploitData((ExploitUpdater) SpringApplicationContextLocator.getApplicationContext().getBean(ExploitUpdater.class)));
				LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed loading exploit data.").withDuration(timer).toString());
				NSC.updateInitProgress(67);

				timer = System.currentTimeMillis();
				LoggerConstants.DEFAULT_LOGGER.info("Loading malware data.");
				context.loadState(new MalwareImport(getPluginsDir(),
						(MalwareKitService) SpringApplicationContextLocator.getApplicationContext().getBean(MalwareKitService.class)));
				LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed loading malware data.").withDuration(timer).toString());
				NSC.updateInitProgress(68);

				IRecogMatchersProvider fingerprintMatchersProvider = createFingerprintMatchersProvider();
				
				// The providers are published only after the database sync and the exploit and
				// malware loads have finished, and before the policy benchmarks load.
				ContentProviders providers = new ContentProviders();
				providers.setVulnerabilityCheckManagerImpl(vulnerabilityCheckManagerImpl);
				providers.setVulnerabilitySolutionImpl(solutionManager);
				providers.setVulnerabilityManagerImpl(vulnerabilityManagerImpl);
				providers.setFingerprintMatchersProvider(fingerprintMatchersProvider);
				providers.setMsiPatchTable(createAndInitMsiPatchTable(configDir));
				this.setContentProviders(providers);
				NSC.updateInitProgress(69);

				// The policy importer reads benchmarks from the plugins policy directory and
				// passes the framework version that CheckServiceUtils reads from the named
				// constant.
				context.loadState(new PolicyBenchmarksData(new DBPolicyImporter(m_schemaProvider, new PolicyBenchmarkFileSystem(new File(getPluginsDir(), "policy").toPath()),
						CheckServiceUtils.getFrameworkVersion(IPolicyService.class, PolicyCheckService.class.getSimpleName(), "FRAMEWORK_VERSION"), PolicyLicenseManager.getInstance())));
				
				VulnerabilityService vulnerabilityService = (VulnerabilityService) SpringApplicationContextLocator.getApplicationContext().getBean(VulnerabilityService.class);
				// Invalidation runs only if the bean lookup returned a service, and it runs after
				// all imports above.
				if(vulnerabilityService != null) {
					vulnerabilityService.invalidate();
				}

				// Gathers every check ID referenced by any solution into one set. For example,
				// solutions with checks {A,B} and {B,C} give {A,B,C}. Names whose solution is null
				// add nothing.
				Set<VulnerabilityCheckID> checkIDs = new HashSet();
				Iterator<String> names = solutionManager.getResourceNames();
				while(names.hasNext()) {
					VulnerabilitySolution solution = solutionManager.getSolution(new SolutionNaturalID(names.next()));
					if(solution != null) {
						for(VulnerabilityCheckID checkID : solution.getCheckIDs()) {
							checkIDs.add(checkID);
						}
					}
				}
				// Stored in a static on VulnerabilityCheckResult, so it replaces the set from any
				// earlier load for the whole process.
				VulnerabilityCheckResult.setApplicabilityCheckIDs(checkIDs);

				ChecksModifiedVulnerabilityManager checksModifiedVulnerabilityManager = new ChecksModifiedVulnerabilityManager(new VulnerabilityManager(vulnerabilityManagerImpl), getPluginsDir());
				Collection<Vulnerability> checksModVulns = checksModifiedVulnerabilityManager.populateChecksModifiedVulnerabilites();
				
				List<Vulnerability> newVulns = vi.getNewVulns();
				// New vulnerabilities are taken out of the checks-modified set so that the
				// new-vulnerability loop below fires them only once.
				checksModVulns.removeAll(newVulns);

				NSC.updateInitProgress(70); 

				for (Vulnerability vuln : newVulns) {
					LoggerConstants.DEFAULT_LOGGER.trace("Firing event for new vulnerability: {}", vuln.getID());

					fireVulnerabilityEvent(vuln);
				}

				// Each key is the new vulnerability and its value is the previous one. A match in
				// the checks-modified set is fired with the flag true and removed, so the last
				// loop does not fire it again.
				for (Map.Entry<Vulnerability, Vulnerability> vuln : vi.getModifiedVulns().entrySet()) {
					Vulnerability newVuln = vuln.getKey();
					LoggerConstants.DEFAULT_LOGGER.trace("Firing event for modified vulnerability: {}", newVuln.getID());
					if(checksModVulns.contains(newVuln)) { 
						fireModifiedVulnerabilityEvent(newVuln, vuln.getValue(), true);
						checksModVulns.remove(newVuln);
					} else {
						fireModifiedVulnerabilityEvent(newVuln, vuln.getValue(), false);	
					}
				}
				
				// Whatever is left was checks-modified but neither new nor in the modified map, so
				// it gets a plain single-vulnerability event.
				for (Vulnerability vuln : checksModVulns) { 
					fireVulnerabilityEvent(vuln);
				}
			} else {
				LoggerConstants.DEFAULT_LOGGER.info("Content cannot currently reload");
			}
			// Runs after either branch, but only when no exception was thrown.
			sendMemoryCleanUp();
		} catch (SQLException | RuntimeException | FileNotFoundException | XMLStreamException handledException) {
			m_weakReferenceContent.removeWeakReferences();
			throw handledException;
		}
	}

	/**
	 * Rebuilds the solution, vulnerability and check managers and the MSI patch table in memory
	 * only, without any database import, fingerprint provider or events. IO and XML failures are
	 * logged and swallowed, so the caller receives no error.
	 */
	public void loadVulnManagers() {
		if (canContentLoad()) {
			try {
				File configDir = new File(getPluginsDir(), "conf");
				VulnerabilitySolutionManagerImpl solutionManager = createAndInitSolutionManager(false);
				VulnerabilityManagerImpl vulnerabilityManagerImpl = createAndInitVulnManager(false, new VulnerabilitySolutionManager(solutionManager));
				VulnerabilityCheckManagerImpl vulnerabilityCheckManager = createAndInitCheckManager(configDir);

				ContentProviders providers = new ContentProviders();
				providers.setVulnerabilityCheckManagerImpl(vulnerabilityCheckManager);
				providers.setVulnerabilitySolutionImpl(solutionManager);
				providers.setVulnerabilityManagerImpl(vulnerabilityManagerImpl);
				providers.setMsiPatchTable(createAndInitMsiPatchTable(configDir));
				this.setContentProviders(providers);
			} catch (IOException | XMLStreamException handledException) {
				m_weakReferenceContent.removeWeakReferences();
				LoggerConstants.DEFAULT_LOGGER.info("Cannot load content providers " + handledException);
			}
		} else {
			// When content cannot load, memory cleanup still runs; on the success path of this
			// method it does not.
			sendMemoryCleanUp();
			LoggerConstants.DEFAULT_LOGGER.info("Cannot currently reload content providers");
		}
	}

	/**
	 * Turns a QueryParseException from building the repository into an SQLException, so callers
	 * handle only SQL failures. The repository uses the admin data source.
	 */
	private SolutionSynchronizer createSolutionSync(File pluginsDir, VulnerabilitySolutionManager vulnerabilitySolutionManager) throws SQLException {
		SolutionRepository solutionRepository;
		try {
			solutionRepository = new SolutionRepository();
			solutionRepository.setDataSource(DBManager.getAdminDataSource());
		} catch (QueryParseException e) {
			throw new SQLException("Unable to initialize the SolutionRepository.", e);
		}
		return new SolutionSynchronizer(solutionRepository, vulnerabilitySolutionManager);
	}

	/**
	 * Does nothing when the bus or the vulnerability is null. Any failure while posting is logged
	 * and not thrown, so one bad event does not stop the remaining events.
	 */
	private void fireVulnerabilityEvent(Vulnerability newVuln) {
		if (m_eventBus != null && newVuln != null) {
			try {
				m_eventBus.post(new VulnerabilityUpdatedEvent(newVuln));
			}

			catch (Exception e) {
				LoggerConstants.DEFAULT_LOGGER.error("Could not post a VulnerabilityUpdatedEvent to the event bus", e);
			}
		}
	}

	/**
	 * Skips posting when there is no previous version to compare with. The event carries both
	 * versions and the checks-modified flag.
	 */
	private void fireModifiedVulnerabilityEvent(Vulnerability newVuln, Vulnerability oldVuln, boolean isChecksModified) {
		if (m_eventBus != null && oldVuln != null) {
			try {
				// An event is posted only if the checks were modified or the CVSS score, name, tag
				// set or alternate-ID set differs. Each later test runs only while no difference has
				// been found.
				boolean firePluginUpdate = isChecksModified || newVuln.getCVSSScore() != oldVuln.getCVSSScore() || !newVuln.getName().equals(oldVuln.getName());

				//If the scores and names are the same, check the tags
				if (!firePluginUpdate) {
					// Tags are copied into hash sets, so order and duplicates are ignored; for
					// example, tags [a,b] and [b,a,a] count as equal.
					Collection<Object> newVulnTagSet = new HashSet<>();
					Collection<Object> oldVulnTagSet = new HashSet<>();
					oldVuln.getTags().forEachRemaining(tag -> oldVulnTagSet.add(tag));
					newVuln.getTags().forEachRemaining(tag -> newVulnTagSet.add(tag));
					firePluginUpdate = !oldVulnTagSet.equals(newVulnTagSet);
				}

				//If tags are the same, check the alternate ids
				if (!firePluginUpdate) {
					Collection<String> newVulnAltIds = new HashSet<>();
					Collection<String> oldVulnAltIds = new HashSet<>();
					// Alternate IDs are compared only by the value getB returns, collected into
					// sets in the same way as the tags.
					oldVuln.getAlternateIds().forEachRemaining(altId -> oldVulnAltIds.add(altId.getB()));
					newVuln.getAlternateIds().forEachRemaining(altId -> newVulnAltIds.add(altId.getB()));
					firePluginUpdate = !oldVulnAltIds.equals(newVulnAltIds);
				}

				if (firePluginUpdate) {
					m_eventBus.post(new VulnerabilityUpdatedEvent(newVuln, oldVuln, isChecksModified));
				}
			} catch (Exception e) {
				LoggerConstants.DEFAULT_LOGGER.error("Could not post a VulnerabilityUpdatedEvent to the event bus", e);
			}
		}
	}
}
