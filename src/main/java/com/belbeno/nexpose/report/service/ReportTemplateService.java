/*
 * Keeps the report templates in a database-backed repository in step with a file-based repository,
 * which serves as the source. init creates the single instance once, and getInstance throws until
 * that has happened. syncRepositories first syncs the global templates in one transaction on the
 * service's data store manager. It then runs the same sync once per silo through a silo executor,
 * with each silo in its own transaction. syncReportTemplate creates, updates or removes database
 * templates so that they match the file set, and only checked exceptions of the caught kinds are
 * logged instead of thrown.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloRepositoryException;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.repo.ReportTemplateFileRepository;
import com.belbeno.nexpose.report.repo.ReportTemplateRepository;
import com.belbeno.nexpose.report.repo.ReportTemplateRepositoryException;
import com.belbeno.nexpose.service.BaseService;
import com.belbeno.nexpose.tenant.service.ISiloExecutor;
import com.belbeno.nexpose.tenant.service.ISiloExecutorService;
import com.belbeno.nexpose.tenant.service.SiloExecutor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

@Deprecated
public class ReportTemplateService extends BaseService {
	public static final int REPORT_NAME_MAX_LENGTH = 250;

	/**
	 * Assigned only inside init, which holds the class lock, and never reset afterwards.
	 */
	private static ReportTemplateService ms_instance;

	private ReportTemplateFileRepository m_masterReportTemplateRepo;

	private ReportTemplateRepository m_slaveReportTemplateRepo;

	/**
	 * Leaves both repository fields null, so they must be supplied through the setters before a
	 * sync is run.
	 */
	ReportTemplateService() {
	}

	private ReportTemplateService(File filesDir, NexposeLicenseManager licenseManager) throws IOException, DataStoreException, SQLException, ReportTemplateServiceException {
		try {
			setDataStoreManager(DataStoreManager.getInstance());
			m_masterReportTemplateRepo = new ReportTemplateFileRepository(filesDir);
			m_slaveReportTemplateRepo = this.getDataStoreManager().getReportTemplateRepository();
		} finally {
			// Returns the connection whether or not building the repositories succeeded.
			m_dsm.returnConn();
		}
	}

	public static synchronized void init(File filesDir, NexposeLicenseManager licenseManager) throws IOException, DataStoreException, SQLException, ReportTemplateServiceException {
		// Later calls are ignored, even when they pass different arguments.
		if (ms_instance == null) {
			ms_instance = new ReportTemplateService(filesDir, licenseManager);
		}
	}

	public static synchronized ReportTemplateService getInstance() {
		if (ms_instance == null) {
			throw new IllegalStateException("Report template service is not initialized");
		}
		return ms_instance;
	}

	public void setMasterReportTemplateRepository(ReportTemplateFileRepository masterReportTemplateRepo) {
		if (masterReportTemplateRepo == null) {
			throw new IllegalArgumentException("Report template repository cannot be null.");
		}

		m_masterReportTemplateRepo = masterReportTemplateRepo;
	}

	public ReportTemplateFileRepository getMasterReportTemplateRepository() {
		return m_masterReportTemplateRepo;
	}

	public void setSlaveReportTemplateRepository(ReportTemplateRepository slaveReportTemplateRepo) {
		if (slaveReportTemplateRepo == null) {
			throw new IllegalArgumentException("Report template repository cannot be null.");
		}

		m_slaveReportTemplateRepo = slaveReportTemplateRepo;
	}

	public ReportTemplateRepository getSlaveReportTemplateRepository() {
		return m_slaveReportTemplateRepo;
	}

	public void syncRepositories() {
		try {
			// Global templates are synced before silo templates. A failure in the global sync
			// skips the silo sync, because both calls share one try block.
			synchronizeBuiltinGlobalReportTemplates();
			synchronizeSiloReportTemplates();
		} catch (ReportTemplateServiceException | SQLException | DataStoreException | ImmutableResourceException e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Failed to synchronize silo report templates", e);
		}
	}

	private void synchronizeBuiltinGlobalReportTemplates() throws ReportTemplateServiceException, SQLException, ImmutableResourceException {
		final ReportTemplateRepository slaveReportRepo = m_slaveReportTemplateRepo;
		boolean success = false;

		// Locking the data store manager keeps this start, commit or rollback sequence from
		// interleaving with other code that locks the same object.
		synchronized (m_dsm) {
			m_dsm.xact_start();
			try {
				syncReportTemplate(null, slaveReportRepo);
				success = true;
			} catch (ReportTemplateRepositoryException e) {
				throw new ReportTemplateServiceException(e);
			} finally {
				// The transaction commits only when the sync returned normally. Any exception,
				// checked or unchecked, rolls it back.
				if (success) {
					m_dsm.xact_commit();
				} else {
					m_dsm.xact_rollback();
				}
			}
		}

	}

	private void synchronizeSiloReportTemplates() throws ReportTemplateServiceException, DataStoreException, SQLException {
		final DataStoreManager dsm = DataStoreManager.getInstance();
		try {
			ISiloExecutorService siloExecutor = SiloExecutor.getInstance(dsm);
			ISiloExecutor<Void> operation = new ISiloExecutor<Void>() {
				@Override
				public Void execute(SiloID currentSiloID, DataStoreManager siloDSM) throws SQLException, DataStoreException, ReportTemplateServiceException, NoSuchAlgorithmException, ImmutableResourceException {
					boolean success = false;
					// Each silo uses its own data store manager and repository, so a failure rolls
					// back only that silo's changes.
					final ReportTemplateRepository slaveReportTemplateRepo = siloDSM.getReportTemplateRepository();
					siloDSM.xact_start();
					try {
						syncReportTemplate(currentSiloID, slaveReportTemplateRepo);
						success = true;
					} catch (ReportTemplateRepositoryException e) {
						throw new ReportTemplateServiceException(e);
					} finally {
						if (success) {
							siloDSM.xact_commit();
						} else {
							siloDSM.xact_rollback();
						}
					}
					return null;
				}
			};
			siloExecutor.execute(operation);
			LoggerConstants.DEFAULT_LOGGER.debug("Silo report templates have been synchronized");
		} catch (SiloRepositoryException | InvocationTargetException | IOException e) {
			throw new ReportTemplateServiceException(e);
		} finally {
			if (dsm != null) {
				// The manager obtained for the executor is closed even when the executor fails.
				dsm.close();
			}
		}

	}

	/**
	 * A null silo ID selects the global templates for every repository call in this method.
	 */
	private void syncReportTemplate(SiloID siloID, ReportTemplateRepository slaveReportRepo) throws ReportTemplateRepositoryException, ImmutableResourceException {
		// Retrieve the list of report templates from the master resource (file repo)
		Collection<ReportTemplate> masterReportTemplates = siloID == null ? this.m_masterReportTemplateRepo.getReportTemplates()
				: this.m_masterReportTemplateRepo.getReportTemplates(siloID);

		// Retrieve the list of report templates from the slave repo
		Collection<ReportTemplate> slaveReportTemplates = siloID == null ? slaveReportRepo.getReportTemplates() : slaveReportRepo.getReportTemplates(siloID);

		// Starts as a copy of the database templates. Every file template found in it is removed,
		// so what remains has no file counterpart. Matching relies on ReportTemplate equality.
		// Example: file {A, B} with database {B, C} creates A, updates B and removes C.
		HashSet<ReportTemplate> deleteTemplates = new HashSet<ReportTemplate>(slaveReportTemplates);

		for (ReportTemplate mstTem : masterReportTemplates) {
			try {
				// If a matching template exists in the slave repo, update it.
				if (deleteTemplates.remove(mstTem)) {
					if (siloID == null) {
						slaveReportRepo.updateCustomReportTemplate(mstTem);
					} else {
						slaveReportRepo.updateCustomReportTemplate(siloID, mstTem);
					}
				} else {
					// Insert new record
					if (siloID == null) {
						slaveReportRepo.createCustomReportTemplate(mstTem);
					} else {
						slaveReportRepo.createCustomReportTemplate(siloID, mstTem);
					}
				}
			} catch (Exception e) {
				// A failed create or update is logged and the loop continues. A template whose
				// update failed has already left the delete set, so it is kept.
				LoggerConstants.DEFAULT_LOGGER.error("Error occurs while synchronizing the report template " + mstTem.getDescriptor(), e);
			}
		}

		// Delete the records which cannot match the records in the master resource anymore.
		for (ReportTemplate dt : deleteTemplates) {
			// Removal errors are not caught here. They propagate, and the caller then rolls back
			// that transaction.
			if (siloID == null) {
				slaveReportRepo.removeCustomReportTemplate(dt.getID());
			} else {
				slaveReportRepo.removeCustomReportTemplate(siloID, dt.getID());
			}
		}

	}

}
