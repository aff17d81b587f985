/*
 * Manages stored discovery connection configurations: it creates, updates, reads and deletes them,
 * and starts the background tasks that collect assets through them. Each write passes the license
 * check in isLicensed, then a per-type connection test against the live target, and only then
 * reaches the repository, so a target that is unreachable or misconfigured is rejected before
 * anything is saved. Running tasks belong to DiscoveryAssetService. startService,
 * startConfigurationTask and the inner provider listener call it on separate threads, so slow
 * connections do not block the caller. DHCP configs are bound to a scan engine, and validating one
 * waits on the shared DHCPMessageListener for that engine's reply.
 */
package com.belbeno.nexpose.config.discovery;

import com.belbeno.auth.UserCredentials;
import com.belbeno.editions.LicensedOption;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.NetUtils;
import com.belbeno.net.winrm.WinRMClient;
import com.belbeno.net.winrm.exception.WinRMException;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.ISiloExecutor;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.repo.DiscoveryConfigRepositoryException;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.config.discovery.service.ITestConnection;
import com.belbeno.nexpose.credentials.ServiceEncryptor;
import com.belbeno.nexpose.discovery.DiscoveryAssetService;
import com.belbeno.nexpose.discovery.dhcp.DHCPServiceTask;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;
import com.belbeno.nexpose.discovery.sonar.SonarUtils;
import com.belbeno.nexpose.discovery.vmware.VirtualCenterConnection;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineRepository;
import com.belbeno.nexpose.engine.repo.ScanEngineRepositoryException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.mobile.ExchangeLdapClient;
import com.belbeno.nexpose.mobile.ExchangePowerShellClient;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria;
import com.belbeno.nexpose.util.CustomEnvironmentLoader;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPConfigureResult;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.dhcp.common.DHCPService;
import com.belbeno.thread.DaemonThreadFactory;
import com.belbeno.util.PropertyUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodNotFound;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimServiceLocator;
import com.vmware.vim25.WaitOptions;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring service bean. Its collaborators arrive through the setters further down,
 * not through constructor arguments, so they must be set before the public methods are used.
 */
@Service
public class DiscoveryConfigService
{
	/**
	 * Starts, stops and reports discovery tasks. It also supplies each engine's DHCP service and
	 * the DHCPMessageListener that validateDHCPConfiguration waits on.
	 */
	private DiscoveryAssetService m_discoveryAssetService;

	private ScanEngineRepository m_scanEngineRepository;

	/**
	 * Persistent store of configs. Reads that pass m_discoveryConfigDecryptor are used wherever
	 * credentials matter: startup, update, DHCP restarts and the single-config getters.
	 */
	private DiscoveryConfigRepository m_discoveryConfigRepository;

	private DiscoveryConfigDecryptor m_discoveryConfigDecryptor;

	/**
	 * Serves two purposes: it is the total time budget of the DHCP reply loop and the longest
	 * single wait inside it. For example, a reply that arrives after 3 seconds ends the first wait
	 * early, while a reply that never comes fails after about 45 seconds.
	 */
	private static final int DHCP_TIMEOUT_IN_MS	= 45*1000;
	private IProviderRegistry m_providerRegistry = (IProviderRegistry) SPILookup.getService(IProviderRegistry.class);
	/**
	 * Whole-string check for directory-watcher folder paths. A path must start with two forward
	 * slashes and a name made of word characters, hyphens, dots or dollar signs. For example,
	 * "//server/share$" matches, but "\\server\share" (backslashes) and "//server/my share" (a
	 * space) do not.
	 */
	private static final Pattern DHCP_PATH_PATTERN =
	Pattern.compile("^\\/\\/[\\w\\-_.$]+[\\/[\\w\\-_.$]+]*$");

	/**
	 * All starts are done on separate threads so they all proceed in parallel and lengthy
	 * executions are done in the background.
	 */
	public void startService(final ServiceEncryptor encryptor)
	{
		// The local engine is found by its fixed display name. Only that engine's DHCP service,
		// and only when one exists, receives the encryptor. The cast assumes the service is the
		// DHCPService implementation.
		EngineID localScanEngineID = m_scanEngineRepository.getScanEngineID("Local scan engine");
		final IDHCPService dhcpService = m_discoveryAssetService.getDHCPService(localScanEngineID);
		
		if(dhcpService != null){
			((DHCPService) dhcpService).setEncryptor(encryptor);
		}		
		
		DaemonThreadFactory factory = new DaemonThreadFactory();
		// getDiscoveryConfigs has already dropped configs whose virtualization or Sonar license is
		// missing. Each remaining config is then reloaded by ID with the decryptor, so the started
		// task gets the config as read with credentials.
		for (DiscoveryConfig discConfig : getDiscoveryConfigs())
		{
			final DiscoveryConfig fullConfig = m_discoveryConfigRepository.getDiscoveryConfig(discConfig.getConfigID(), m_discoveryConfigDecryptor);

			// Skips types that isLicensed rejects, which also covers ActiveSync without the mobile
			// option and any unlisted type. It also skips DHCP configs owned by a remote engine;
			// ProviderListener starts those when that engine's DHCP service comes online.
			if (!isLicensed(fullConfig.getType()) || 
					(fullConfig.getType() == DiscoveryType.DHCP_SERVICE &&
					!localScanEngineID.equals(fullConfig.getEngineID())))
			{
				continue;
			}

			/* AWS credentials may still be stored in a properties file; move them to the database. */
			if (DiscoveryType.AWS.equals(fullConfig.getType()))
			{
				// Keys are built from the config name. For example, a config named "prod" reads
				// "com.belbeno.prod.arn" and "com.belbeno.prod.session". Migration happens only when
				// both values are present and non-empty.
				String arn = PropertyUtils.getString("com.belbeno." + fullConfig.getName() + ".arn", "", null);
				String session = PropertyUtils.getString("com.belbeno." + fullConfig.getName() + ".session", "", null);
				
				if (!arn.isEmpty() && !session.isEmpty()) {
					// If the database update throws, the property deletions in
					// copyArnAndSessionNameToDatabase are never reached, so the migration is tried
					// again on the next start. The task below is started either way.
					try {
						copyArnAndSessionNameToDatabase(discConfig, fullConfig.getName(), arn, session);
					} catch (DiscoveryConfigRepositoryException | IOException e) {
						// Log it for now
						LoggerConstants.DEFAULT_LOGGER.info("Unable to update discovery config arn and session name: " + e.getMessage());					
					}
				}
				
			}

			// Each config gets its own daemon thread, so one slow target does not delay the rest
			// and startup does not wait for any of them. A failure to start is logged for that
			// config alone.
			Thread thread = factory.newThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						m_discoveryAssetService.startTask(fullConfig, false);
					}
					catch (DiscoveryAssetServiceException e)
					{
						LoggerConstants.DEFAULT_LOGGER.warn("Failed to start discovery config {}.", fullConfig.getName(), e);
					}
				}
			});
			// The name joins the silo ID and the config name. For example, silo "s1" and config
			// "prod" give "s1:prod-discconfig-startup-thread", which tells startup threads apart
			// in thread dumps.
			thread.setName(NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID() + ":" + fullConfig.getName() + "-discconfig-startup-thread");
			thread.start();
		}
	}

	
	/**Creates discovery configs for the different type of dynamic sites in the console's website. 
	 * 
	 * @param config The DiscoveryConfig to use for creating the discovery config
	 * @return DiscoveryConfig The discovery config that was created
	 * @throws DiscoveryConfigServiceException
	 * @throws NullPointerException
	 */
	@Transactional(rollbackFor = DiscoveryConfigServiceException.class)
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public DiscoveryConfig createDiscoveryConfig(DiscoveryConfig config) throws DiscoveryConfigServiceException
	{
		// Order of checks: null, license, engine assignment, unique name, DHCP parameter
		// uniqueness, live connection test, then save. Any failure throws before the repository
		// write, and a DiscoveryConfigServiceException rolls back the transaction.
		Objects.requireNonNull( config, "Discovery config cannot be null." );

		if (!isLicensed(config.getType()))
		{
			throw new DiscoveryConfigServiceException("The discovery type " + config.getType() + " is not licensed");
		}

		// The builder starts from the caller's values. Engine and config ID are then overridden on
		// the builder, and the same builder produces both the test config and the saved one.
		DiscoveryConfigBuilder builder = DiscoveryConfigBuilder.newInstance(m_discoveryConfigDecryptor).seedWith(config);
		EngineID engineID = config.getEngineID();
    	// A null engine means no engine was chosen, so a placeholder is picked. An engine whose
    	// numeric ID equals the local engine's ID is replaced by the ID object from the local
    	// ScanEngine record. Both IDs are compared as Integer values, so distinct EngineID objects
    	// holding the same number count as the same engine.
    	if(engineID == null)
    	{
	    	//Internal engine config - for now set engine to platform default
			EngineID placeHolderEngineID = choosePlaceholderEngineID();
			builder.setEngineID(placeHolderEngineID);
    	}
    	else if(m_scanEngineRepository.getScanEngineID("Local scan engine") != null && 
    			((Integer) engineID.getID()).equals(((Integer)m_scanEngineRepository.getScanEngineID("Local scan engine").getID())) )
    	{
    		ScanEngine localScanEngine = m_scanEngineRepository.getScanEngine("Local scan engine");
    		if(localScanEngine != null)
    		{
    			builder.setEngineID(localScanEngine.getEngineID());
    		}
    	}
		// we need to verify that this name doesn't exist. if it does, throw an exception.
		if (m_discoveryConfigRepository.getDiscoveryConfigID(config.getName()) != null)
		{
			throw new DiscoveryConfigServiceException("The discovery configuration name " + config.getName() + " already exists. Enter a unique name");
		}
		
		// tempConfig has no config ID yet. It exists only for the similarity check and the
		// connection test below.
		DiscoveryConfig tempConfig = builder.create();
		if (config.getType().equals(DiscoveryType.DHCP_SERVICE) )
		{
			// Only DHCP configs are checked for duplicate connection parameters, and the check
			// uses the fully built config, engine included.
			if(m_discoveryConfigRepository.hasSimilarDiscoveryConfig(tempConfig)) {
				throw new DiscoveryConfigServiceException("The entered parameters are being used for another discovery connection. Enter a unique set of parameters.");
			}
		}

		// Each type that can be created has its own live test, and a failed test throws, so
		// nothing is saved. AWS has no test. SONAR and any other type fall to the default and are
		// rejected here even when licensed.
		switch(config.getType()){
			case ACTIVESYNC:
				testLdapConnection(tempConfig);
				break;				
			case ACTIVESYNC_POWERSHELL:
			case ACTIVESYNC_OFFICE365:
				testPowershellConnection(tempConfig);
				break;
			case AWS:
				break;
			case VSPHERE:
				testVsphereConnection(tempConfig);
				break;				
			case DHCP_SERVICE:
				validateDHCPConfiguration(tempConfig);
				break;				
			default:
				throw new DiscoveryConfigServiceException("Unknown type: " + tempConfig.getType());
		} 
				

		try
		{
			// The repository returns the new ConfigID, which is set on the same builder so that a
			// second build yields the stored config with its ID. A repository error is wrapped so
			// the transaction rolls back.
			DiscoveryConfig createdConfig = builder.setConfigID(m_discoveryConfigRepository.createDiscoveryConfig(tempConfig, m_discoveryConfigDecryptor)).create();

			return createdConfig;


		}
		catch (DiscoveryConfigRepositoryException e)
		{
			throw new DiscoveryConfigServiceException("Unable to save discovery config", e);
		}
	}

	/**Updates and restarts the discovery configs for the different type of dynamic sites in the console's website. 
	 * 
	 * @param config This DiscoveryConfig is the new discovery config that will be used to update the existing config
	 * @throws DiscoveryConfigServiceException
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	@Transactional(rollbackFor = DiscoveryConfigServiceException.class)
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public void updateDiscoveryConfig(DiscoveryConfig config) throws DiscoveryConfigServiceException
	{
		Objects.requireNonNull( config, "Discovery config cannot be null." );
	    if (!isLicensed(config.getType()))
	    {
	        throw new DiscoveryConfigServiceException("The discovery type " + config.getType() + " is not licensed");
	    }
		// Unlike createDiscoveryConfig, this builder is created without the decryptor.
		DiscoveryConfigBuilder builder = DiscoveryConfigBuilder.newInstance().seedWith(config);
		
		// A null engine goes straight to the local engine's ID, with no fallback to other engines
		// as in createDiscoveryConfig. A match on the local engine's numeric ID is swapped for the
		// local record's ID object.
		if(config.getEngineID() == null)
		{
			builder.setEngineID(m_scanEngineRepository.getScanEngine("Local scan engine").getEngineID());
		}		
		else if(m_scanEngineRepository.getScanEngineID("Local scan engine") != null &&
		        ((Integer) config.getEngineID().getID())
		        .equals(m_scanEngineRepository.getScanEngineID("Local scan engine").getID())) {
		    builder.setEngineID(m_scanEngineRepository.getScanEngine("Local scan engine")
		                .getEngineID());		
		}

		// The DHCP duplicate check runs on a provisional build, before the name check and the
		// credential merge.
		if (config.getType().equals(DiscoveryType.DHCP_SERVICE))
		{
			if(m_discoveryConfigRepository.hasSimilarDiscoveryConfig(builder.create())) {
				throw new DiscoveryConfigServiceException("The entered parameters are being used for another discovery connection. Enter a unique set of parameters.");
			}
		}		
		try
		{
			// We need to verify that this name doesn't exist unless the id being updated is the same id being returned
			ConfigID existingID = m_discoveryConfigRepository.getDiscoveryConfigID(config.getName());
			boolean nameExists = existingID != null ? true : false;
			
			// Get the existingConfig in question.
			ConfigID configID = config.getConfigID();
			// The stored version is loaded with the decryptor. It supplies the credentials for the
			// merge and is the task that gets stopped below.
			DiscoveryConfig existingConfig = m_discoveryConfigRepository.getDiscoveryConfig(configID, m_discoveryConfigDecryptor);
			if(existingConfig == null){
				throw new IllegalArgumentException("No configuration of " + configID + " exists." );
			}
			
			if (nameExists && !existingConfig.getConfigID().equals(existingID))
			{
				throw new DiscoveryConfigServiceException("The connection name " + config.getName() + " already is in use by another connection.");
			}
			
			UserCredentials credentials = config.getCredentials();
			UserCredentials existingCredentials = existingConfig.getCredentials();
			
			// Credential merge rules. When a new password is supplied, the submitted credentials
			// are used. When no password is supplied but stored credentials exist, the trimmed
			// user IDs must match, and then the stored credentials are kept whole. For example,
			// stored user "admin" and submitted " admin " with no password keep the stored
			// password, while "root" with no password fails. With no stored credentials, the
			// submitted ones are used as given.
			boolean isNewPasswordSet = credentials != null && credentials.getPassword() != null;
			
			// Password cannot be null or empty if new config has credentials.
			if(existingCredentials != null && !isNewPasswordSet){
				
				if(credentials != null){
					String newUserId = credentials.getUserId().trim();
					String currUserId = existingCredentials.getUserId().trim();
					if ( !newUserId.equals(currUserId) )
					{
						throw new DiscoveryConfigServiceException("A password must be specified.");
					}
				}
				
				// Copy the current credentials settings. The merge is already complete. 
				builder.setCredentials(existingCredentials);
			}
			
			// newConfig is what gets tested, saved and restarted, so its credentials are the
			// merged ones.
			DiscoveryConfig newConfig = builder.create();
			switch(newConfig.getType()){
				case ACTIVESYNC:
					testLdapConnection(newConfig);				
					break;
				
				case ACTIVESYNC_POWERSHELL:
				case ACTIVESYNC_OFFICE365:				
					testPowershellConnection(newConfig);
					break;					
					
				case AWS:
					break;
					
				case VSPHERE:
					testVsphereConnection(newConfig);
					
					break;
					
				// For DHCP, the running task is stopped before validation. If validation fails,
				// the old config's task is restarted before the error propagates, so a rejected
				// edit leaves the previous monitoring in place.
				case DHCP_SERVICE:
					
					m_discoveryAssetService.stopTask(existingConfig);
					
					try
					{
						validateDHCPConfiguration(newConfig);
					}

					catch (DiscoveryConfigServiceException e)
					{
						startConfigurationTask(existingConfig);
						throw e;
					}
					break;
					
					default:
						throw new DiscoveryConfigServiceException("Unknown type : " + config.getType());					
			}
		
			// stop the running task, save the new config and restart the task
			m_discoveryAssetService.stopTask(existingConfig);
			m_discoveryConfigRepository.updateDiscoveryConfig(newConfig, m_discoveryConfigDecryptor);
			startConfigurationTask(newConfig);
		}
		catch (DiscoveryConfigRepositoryException e)
		{
			// The repository cause is logged here but not attached to the thrown exception.
			// Throwing the service exception rolls back the transaction.
			LoggerConstants.DEFAULT_LOGGER.warn("Error while updating a discovery configuration.", e);
			throw new DiscoveryConfigServiceException("Error while updating a discovery configuration.");
		}
	}
	
	/**Starts the discovery processes on a different thread 
	 * 
	 * @param config The DiscoveryConfig that whose processes are to be started
	 */
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public void startConfigurationTask(final DiscoveryConfig config){
		// A plain daemon thread, so it does not keep the JVM alive. Both checked and runtime
		// failures from startTask are logged with the config name and do not reach the caller.
		Thread asyncStart = new Thread(() -> {
			try {
               m_discoveryAssetService.startTask(config);
        	  } catch (DiscoveryAssetServiceException| RuntimeException e) {
 		         LoggerConstants.DEFAULT_LOGGER.warn("Error while starting the discovery task {}.",config.getName(),e);
  	          }
		});
		asyncStart.setDaemon(true);
		asyncStart.start();
	} 

	/**
	 * Counts straight from the repository, without the license filter that getDiscoveryConfigs
	 * applies.
	 */
	public int getDiscoveryConfigsCount(){
		return m_discoveryConfigRepository.getNumberDiscoveryConfigurations();
	}
	
	/**Returns the licensed discovery configs that are stored in the database
	 * 
	 * @return Collection<DiscoveryConfig> The licensed DiscoveryConfigs that are stored in the DB 
	 */
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public Collection<DiscoveryConfig> getDiscoveryConfigs()
	{
		// The repository result passes through removeUnlicensedConfigs, which drops virtualization
		// and Sonar types whose license is missing.
		return removeUnlicensedConfigs(m_discoveryConfigRepository.getDiscoveryConfigs());
	}

	/**Provides a DiscoveryConfig Collection with connection status
	 * 
	 * @param criteria
	 **/
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public Collection<DiscoveryConfig> getDiscoveryConfigs(DiscoveryAssetPageCriteria criteria) {
		// Status is set on every loaded config before filtering, so unlicensed ones are updated
		// and then dropped. A SONAR config is marked CONNECTED when an online Sonar service
		// exists; otherwise its status is left as loaded. Every other config is CONNECTED exactly
		// when its ID is in the active list.
		Collection<DiscoveryConfig> tempCollection = m_discoveryConfigRepository.getDiscoveryConfigs(criteria);
		List<ConfigID> activeConfigs = m_discoveryAssetService.getActiveConfigurations();
		for (DiscoveryConfig config : tempCollection) {
			if(DiscoveryType.SONAR.equals(config.getType())) {
				if(SonarUtils.getOnlineSonarService() != null) {
					config.setConnectionStatus(DiscoveryConfig.DiscoveryConfigConnectionStatus.CONNECTED);
				}
				continue;
			}
			if(activeConfigs.contains(config.getConfigID())){
				config.setConnectionStatus(DiscoveryConfig.DiscoveryConfigConnectionStatus.CONNECTED);
			}else{
				config.setConnectionStatus(DiscoveryConfig.DiscoveryConfigConnectionStatus.NOT_CONNECTED);
			}
		}
		return removeUnlicensedConfigs(tempCollection);
	}
	
	/**Determines if all discovery configs are active or not for the dashboard banner that indicates if There are discovery connections which are no longer active
	 * 
	 * @return true if all active and false if there exists at least one discovery connection inactive
	 */
	public boolean areAllConnectionsActive(){
		// Configs are counted without the license filter. SONAR configs are treated as active by
		// adding their IDs to the active list. For example, 3 configs with 1 SONAR and 1 active
		// give an active count of 2 against 3, so the result is false.
		Collection<DiscoveryConfig> tempCollection =  m_discoveryConfigRepository.getDiscoveryConfigs();
		Collection<ConfigID> activeConfigs = m_discoveryAssetService.getActiveConfigurations();
		tempCollection.stream().forEach(obj ->{
			if(DiscoveryType.SONAR.equals(obj.getType())
					&& !activeConfigs.contains(obj.getConfigID()) ){
				activeConfigs.add(obj.getConfigID());
			}
		});
		int size = tempCollection.size();
		// If the collection sizes match then return all true. If there are discovery configs that exist where we do not have an active id return false
		return size == activeConfigs.size();
	}

	/**
	 * The privilege check is the only difference from getDiscoveryConfigNoPrivilegeCheck, which
	 * holds the lookup logic.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public DiscoveryConfig getDiscoveryConfig(ConfigID id) throws DiscoveryConfigServiceException
	{	
		return getDiscoveryConfigNoPrivilegeCheck(id);
	}

	/**
	 * Throws when the ID is unknown and also when the stored type is not licensed, so callers
	 * never receive an unlicensed config from here.
	 */
	public DiscoveryConfig getDiscoveryConfigNoPrivilegeCheck(ConfigID id) throws DiscoveryConfigServiceException
	{	
		Objects.requireNonNull( id, "Discovery config ID cannot be null." );
		
		DiscoveryConfig config = m_discoveryConfigRepository.getDiscoveryConfig(id, m_discoveryConfigDecryptor);

		if (config == null)
		{
			throw new DiscoveryConfigServiceException("No discovery configuration exists with configuration id of " + id.getID());
		}

		else if (!isLicensed(config.getType()))
		{
			throw new DiscoveryConfigServiceException("The discovery configuration " + config.getType() + " is not supported");
		}

		return config;
	}

	/**Returns the config IDs of the discovery connection that is identified by the given name
	 * 
	 * @return ConfigID The ID for the given named discovery connection
	 */
	public ConfigID getDiscoveryConfigID(String name)
	{
		// A null result means no config has that name, as createDiscoveryConfig relies on.
		Objects.requireNonNull(name, "The name parameter cannot be null");
		return m_discoveryConfigRepository.getDiscoveryConfigID(name);
	}

	/**
	 * The repository looks up by a set of addresses, so the single address is wrapped in a
	 * one-element set.
	 */
	public ConfigID getDiscoveryConfigByAddress(String address) {
	    Objects.requireNonNull(address, "The folderpath parameter cannot be null");
	    Set<String> addressSet = new HashSet<>();
	    addressSet.add(address);
	    return m_discoveryConfigRepository.getConfigIDByAddress(addressSet);
	}

	/**Stops the discovery processes that are running for the discovery config identified by the given id and deletes the discovery config from the database. 
	 * 
	 * @param id The ID for the discovery config that is to be removed
	 * @throws DiscoveryConfigServiceException
	 * @throws NullPointerException
	 */
	@Transactional(rollbackFor= DiscoveryConfigServiceException.class)
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	public void removeDiscoveryConfig(ConfigID id) throws DiscoveryConfigServiceException
	{
		// Guards run in this order: the config exists, it is editable, no dynamic site uses it,
		// and no scan is in progress. Only then are its task, discovered assets and stored row
		// removed. This lookup does not pass the decryptor.
		Objects.requireNonNull( id, "Discovery config ID cannot be null." );

		DiscoveryConfig discoveryConfig = m_discoveryConfigRepository.getDiscoveryConfig(id);
		
		if(discoveryConfig == null)
		{
			throw new DiscoveryConfigServiceException("Error while deleting a discovery configuration: No configuration with the config ID "+ id + " exists.");
		}
		
		if(!discoveryConfig.isEditable())
		{
			throw new DiscoveryConfigServiceException("Error while deleting a discovery configuration: The configuration with the config ID "+ id + " cannot be deleted.");
		}
		
		// users cannot delete a discovery configuration that is associated with dynamic sites
		if(m_discoveryConfigRepository.getSiteIDs(id).isEmpty() == false) {
			throw new DiscoveryConfigServiceException("Error while deleting a discovery configuration: You cannot delete a discovery connection that is being used by one or more dynamic sites. If you need to delete the connection, first delete the sites that are using it.");
		}
		
		// DHCP configs are exempt from the in-progress check because their monitor counts as
		// active while it runs. They are stopped on the next step instead.
		if(m_discoveryAssetService.isActiveDiscovery(id) && discoveryConfig.getType() != com.belbeno.nex.nsc.site.discovery.DiscoveryType.DHCP_SERVICE)
		{
			throw new DiscoveryConfigServiceException("Error while deleting a discovery configuration: A scan is in progress. You cannot change or delete the discovery connection until the scan completes.");
		}
		
		// The task is stopped before assets and the row are removed, so it cannot keep writing
		// assets for a config that is being deleted.
		m_discoveryAssetService.stopTask(discoveryConfig);
		
		// Discovered assets are removed for every type except DHCP.
		if(discoveryConfig.getType() != com.belbeno.nex.nsc.site.discovery.DiscoveryType.DHCP_SERVICE)
		{
			m_discoveryAssetService.removeDiscoveredAssets(discoveryConfig);
		}
		m_discoveryConfigRepository.removeDiscoveryConfig(id);

	}

	public void setDiscoveryAssetService(DiscoveryAssetService discoveryService)
	{
		m_discoveryAssetService = discoveryService;
	}

	public void setScanEngineRepository(ScanEngineRepository scanEngineRepository)
	{
		m_scanEngineRepository = scanEngineRepository;
	}

	public void setDiscoveryConfigRepository(DiscoveryConfigRepository repository)
	{
		// Only the repository is rejected when null here. The other setters accept null and fail
		// later on use.
		m_discoveryConfigRepository = Objects.requireNonNull(repository);
	}

	public void setDiscoveryConfigDecryptor(DiscoveryConfigDecryptor decryptor)
	{
		m_discoveryConfigDecryptor = decryptor;
	}
	
	// Determine if the given discovery type is licensed.
	public static boolean isLicensed(DiscoveryType type) {	    
	    // The type must not be null, because a switch on a null enum throws NullPointerException.
	    // The three ActiveSync types need the mobile option; AWS, DHCP and the
	    // virtualization-backed type need the virtualization option; SONAR needs its own option;
	    // anything else is unlicensed.
	    switch (type) {
	        case ACTIVESYNC:
	        case ACTIVESYNC_POWERSHELL:
	        case ACTIVESYNC_OFFICE365:
	            return FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.MOBILE);
	        case AWS:
	        case DHCP_SERVICE:
	        case VSPHERE:
	            return FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.VIRTUALIZATION);
	        case SONAR:
	        	return FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.SONAR);
	        default:
	            return false;
	    }
	}

	/* Picks an engine for a config without one: the local engine, the default engine pool,
	 * the hosted engine, and otherwise the first engine found.
	 */
	private EngineID choosePlaceholderEngineID() throws DiscoveryConfigServiceException
	{
		// Engines are matched by fixed display names, and the first name that resolves wins. For
		// example, with no local engine but a default pool present, the pool's ID is used. An
		// empty engine list ends in an exception, not in a null ID.
		ScanEngine localScanEngine=m_scanEngineRepository.getScanEngine("Local scan engine");
		if(localScanEngine != null)
		{
			return localScanEngine.getEngineID();
		}		
		
		ScanEngine defaultEngPool = m_scanEngineRepository.getScanEngine("Default Engine Pool");
		if(defaultEngPool != null)
		{
			return defaultEngPool.getEngineID();
		}
		
		ScanEngine cloudEngPool = m_scanEngineRepository.getScanEngine("Rapid7 Hosted Scan Engine");
		if(cloudEngPool != null)
		{
			return cloudEngPool.getEngineID();
		}		

		try
		{
			List<ScanEngine> listThings = m_scanEngineRepository.getScanEngines();
			if ( !listThings.isEmpty() ) {
				return listThings.get(0).getEngineID();
			}
		}
		catch (ScanEngineRepositoryException e)
		{
			throw new DiscoveryConfigServiceException("Could not retrieve scan engines from the repository", e);
		}
		throw new DiscoveryConfigServiceException("No engines were found to use with this discovery config");
	}

	// Moves the AWS ARN and session name from the custom properties into the database.
	private void copyArnAndSessionNameToDatabase(DiscoveryConfig discConfig, String key, String arn, String sessionName)
	throws DiscoveryConfigRepositoryException, IOException
	{
		// The values are set on the passed config and saved first. The custom property keys are
		// deleted only after the save succeeds.
		discConfig.setAwsArn(arn);
		discConfig.setAwsSessionName(sessionName);

		m_discoveryConfigRepository.updateDiscoveryConfig(discConfig, m_discoveryConfigDecryptor);

		CustomEnvironmentLoader.getInstance().deleteCustomProperty("com.belbeno." + key + ".arn");
		CustomEnvironmentLoader.getInstance().deleteCustomProperty("com.belbeno." + key + ".session");		
	}


	/**
	 * Field checks run in order and stop at the first missing value: address, user name, password,
	 * protocol, then port range. The live test then lists devices without storing them, and an
	 * empty list counts as failure.
	 */
	private static void testLdapConnection(DiscoveryConfig discoveryConfig) throws DiscoveryConfigServiceException {
        if(discoveryConfig.getAddress() == null || discoveryConfig.getAddress().isEmpty()){
        	throw new DiscoveryConfigServiceException("Enter a connection URL.");
        }
		if(discoveryConfig.getUserName() == null || discoveryConfig.getUserName().isEmpty()){
        	throw new DiscoveryConfigServiceException("Enter a user name.");
        }
        if(discoveryConfig.getCredentials().getPassword() == null || discoveryConfig.getCredentials().getPassword().isEmpty()){
        	throw new DiscoveryConfigServiceException("Enter a Password.");
        }
        if(discoveryConfig.getProtocol() == null || discoveryConfig.getProtocol().toString().isEmpty()){
        	throw new DiscoveryConfigServiceException("Enter a protocol.");
        }
        if(!NetUtils.isValidPort(discoveryConfig.getPort())){
    		throw new DiscoveryConfigServiceException("Enter a valid port number.");
    	}
		
		// The client is closed by try-with-resources. An unknown host gets its own message, and
		// other communication and authentication errors are logged with their cause. The
		// no-devices error also passes through the final catch-all, so its message reaches the
		// caller prefixed with "Error while trying to connect to active directory:".
		try(ExchangeLdapClient ldapClient = new ExchangeLdapClient(discoveryConfig.getProtocol().toString(), discoveryConfig.getAddress(), discoveryConfig.getUserName(), discoveryConfig.getCredentials().getPassword())) {
            //validate connection by getting devices but not adding them
			if(ldapClient.getActiveSyncDevices(null).isEmpty()){
				throw new DiscoveryConfigServiceException("No Active Sync devices found. Verify that the account has Organization Management (Exchange) permissions.");
			}
		} catch  (CommunicationException e){       
			if (e.getCause() instanceof UnknownHostException){
				throw new DiscoveryConfigServiceException("Unknown host: "+ discoveryConfig.getAddress());
			}else{
				LoggerConstants.DEFAULT_LOGGER.warn("Error connecting to ldap server", e);
				throw new DiscoveryConfigServiceException("Error opening LDAP connection to " + discoveryConfig.getAddress());				
			}
		} catch  (AuthenticationException e){        	
			LoggerConstants.DEFAULT_LOGGER.warn("Error connecting to ldap server", e);
			throw new DiscoveryConfigServiceException("Authentication Failed");
        }catch (Exception e) {
        	throw new DiscoveryConfigServiceException("Error while trying to connect to active directory: " + e.getLocalizedMessage(), e);        
        }
	}

	/**
	 * Validates the same fields as the LDAP test. It then opens a WinRM client to the gateway and
	 * runs two checks through ExchangePowerShellClient: that PowerShell runs over WinRM, and that
	 * the gateway can reach the Exchange host.
	 */
	private void testPowershellConnection(DiscoveryConfig discoveryConfig) throws DiscoveryConfigServiceException
	{
		if(discoveryConfig.getAddress() == null || discoveryConfig.getAddress().isEmpty()){
        	throw new DiscoveryConfigServiceException("Connection url cannot be null or empty.");
        }
		if(discoveryConfig.getUserName() == null || discoveryConfig.getUserName().isEmpty()){
        	throw new DiscoveryConfigServiceException("User name cannot be null or empty.");
        }
        if(discoveryConfig.getCredentials().getPassword() == null || discoveryConfig.getCredentials().getPassword().isEmpty()){
        	throw new DiscoveryConfigServiceException("Password cannot be null or empty.");
        }
        if(discoveryConfig.getProtocol() == null || discoveryConfig.getProtocol().toString().isEmpty()){
    		throw new DiscoveryConfigServiceException("Protocol cannot be null or empty.");
    	}
        if(!NetUtils.isValidPort(discoveryConfig.getPort())){
    		throw new DiscoveryConfigServiceException("The port number " + discoveryConfig.getPort() + " is not a valid port.");
    	}
        // Check to see if it has an http or https protocol
        int defaultPort = 5985;
        if(discoveryConfig.getProtocol().toString().equalsIgnoreCase("https")){
            defaultPort = 5986;    
        }        
        URI uri;
        try {
            uri = new URI(discoveryConfig.getProtocol().toString().toLowerCase()+"://" + discoveryConfig.getAddress() + ":"+defaultPort+"/wsman");
        } catch (URISyntaxException e){
            LoggerConstants.DEFAULT_LOGGER.error("Unable to create WinRM URI", e);
            throw new DiscoveryConfigServiceException("Invalid WinRM Gateway hostname.");
        }
        
		LoggerConstants.DEFAULT_LOGGER.info("testing WinRM connection to: {}", uri);
		WinRMClient winRMClient;
        try {
            winRMClient = new WinRMClient(uri, discoveryConfig.getCredentials().getUserId(), discoveryConfig.getCredentials().getPassword(), discoveryConfig.getAddress(), discoveryConfig.getCredentials().getAuthenticationRealm());
        } catch (WinRMException e){
            throw new DiscoveryConfigServiceException("Error establishing WinRM connection.  Verify WinRM HTTPS listener is enabled and connection information is correct", e);
        }
        
		// The Exchange user is qualified with its realm when one is set. For example, realm "CORP"
		// and user "svc" become "CORP\svc"; an empty realm leaves "svc".
		String userName = discoveryConfig.getExchangeCredentials().getUserId();
		if(discoveryConfig.getExchangeCredentials().getAuthenticationRealm() != null
				&& !discoveryConfig.getExchangeCredentials().getAuthenticationRealm().isEmpty()){
			String domain = discoveryConfig.getExchangeCredentials().getAuthenticationRealm();
			userName = domain + "\\" + userName;
		}
	
		// The own exception is rethrown unchanged so its specific message is not reworded by the
		// catch-all. The finally block closes the WinRM client quietly on every path once it has
		// been constructed.
		try {
			ExchangePowerShellClient exchangeClient = new ExchangePowerShellClient(winRMClient, discoveryConfig.getExchangeHostname(), userName, discoveryConfig.getExchangeCredentials().getPassword());
			if (!exchangeClient.validateWinrmPowershell()){
				throw new DiscoveryConfigServiceException("Failed to execute powershell via WinRM");
			}
			if (!exchangeClient.validateExchangeConnectivity()){
				throw new DiscoveryConfigServiceException("Unable to connect to exchange server from WinRM gateway");
			}
		} catch (DiscoveryConfigServiceException e) {
			throw e;
		} catch (WinRMException e) {
            throw new DiscoveryConfigServiceException("Error establishing WinRM connection.  Verify WinRM HTTPS listener is enabled and connection information is correct", e);
        } catch (Exception e) {
			throw new DiscoveryConfigServiceException("Error while trying to connect to WinRM/Exchange: "+ e.getLocalizedMessage(), e);        
		} finally {
			IOUtils.closeQuietly(winRMClient);
		}
	}


	/**
	 * Filters the given collection in place and returns that same collection, so the argument must
	 * support removeAll. Configs with a null type, the ActiveSync types and unlisted types are
	 * kept whatever the license; only virtualization-backed and Sonar types are dropped. Removal
	 * is collected first and applied after the loop, so the collection is not modified while it is
	 * being iterated.
	 */
	private Collection<DiscoveryConfig> removeUnlicensedConfigs(Collection<DiscoveryConfig> configs) {
		Collection<DiscoveryConfig> configsToRemove = new ArrayList <DiscoveryConfig>();
		for(DiscoveryConfig config : configs){
			if(config.getType() == null) {
				continue;
			}
			switch(config.getType())
			{
			    // AWS will use Virtualization licence
				case AWS:
				case DHCP_SERVICE:
				case VSPHERE:
				    if(!FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.VIRTUALIZATION) ){
						configsToRemove.add(config);
					}
					break;

				case SONAR:
					if(!FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.SONAR) ){
						configsToRemove.add(config);
					}
					break;
					
				case ACTIVESYNC:
				case ACTIVESYNC_POWERSHELL:
				case ACTIVESYNC_OFFICE365:
					break;
					
                default:
                    break;
			}
		}
		configs.removeAll(configsToRemove);
		return configs;
	}

    /**
     * Applies the same field checks as the LDAP test, then runs a live login through the vim25
     * SOAP API. The connection logic sits in an anonymous ITestConnection that is called at once;
     * its key-store argument is passed as null and is not read.
     */
    static void testVsphereConnection(DiscoveryConfig discoveryConfig) throws DiscoveryConfigServiceException {
        if (discoveryConfig.getAddress() == null || discoveryConfig.getAddress().isEmpty()) {
            throw new DiscoveryConfigServiceException("Enter a connection URL.");
        }
        if (discoveryConfig.getUserName() == null || discoveryConfig.getUserName().isEmpty()) {
            throw new DiscoveryConfigServiceException("Enter a user name.");
        }
        if (discoveryConfig.getCredentials().getPassword() == null
                || discoveryConfig.getCredentials().getPassword().isEmpty()) {
            throw new DiscoveryConfigServiceException("Enter a Password.");
        }
        if (discoveryConfig.getProtocol() == null || discoveryConfig.getProtocol().toString().isEmpty()) {
            throw new DiscoveryConfigServiceException("Enter a protocol.");
        }
        if (!NetUtils.isValidPort(discoveryConfig.getPort())) {
            throw new DiscoveryConfigServiceException("Enter a valid port number.");
        }
        new ITestConnection() {
            @Override
            public void testConnection(String host, String username, String password, Object keyStorePass, int port,
                    DiscoveryProtocol protocol) throws DiscoveryConfigServiceException {
                String urlStr = null;
                VimPortType vimStub = null;
                boolean loggedIn = false;
                ManagedObjectReference objRef = null;
                ServiceContent serviceContent = null;
                // The endpoint URL is built from the protocol name, host and port, and the session
                // is kept open across calls so that the login applies to the later requests.
                urlStr = VirtualCenterConnection.generateURL(protocol.toString(), host, port);
                try {
                    VimServiceLocator vimService = new VimServiceLocator();
                    vimService.setMaintainSession(true);
                    vimStub = vimService.getVimPort(new URL(urlStr));
                    objRef = new ManagedObjectReference();
                    objRef.setType("ServiceInstance");
                    objRef.set_value("ServiceInstance");
                    // Retrieving the service instance content yields the session manager and
                    // property collector. A zero maximum wait makes the update call return without
                    // blocking, which confirms the logged-in session works.
                    serviceContent = vimStub.retrieveServiceContent(objRef);
                    if (serviceContent.getSessionManager() != null) {
                        vimStub.login(serviceContent.getSessionManager(), username, password, null);
                        WaitOptions waitOptions = new WaitOptions();
                        waitOptions.setMaxWaitSeconds(0);
                        vimStub.waitForUpdatesEx(serviceContent.getPropertyCollector(), null, waitOptions);
                    }
                    loggedIn = true;
                } catch (MethodNotFound e) {
                    LoggerConstants.DEFAULT_LOGGER.warn("Failed while connecting to discovery center.", e);
                    throw new DiscoveryConfigServiceException(
                            "The vConnection cannot be created because the target vCenter or ESX/ESXi host uses a non-supported API version. See the administrator's guide for supported versions.");
                } catch (Exception e) {
                    LoggerConstants.DEFAULT_LOGGER.warn("Failed while connecting to discovery center.", e);
                    throw new DiscoveryConfigServiceException("Failed while connecting to discovery center.");
                } finally {
                    if ((serviceContent != null) && (vimStub != null)) {
                        try {
                            if (loggedIn) {
                                vimStub.logout(serviceContent.getSessionManager());
                            }
                        } catch (RemoteException e) {
                            LoggerConstants.DEFAULT_LOGGER.warn("Failed while logging out of discovery center.", e);
                            throw new DiscoveryConfigServiceException("Failed while logging out of discovery center.");
                        }
                    }
                }
            }
        }.testConnection(discoveryConfig.getAddress(), discoveryConfig.getUserName(),
                discoveryConfig.getCredentials().getPassword(), null, discoveryConfig.getPort(),
                discoveryConfig.getProtocol());
    }
    
	/**
	 * Checks the given DiscoveryConfig for a DHCP type and validates the input parameters to determine if they are good
	 * 
	 * @param config DiscoveryConfig that has all necessary parameters for the DHCP discovery service
	 * @throws DiscoveryConfigServiceException with the appropriate error message if the input parameters are incorrect
	 */
	private void validateDHCPConfiguration(DiscoveryConfig config) throws DiscoveryConfigServiceException
	{
		// The DHCP service is looked up for the config's own engine, so a remote engine must have
		// its service registered. The field checks depend on the collection method: the directory
		// watcher needs a matching folder path, a user, a password and the SERVICE_PROXY protocol,
		// while any other method needs a protocol and a valid port.
		final IDHCPService dhcpService = m_discoveryAssetService.getDHCPService(config.getEngineID());

		if(dhcpService == null)
		{
			throw new DiscoveryConfigServiceException("Could not find a DHCP service to communicate with");
		}

		if(m_discoveryAssetService == null)
		{
			throw new DiscoveryConfigServiceException("DHCP discovery processes are not starting. Contact Technical Support.");
		}
		
		// Validate Directory Watcher vs Service Proxy settings
		if( config.getDiscoveryCollectionMethod() == DiscoveryCollectionMethod.DIRECTORY_WATCHER )
		{
			if(config.getAddress() == null || config.getAddress().isEmpty() ){
	    		throw new DiscoveryConfigServiceException("Enter a folder path.");
			}
			if( !(isValidSmbPath(config.getAddress())) ){
				throw new DiscoveryConfigServiceException("Enter a valid folder path.");
			}	
			if(config.getUserName() == null || config.getUserName().isEmpty()){
	        	throw new DiscoveryConfigServiceException("Enter a user name.");
	        }
	        if(config.getCredentials().getPassword() == null || config.getCredentials().getPassword().isEmpty()){
	        	throw new DiscoveryConfigServiceException("Enter a password.");
	        }
	        if( config.getProtocol() != DiscoveryProtocol.SERVICE_PROXY )
	        {
	    		throw new DiscoveryConfigServiceException("Invalid protocol for discovery type specified");	        	
	        }			
		}
		else // Assume Service Proxy
		{
			if(config.getProtocol() == null || config.getProtocol().toString().isEmpty()){
	    		throw new DiscoveryConfigServiceException("Enter a protocol.");
	    	}
			if(!NetUtils.isValidPort(config.getPort())){
	    		throw new DiscoveryConfigServiceException("Enter a valid port number.");
	    	}
		}
		
		// The config is sent to the service, and the reply arrives asynchronously through the
		// shared listener, keyed by the config's ID. The elapsed time is measured against the
		// first send.
		long start = System.currentTimeMillis();
		long now = 0;
		DHCPConfiguration dhcpConfig = toDHCPConfiguration(config);
		dhcpService.validateConfig(dhcpConfig);

		IDHCPConfigureResult rslt = null;

		// Each pass checks for a reply under the listener's lock and waits up to the full timeout
		// if none is there, then checks once more after waking. Interrupts are swallowed, and the
		// loop continues until a reply arrives or 45 seconds have elapsed in total.
		while(rslt == null && now < DHCP_TIMEOUT_IN_MS)
		{
			DHCPMessageListener dhcpListener = m_discoveryAssetService.getMessageListener();
			synchronized(dhcpListener)
			{
				try
				{
					rslt = dhcpListener.get(dhcpConfig.getID());
					if(rslt == null)
					{
						dhcpListener.wait(DHCP_TIMEOUT_IN_MS);
					}
				}
				catch(InterruptedException e){}
			}
			if(rslt == null){
				rslt = dhcpListener.get(dhcpConfig.getID());
			}
			now = System.currentTimeMillis() - start;
		}

		if(rslt == null)
		{
			throw new DiscoveryConfigServiceException("Did not receive a response to an attempt to configure DHCP monitoring");
		}

		// Only AVAILABLE or RUNNING count as success; any other reported status rejects the
		// config.
		if(rslt.getStatus() != DHCPConfiguration.Status.AVAILABLE && rslt.getStatus() != DHCPConfiguration.Status.RUNNING)
		{
			throw new DiscoveryConfigServiceException("Cannot start to the specified DHCP configuration. Check your connection settings, verify that the DHCP server is online, and try again.");
		}
	}

	/**
	 * Delegates to the same conversion the DHCP task uses, so validation sends exactly what the
	 * running task would.
	 */
	public DHCPConfiguration toDHCPConfiguration(DiscoveryConfig config) {
		return DHCPServiceTask.toDHCPConfiguration(config);
	}	
	
	private boolean isValidSmbPath( String path )
	{
		// matches() requires the whole path to fit the pattern, not just a prefix of it.
		Matcher matcher = DHCP_PATH_PATTERN.matcher(path);
		return matcher.matches();
	}
	
	/**
	 * The listener keeps itself alive by registering with the provider registry in its
	 * constructor, so the reference created here does not need to be stored.
	 */
	@PostConstruct
	protected void providerListener() {
        new ProviderListener();
    }	

	
	 /**
     * This is used to kick off configs that are DHCP when the engine gets installed or re-started
     */
	private class ProviderListener implements IServiceAvailabilityListener, IStateListener<Object>  {

        /**
         * Registers for future installs first, then replays every DHCP service already present
         * whose provider is not local. Local ones are left to startService, which starts only the
         * local engine's DHCP configs.
         */
        public ProviderListener(){
            m_providerRegistry.addServiceListener(this);
            for (IDHCPService service : (List<IDHCPService>) (List) m_providerRegistry.getServices(IDHCPService.class)) {
                IProvider provider = service.getProvider();
                if (!provider.isLocal()) {
                    serviceInstalled(provider, service);
                }
            }
        }
        
        @Override
        public void serviceUninstalled(IProvider provider, IProviderService service)
        {
            // Detaches the state listener so an uninstalled service no longer triggers starts.
            if(service instanceof IDHCPService) {
                ((IDHCPService)service).removeStateListener(this);
            }
        }

        @Override
        public void serviceInstalled(IProvider provider, IProviderService service)
        {
            // A service that is already online starts its engine's configs at once. Otherwise this
            // listener waits for a later state change.
            if(service instanceof IDHCPService) {
                IDHCPService dhcpService = (IDHCPService) service;
                if(dhcpService.getState().equals(IProviderService.State.ONLINE)){
                    startConfigs(provider);
                }else{
                    dhcpService.addStateListener(this);
                }
            }
        }


        @Override
        public void stateChanged(Object object)
        {
            // Events from anything other than a DHCP service are ignored. The listener stays
            // attached after starting configs, so each later transition to ONLINE starts them
            // again.
            if(!(object instanceof IDHCPService)) {
                return;
            }
            IDHCPService dhcpService = (IDHCPService) object;
            if(dhcpService.getState().equals(IProviderService.State.ONLINE)){
                startConfigs(dhcpService.getProvider());
            }
        }

        private void startConfigs(IProvider provider)
        {
            // The engine ID is read from the provider's properties. Without it nothing can be
            // matched, so the event is logged and dropped.
            final EngineID engineID = (EngineID) provider.getProperty(EngineID.class);
            if(engineID == null) {
                LoggerConstants.DEFAULT_LOGGER.error("Engine ID cannot be null");
                return;
            }
        	try
        	{
            	// Runs once per silo, asynchronously, and loads that silo's configs for the
            	// engine. Only DHCP configs are restarted, each reloaded with the decryptor, and a
            	// failure on one is logged without stopping the rest.
            	NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSiloAsync((ISiloExecutor) () ->
             {
                 Collection<DiscoveryConfig> dhcpConfigs = m_discoveryConfigRepository.getDiscoveryConfigsByEngineID(engineID);
                 if (dhcpConfigs == null) {
                     LoggerConstants.DEFAULT_LOGGER.error("Config ID cannot be null");
                     return;
                 }
                 if (dhcpConfigs.isEmpty()) {
                     return;
                 }
                 for (DiscoveryConfig discoveryConfig : dhcpConfigs)
                 {
                     if ( (DiscoveryType.DHCP_SERVICE == discoveryConfig.getType())) {
                         final DiscoveryConfig fullConfig = m_discoveryConfigRepository
                                 .getDiscoveryConfig(discoveryConfig.getConfigID(), m_discoveryConfigDecryptor);

                         try {
                             m_discoveryAssetService.startTask(fullConfig);
                         } catch (DiscoveryAssetServiceException | RuntimeException e) {
                             LoggerConstants.DEFAULT_LOGGER.warn("Error while starting the discovery task {}.",
                                     discoveryConfig.getName(), e);
                         }
                     }
                 }
             });
         } catch (Throwable e) {
                // Anything thrown while scheduling the per-silo work is logged here so it never
                // escapes into the registry's callback.
                LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
             }
        }
 	}

}
