package com.belbeno.nexpose.scan.service;

import com.belbeno.assessment.policy.repositories.ExistingResourceException;
import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.assessment.policy.repositories.MissingResourceException;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.scan.ScanTemplate;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.scan.repo.IScanTemplateRepository;
import com.belbeno.nexpose.scan.repo.ScanTemplateFileRepository;
import com.belbeno.nexpose.scan.repo.ScanTemplateRepository;
import com.belbeno.nexpose.scan.repo.ScanTemplateRepositoryException;
import com.belbeno.nexpose.service.BaseService;
import com.belbeno.nexpose.tenant.service.ISiloExecutor;
import com.belbeno.nexpose.tenant.service.ISiloExecutorService;
import com.belbeno.nexpose.tenant.service.SiloExecutor;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

/**
 * This class provides a master interface to a scan template library. It is implemented as a singleton
 * class. After initialization its ::getInstance() method will return the shared instance.
 */
@Deprecated
public class ScanTemplateService extends BaseService implements IScanTemplateService {
    /**
     * Set once by init and never cleared. getInstance throws IllegalStateException until init has
     * run.
     */
    private static ScanTemplateService ms_instance;
    private ScanTemplateFileRepository m_masterScanTemplateRepo;
    private IScanTemplateRepository m_slaveScanTemplateRepo;
    private NexposeLicenseManager m_licenseMgr;
	protected  File m_baseDir;
    private ISiloExecutorService m_siloExecutor;

    /**
     * Reached only through init. The finally block hands the data store connection back even when
     * a repository fails to open.
     */
    private ScanTemplateService(File baseDir, NexposeLicenseManager licenseMgr) throws IOException, DataStoreException, SQLException {
    	try {
            setDataStoreManager(DataStoreManager.getInstance());
            m_slaveScanTemplateRepo = getDataStoreManager().getScanTemplateRepository();
            m_masterScanTemplateRepo = new ScanTemplateFileRepository(baseDir);
            m_siloExecutor = SiloExecutor.getInstance(getDataStoreManager());
            m_licenseMgr = licenseMgr;
            m_baseDir = baseDir;
	  	} finally {
	  		m_dsm.returnConn();
	  	}
    }

	 // Constructor taking the repositories and managers directly
	protected ScanTemplateService(File repoDir, ScanTemplateFileRepository filerepo, ScanTemplateRepository dbrepo, 
			NexposeLicenseManager licenseMgr, DataStoreManager dsm) 
	{
		m_masterScanTemplateRepo = filerepo;
		m_slaveScanTemplateRepo = dbrepo;
		m_licenseMgr = licenseMgr;
		m_dsm = dsm;
		m_baseDir = repoDir;
	}

    /**
     * Initializes the singleton instance of the scan template library.
     */
    public synchronized static void init(File baseDir, NexposeLicenseManager licenseMgr) throws IOException, DataStoreException, SQLException {
		// Later calls are ignored, so the arguments of the first successful call win.
		if (ms_instance == null) {
            ms_instance = new ScanTemplateService(baseDir, licenseMgr);
		}
    }

    /**
     * Returns the singleton instance of the scan template library. ::init() must be called prior to using
     * this method.
     */
    public synchronized static ScanTemplateService getInstance() {
		if (ms_instance == null)
			throw new IllegalStateException("Scan template service not initialized");
		return ms_instance;
    }

    /**
	 * Returns a web session local instance of ScanTemplateService.
	 * 
	 * @param session The web session to bind the service.
	 * @throws SQLException
	 * @throws DataStoreException
	 *             the data store exception
	 */
	public static IScanTemplateService getInstance(HttpSession session) throws DataStoreException, SQLException {
		if (session == null)
			throw new IllegalArgumentException("Session context must be provided.");
		
		if (ms_instance == null) {
			throw new IllegalStateException("Master scan template service has not been initialized.");
		}

		// Locking on the session stops two concurrent requests of one session from each building
		// and storing their own wrapper. The wrapper is built around the already initialized
		// singleton.
		SessionScanTemplateService sessionService;
        synchronized (session) {
    		sessionService = (SessionScanTemplateService)session.getAttribute("nsc.service.scan.template");
    		if (null == sessionService) {
    			sessionService = new SessionScanTemplateService(ms_instance, session);
    			session.setAttribute("nsc.service.scan.template", sessionService);
    		}
        }

        return sessionService;
	}

	/**
	 * @return Returns true if the scan template is built-in.
	 */
	public boolean isBuiltinScanTemplate(String id) {
		return m_masterScanTemplateRepo.isBuiltinScanTemplate(id);
	}

	/**
	 * @return Returns true if the scan template is built-in or custom global.
	 */
    public boolean isGlobalScanTemplate(String id) {
    	// Built-in templates are checked first. Both checks go to the file repository.
    	return (isBuiltinScanTemplate(id) || m_masterScanTemplateRepo.isCustomGlobalScanTemplate(id));
    }

	@Override
	public Collection<BaseScanTemplate> getAvailableScanTemplates(SiloID siloID) throws ScanTemplateServiceException {
		// Load templates from data store repository
		Collection<BaseScanTemplate> repoScanTemplates = execute(siloID, new ISiloExecutor<Collection<BaseScanTemplate>>() {
			@Override
			public Collection<BaseScanTemplate> execute(SiloID id, DataStoreManager dsm) throws ScanTemplateRepositoryException, DataStoreException {
				IScanTemplateRepository repository = dsm.getScanTemplateRepository();
				return repository.getAvailableScanTemplates(id);
			}
		});

		Collection<BaseScanTemplate> scanTemplates = new ArrayList<BaseScanTemplate>();
        // Computed once per call and applied to every returned template. Unlike getScanTemplate,
        // an unlicensed template is silently dropped here instead of raising
        // UnlicensedScanTemplateException.
        boolean controlScanEnabled = isGlobalControlScanEnabled(siloID);
		for (BaseScanTemplate scanTemplate : repoScanTemplates) {
			// Throws IllegalArgumentException for a null siloID, but only once at least one
			// template is returned.
			if (isLicensedForTemplate(scanTemplate, siloID)) {
                scanTemplate.setGlobalControlsScanEnabled(controlScanEnabled);
				scanTemplates.add(scanTemplate);
            }
        }

    	return scanTemplates;
    }

    /**
	 * @return Returns a scan template with the given unique identifier.
	 */
	public BaseScanTemplate getScanTemplate(String id)
    	throws ScanTemplateServiceException, UnlicensedScanTemplateException
    {
		BaseScanTemplate template = null;

		try {
		    // Null when no template has this ID, and that null is returned as is.
		    template = m_slaveScanTemplateRepo.getScanTemplate(id);
		    if (template != null) {
				// The license check runs before the control-scan flag is set, so an unlicensed
				// template is never returned. The flag comes from the login silo of the data store
				// manager.
				if (!isLicensedForTemplate(template)) {
		    		throw new UnlicensedScanTemplateException(template.getID(), template.licenseOption(),
                            template.getDescriptor());
                }

                template.setGlobalControlsScanEnabled(isGlobalControlScanEnabled(getDataStoreManager().getLoginSiloID()));
		    }
	    }
		catch (ScanTemplateRepositoryException e) {
			throw new ScanTemplateServiceException(e);
	    }
		finally {
			// Runs whether the lookup found a template, returned null or threw.
			m_dsm.returnConn();
		}

		return template;
	}

	@Override
	public BaseScanTemplate getScanTemplate(SiloID siloID, final String templateID) throws ScanTemplateServiceException, UnlicensedScanTemplateException {
		BaseScanTemplate template = null;
		template = execute(siloID, new ISiloExecutor<BaseScanTemplate>() {
			@Override
			public BaseScanTemplate execute(SiloID id, DataStoreManager dsm) throws DataStoreException, ScanTemplateRepositoryException {
				IScanTemplateRepository repository = dsm.getScanTemplateRepository();
				return repository.getScanTemplate(id, templateID);
			}
		});

		// A missing template yields null. A template that exists but is refused by the product
		// license or the silo feature set throws.
		if (template != null) {
			if (!isLicensedForTemplate(template, siloID)) {
				throw new UnlicensedScanTemplateException(template.getID(), template.licenseOption(), template.getDescriptor());
			}
			template.setGlobalControlsScanEnabled(isGlobalControlScanEnabled(siloID));
		}

		return template;
	}

	/**
	 * @return Returns true if the template is permitted for use by the product's license configuration.
	 */
	public boolean isLicensedForTemplate(BaseScanTemplate template) {
		// A template with no license option is allowed even when no license manager is present.
		String licenseOption = template.licenseOption();

		// No license required, so can use the template.
		if (licenseOption == null)
			return true;

		// Without a license manager the option cannot be verified.
		if (m_licenseMgr == null)
			return false;

		return m_licenseMgr.isLicensedOption(licenseOption);
	}

	/**
	 * Removes the scan template from the scan template repository.
	 *
	 * @param template The scan template to remove.
	 *
	 * @throws ScanTemplateServiceException Thrown when the scan template cannot be deleted.
	 */
	@Override
	public void removeCustomScanTemplate(BaseScanTemplate template) throws ScanTemplateServiceException {
		boolean xactCommitted = false;
		try {
			// Needs to be synchronized so the filerepo and the database have a consistent view
			// of the world between them.
			synchronized (m_dsm) {
				try {
					// The database step runs before the file step, so a database failure never
					// reaches the file repository, and a file failure rolls the database step
					// back.
					m_dsm.xact_start();

					// Remove the entry from the database and if successful remove it from the filerepo
					m_slaveScanTemplateRepo.removeCustomScanTemplate(template);
					m_masterScanTemplateRepo.removeCustomScanTemplate(template);

					// Set only after both repositories succeed. Any exception before this leaves
					// it false, so the finally block rolls back.
					xactCommitted = true;
				} finally {
					if (xactCommitted)
						m_dsm.xact_commit();
					else
						m_dsm.xact_rollback();
				}
			}
		} catch (ScanTemplateRepositoryException | SQLException | ImmutableResourceException e) {
			throw new ScanTemplateServiceException(e);
		}
	}

	@Override
	public void removeCustomScanTemplate(SiloID siloID, final BaseScanTemplate template) throws ScanTemplateServiceException {
		execute(siloID, new ISiloExecutor<Void>() {
			@Override
			public Void execute(SiloID id, DataStoreManager dsm) throws ScanTemplateRepositoryException, ImmutableResourceException, DataStoreException, SQLException,
					ScanTemplateServiceException {
				// Runs inside the silo executor with the manager it supplies, not m_dsm, and
				// without taking the m_dsm lock.
				boolean xactCommitted = false;
				try {
					IScanTemplateRepository repository = dsm.getScanTemplateRepository();
					dsm.xact_start();
					repository.removeCustomScanTemplate(id, template);
					m_masterScanTemplateRepo.removeCustomScanTemplate(id, template);
					xactCommitted = true;
				} finally {
					// A commit or rollback failure is wrapped so that execute() rethrows it
					// unchanged. When thrown here, it replaces any exception already leaving the
					// try block.
					try {
						if (xactCommitted)
							dsm.xact_commit();
						else
							dsm.xact_rollback();
					} catch (SQLException e) {
						throw new ScanTemplateServiceException(e);
					}
				}
				return null;
			}
		});
	}

	/**
     * Adds the scan template to the scan template repository. A template with a new ID is given
     * an ID derived from its title.
     * 
     * @param template The scan template to create.
     *
     * @throws ScanTemplateServiceException Thrown when the template could not be created.
     */
	@Override
    public void createCustomScanTemplate(BaseScanTemplate template) throws ScanTemplateServiceException {
		boolean xactCommitted = false;
		try {
			// Needs to be synchronized so the filerepo and the database have a consistent view
			// of the world between them.
			synchronized (m_dsm) {
				try {
					// setScanTemplateID runs inside the transaction, so a title clash or an
					// invalid ID rolls back before either repository is written.
					m_dsm.xact_start();
					
					// verify template id
					setScanTemplateID(template, null, m_slaveScanTemplateRepo);
		
					// Create an entry in the database and if successful create an entry in the filerepo
					m_slaveScanTemplateRepo.createCustomScanTemplate(template);
					m_masterScanTemplateRepo.createCustomScanTemplate(template);
					
					xactCommitted = true;
				}
				finally {
					if (xactCommitted)
						m_dsm.xact_commit();
					else
						m_dsm.xact_rollback();
				}
			}
		}
		catch (ScanTemplateRepositoryException | ExistingResourceException | SQLException e) {
			throw new ScanTemplateServiceException(e);
		}
    }
    
    /**
     * Adds the scan template to the scan template repository of the specified silo. A template with
     * a new ID is given an ID derived from its title.
     */
    @Override
    public void createCustomScanTemplate(SiloID siloID, final BaseScanTemplate template) throws ScanTemplateServiceException {
		execute(siloID, new ISiloExecutor<Void>() {

			@Override
			public Void execute(SiloID id, DataStoreManager dsm) throws SQLException, DataStoreException, ExistingResourceException, ScanTemplateRepositoryException,
					MissingResourceException, ScanTemplateServiceException
			{
				boolean xactCommitted = false;
				try {
					IScanTemplateRepository repository = dsm.getScanTemplateRepository();
					dsm.xact_start();
						
					// verify template id
					setScanTemplateID(template, id, repository);
			
					// Create an entry in the database and if successful create an entry in the filerepo
					repository.createCustomScanTemplate(id, template);
					m_masterScanTemplateRepo.createCustomScanTemplate(id, template);
					
					xactCommitted = true;
				}
				finally {
					try {
						if (xactCommitted)
							dsm.xact_commit();
						else
							dsm.xact_rollback();
					}
					catch (SQLException e) {
						throw new ScanTemplateServiceException(e);
					}
				}
				return null;
			}
		});
    }

    /**
	 * Updates an existing template in the scan template repository.
	 * 
	 * @param template The scan template to update.
	 * 
	 * @throws ScanTemplateServiceException Thrown when the template cannot be updated.
	 */
	@Override
	public void updateCustomScanTemplate(BaseScanTemplate template) throws ScanTemplateServiceException {
		boolean xactCommitted = false;
		try {
			// Needs to be synchronized so the filerepo and the database have a consistent view
			// of the world between them.
			synchronized(m_dsm) {
				try {
					// On update the title check passes only when the title maps to this template's
					// own ID. Renaming onto another template's title fails.
					m_dsm.xact_start();
					
					// verify template id
					setScanTemplateID(template, null, m_slaveScanTemplateRepo);
		
					// Update the entry in the database and if successful update the entry in the filerepo
					m_slaveScanTemplateRepo.updateCustomScanTemplate(template);
					m_masterScanTemplateRepo.updateCustomScanTemplate(template);
					
					xactCommitted = true;
				}
				finally {
					if (xactCommitted)
						m_dsm.xact_commit();
					else
						m_dsm.xact_rollback();
				}
			}
		}
		catch (SQLException | MissingResourceException | ImmutableResourceException | ScanTemplateRepositoryException e) {
			throw new ScanTemplateServiceException(e);
		}
	}

	/**
	 * Updates an existing template in the scan template repository of the specified silo.
	 */
	@Override
	public void updateCustomScanTemplate(SiloID siloID, final BaseScanTemplate template) throws ScanTemplateServiceException {
		execute(siloID, new ISiloExecutor<Void>() {
			@Override
			public Void execute(SiloID id, DataStoreManager dsm) throws ScanTemplateRepositoryException, ImmutableResourceException, MissingResourceException,
					ScanTemplateServiceException, DataStoreException, SQLException
			{
				boolean xactCommitted = false;
				try {
					IScanTemplateRepository repository = dsm.getScanTemplateRepository();
					dsm.xact_start();
					
					// verify template id
					setScanTemplateID(template, id, repository);
			
					// Update the entry in the database and if successful update the entry in the filerepo
					repository.updateCustomScanTemplate(id, template);
					m_masterScanTemplateRepo.updateCustomScanTemplate(id, template);
					
					xactCommitted = true;
				}
				finally {
					try {
						if (xactCommitted)
							dsm.xact_commit();
						else
							dsm.xact_rollback();
					}
					catch (SQLException e) {
						throw new ScanTemplateServiceException(e);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Copies the specified scan template and names the copy the specified name.
	 * 
	 * @param template The scan template to copy.
	 * @param name The name of the new copy.
	 * @return The new scan template.
	 * @throws ScanTemplateServiceException Thrown when the copy cannot be created.
	 */
	@Override
	public BaseScanTemplate copyScanTemplate(BaseScanTemplate template, String name)
		throws ScanTemplateServiceException
	{
		// A null or empty name falls back to the source title plus " Copy". The file repository
		// then picks an available name starting from it.
		name = getScanTemplatePreferredName(template.getDescriptor().getTitle(), name);
		BaseScanTemplate templateCopy = createScanTemplateCopy(template,
                m_masterScanTemplateRepo.getAvailableScanTemplateName(name));

		return templateCopy;
	}
	
	/**
	 * Copies the specified scan template and names the copy the specified name.
	 * 
	 * @param template The scan template to copy.
	 * @param siloID The id of the silo.
	 * @param name The name of the new copy.
	 * 
	 * @return The new scan template.
	 * 
	 * @throws ScanTemplateServiceException Thrown when the copy cannot be created.
	 */
	@Override
	public BaseScanTemplate copyScanTemplate(BaseScanTemplate template, SiloID siloID, String name) throws ScanTemplateServiceException {
		name = getScanTemplatePreferredName(template.getDescriptor().getTitle(), name);
		// Name availability is checked within the given silo.
		BaseScanTemplate templateCopy = createScanTemplateCopy(template, m_masterScanTemplateRepo.getAvailableScanTemplateName(siloID, name));
		return templateCopy;
	}

	/**
	 * Synchronizes the file scan template repository with the database scan template repository.
	 * Failures are logged rather than thrown.
	 */
	@Override
	public void syncRepositories() throws ScanTemplateServiceException {
		// Every Throwable, runtime errors included, is logged and swallowed, so callers never
		// receive the declared exception.
		try {
			// Synchronized on the data store manager like the other repository operations
			synchronized (m_dsm) {
				ScanTemplateSynchronizer synchronizer = new ScanTemplateSynchronizer(m_masterScanTemplateRepo, m_dsm);
				synchronizer.syncRepositories();
			}
		} catch (Throwable e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Failed to synchronize silo scan templates", e);
		}
	}

	/**
	 * Creates a copy of a scan template.
	 * 
	 * @param template	The scan template to copy.
	 * @param name		The name of the template.
	 * 
	 * @return The copy of the scan template.
	 */
	public BaseScanTemplate createScanTemplateCopy(BaseScanTemplate template, String name) {
		// The copy keeps the source language and description under the new title. Nothing is
		// written to either repository here.
		ScanTemplateDescriptor td = template.getDescriptor();
		ScanTemplateDescriptor cloneDesc = new ScanTemplateDescriptor(td.getLanguageID(), name, td.getDescription());
		BaseScanTemplate cloneTemplate = new ScanTemplate(template);

		cloneTemplate.addDescriptor(cloneDesc);
		
		return cloneTemplate;
	}

    /**
     * Returns false when siloID is null, no feature set is loaded, or CENTRICS is not licensed. It
     * also returns false when the silo setting is absent or not "true" (Boolean.parseBoolean
     * ignores case), or when reading it fails. The setting is read in a silo task run
     * synchronously as the system user.
     */
    @SuppressWarnings("serial")
    private boolean isGlobalControlScanEnabled(SiloID siloID) {
        if (siloID == null) {
            LoggerConstants.DEFAULT_LOGGER.debug("The silo ID is unexpectedly null");
            return false;
        }

        FeatureSet fs = FeatureSet.getFeatureSet();

        if (fs == null) {
            return false;
        }
        if (!fs.isLicensedOption(LicensedOption.CENTRICS)) {
            return false;
        }

        SiloTask siloTask = new SiloTask("Get is global control enabled", siloID, SystemUserID.SYSTEM_USER_ID, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String setting = (String) NexsharedAvoidUsingMeBeanProvider.getAdministrationRepository().getSiloSettings()
                        .get(SiloSetting.CONTROL_SCAN_ENABLED);
                return Boolean.parseBoolean(setting);
            }
        });
        try {
            return (Boolean) siloTask.runSynchronously();
        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER.error("There was a problem retrieving silo setting", t);
        }
        return false;
    }
	private void setScanTemplateID(final BaseScanTemplate template, final SiloID siloID, final IScanTemplateRepository scanTemplateRepository) throws ScanTemplateServiceException {
		// A title already used by a template with a different ID is rejected. A template with a
		// new ID gets one derived from its title, and the final ID must pass isValidID. A null
		// siloID selects the non-silo repository lookups.
		ScanTemplateDescriptor descriptor = template.getDescriptor();
		String existingID = null;
		try {
			if (siloID == null) {
				existingID = scanTemplateRepository.getScanTemplateID(descriptor.getTitle());
			} else {
				existingID = scanTemplateRepository.getScanTemplateID(siloID, descriptor.getTitle());
			}
		} catch (ScanTemplateRepositoryException e) {
			throw new ScanTemplateServiceException(e);
		}

		String id = template.getID();

		// Verify that there is no existing template with the specified name.
		if (existingID != null && !existingID.equals(id))
			throw new ScanTemplateServiceException("A scan template by the specified name already exists.");

		// Create a new custom template ID based on name if necessary.
		if (BaseScanTemplate.isNewTemplateID(id)) {
			// If the derived ID is already taken, it becomes that ID followed by "_" and the
			// current time in milliseconds.
			id = BaseScanTemplate.nameToID(descriptor.getTitle());

			// Query database to see if an existing entry uses the same ID
			boolean duplicate = false;

			try {
				if (siloID == null) {
					duplicate = null != scanTemplateRepository.getScanTemplate(id);
				} else {
					duplicate = null != scanTemplateRepository.getScanTemplate(siloID, id);
				}
			} catch (ScanTemplateRepositoryException e) {
				throw new ScanTemplateServiceException(e);
			}

			// Make the ID unique by appending timestamp to it if a duplicate ID was found
			if (duplicate)
				id += "_" + Long.toString(System.currentTimeMillis());
			// Written back to the template before the repositories store it, so create and update
			// use the derived ID.
			template.setID(id);
		}

		// Verify the scan template ID.
		if (!BaseScanTemplate.isValidID(id))
			throw new ScanTemplateServiceException("Invalid scan template ID.");
	}

	/**
	 * With title "Full audit" and a null or empty preferred name, the result is "Full audit Copy".
	 * Any other preferred name is kept unchanged.
	 */
	private String getScanTemplatePreferredName(String name, String preferredName) {
		if (preferredName == null || preferredName.length() == 0)
			preferredName = name + " Copy";

		return preferredName;
	}

	/**
	 * @return Returns true if both the product license and the silo's feature set permit the template.
	 */
	private boolean isLicensedForTemplate(BaseScanTemplate template, SiloID siloID) {
		// A null silo is rejected outright, whereas isGlobalControlScanEnabled returns false for
		// it.
		if (siloID == null) {
			throw new IllegalArgumentException("SiloID cannot be null");
		}

		// Make sure the product license permits the template.
		if (!isLicensedForTemplate(template)) {
			return false;
		}

		// If the scan template requires a license option, make sure our feature set matches it.
		String licenseOption = template.licenseOption();
		// Both the product license and the silo's feature set must allow the option. The option
		// string is looked up by name in LicensedOption.
		if (licenseOption != null) {
			IFeatureSet siloFS = SiloFeatureSet.getSiloFeatureSet(siloID);
			if (!siloFS.isLicensedOption(LicensedOption.valueOf(licenseOption))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checked executor failures are wrapped. A ScanTemplateServiceException thrown inside a
	 * command arrives wrapped in InvocationTargetException and is unwrapped, so callers get it
	 * unchanged.
	 */
	private <T> T execute(final SiloID siloID, final ISiloExecutor<T> command) throws ScanTemplateServiceException {
		try {
			return m_siloExecutor.execute(siloID, command);
		} catch (SQLException | IOException | DataStoreException e) {
			throw new ScanTemplateServiceException(e);
		} catch (InvocationTargetException e) {
			Throwable targetException = e.getTargetException();
			if (targetException instanceof ScanTemplateServiceException) {
				throw (ScanTemplateServiceException)targetException;
			}
			throw new ScanTemplateServiceException(targetException);
		}
	}
}
