/*
 * Copies scan templates from a master repository into datastore-backed repositories, first for the
 * global scope and then for each silo, each scope in its own transaction that commits on success
 * and rolls back otherwise. For one scope, each master template is matched to a slave template by
 * equals. A matched pair is compared by an MD5 digest of its exported text, and the slave is
 * updated when the digests differ. Unmatched master templates are created. Leftover slave
 * templates are removed only when a site lookup finds no sites; a failed lookup keeps the
 * template.
 */
package com.belbeno.nexpose.scan.service;

import com.belbeno.assessment.policy.repositories.ExistingResourceException;
import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.assessment.policy.repositories.MissingResourceException;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloRepositoryException;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.scan.ScanTemplateExporter;
import com.belbeno.nexpose.scan.repo.IScanTemplateRepository;
import com.belbeno.nexpose.scan.repo.ScanTemplateRepositoryException;
import com.belbeno.nexpose.tenant.service.ISiloExecutor;
import com.belbeno.nexpose.tenant.service.ISiloExecutorService;
import com.belbeno.nexpose.tenant.service.SiloExecutor;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Component used to synchronize scan templates from the master {@link IScanTemplateRepository} instance
 * to the slave repositories for global scope and all silos.
 */
class ScanTemplateSynchronizer {

    /**
     * Source of truth: its templates are copied and never modified here.
     */
    private IScanTemplateRepository m_masterScanTemplateRepo;
    /**
     * Taken once from the DataStoreManager in the constructor and used only for the global scope;
     * each silo instead uses the repository of its own silo DataStoreManager.
     */
    private IScanTemplateRepository m_slaveScanTemplateRepo;
    /**
     * Reused by generateDigest to serialize templates to text for comparison.
     */
    private ScanTemplateExporter m_scanTemplateExporter;
    /**
     * Supplies the transaction for the global-scope synchronization.
     */
    private DataStoreManager m_dsm;

    /**
     * Constructor.
     *
     * @param scanTemplateRepo an instance of a {@link IScanTemplateRepository} that is responsible for managing scan templates. This becomes the master repository.
     * @param dsm an instance of a {@link DataStoreManager}. It supplies the slave repository and its transactions.
     * @throws DataStoreException thrown if any datastore issues arise.
     */
    ScanTemplateSynchronizer(final IScanTemplateRepository scanTemplateRepo, final DataStoreManager dsm)
        throws DataStoreException {

        if (scanTemplateRepo == null) {
            throw new IllegalArgumentException("master scan template repository cannot be null");
        }
        if (dsm == null) {
            throw new IllegalArgumentException("DSM cannot be null");
        }
        this.m_dsm = dsm;

        this.m_masterScanTemplateRepo = scanTemplateRepo;
        this.m_slaveScanTemplateRepo = this.m_dsm.getScanTemplateRepository();
        this.m_scanTemplateExporter = new ScanTemplateExporter();
    }

    void syncRepositories() throws ScanTemplateServiceException {
        LoggerConstants.DEFAULT_LOGGER.info("Synchronizing scan templates...");

        // Global runs first; if it throws, the exception propagates and no silo is synchronized.
        this.synchronizeGlobalScanTemplates();
        this.synchronizeSiloScanTemplates();
    }

    private void synchronizeGlobalScanTemplates() throws ScanTemplateServiceException {
        // Set only after synchronizeScanTemplates returns normally, so any exception from it,
        // checked or not, leads the finally block to roll back instead of commit.
        boolean committed = false;
        try {
            this.m_dsm.xact_start();
            try {
                // A null silo ID selects the global-scope overloads of every repository call
                // below.
                this.synchronizeScanTemplates(null, this.m_slaveScanTemplateRepo);
                committed = true;
            } finally {
                if (committed) {
                    this.m_dsm.xact_commit();
                } else {
                    this.m_dsm.xact_rollback();
                }
            }
        } catch (NoSuchAlgorithmException
                | SQLException
                | ExistingResourceException
                | MissingResourceException
                | IOException
                | ImmutableResourceException
                | ScanTemplateRepositoryException
                e) {
            // Only the listed checked exceptions are wrapped; unchecked exceptions propagate
            // unwrapped after the rollback.
            throw new ScanTemplateServiceException("Failed to synchronize global scan templates", e);
        }

    }

    private void synchronizeSiloScanTemplates() throws ScanTemplateServiceException {
        DataStoreManager dsm = null;

        try {
            // This DataStoreManager is only used to build the SiloExecutor and is closed in the
            // finally block; an SQLException on close is ignored.
            dsm = DataStoreManager.getInstance();
            // The callback receives a silo-specific DataStoreManager that shadows the outer dsm,
            // so each silo gets its own repository and transaction.
            SiloExecutor.getInstance(dsm).execute(new ISiloExecutor<Void>() {
                @Override
                public Void execute(SiloID siloID, DataStoreManager dsm)
                    throws IOException, SQLException, DataStoreException, MissingResourceException, ScanTemplateRepositoryException {
                    boolean committed = false;
                    // Uses the silo's repository, not m_slaveScanTemplateRepo.
                    IScanTemplateRepository iScanTemplateRepository = dsm.getScanTemplateRepository();
                    dsm.xact_start();
                    try {
                        synchronizeScanTemplates(siloID, iScanTemplateRepository);
                        committed = true;
                    } catch (ExistingResourceException
                            | NoSuchAlgorithmException
                            | ImmutableResourceException e) {
                        // These three exceptions are not in this execute method's throws clause,
                        // so they are wrapped as IOException; the finally block still rolls back
                        // because committed is false.
                        throw new IOException("Failed to synchronize silo scan templates", e);
                    } finally {
                        if (committed) {
                            dsm.xact_commit();
                        } else {
                            dsm.xact_rollback();
                        }
                    }
                    return null;
                }
            });
        } catch (InvocationTargetException e) {
            ScanTemplateServiceException exception = new ScanTemplateServiceException("Failed to synchronize silo scan templates");

            // initCause attaches the InvocationTargetException because this constructor call takes
            // only a message.
            exception.initCause(e);
            throw exception;
        } catch (SiloRepositoryException
                | SQLException
                | IOException
                | DataStoreException e) {
            throw new ScanTemplateServiceException("Failed to synchronize silo scan templates", e);
        } finally {
            if (dsm != null) {
                try {
                    dsm.close();
                } catch (SQLException e) { /* ignored */
                }
            }
        }
    }

    /**
     * Matches master against slave templates with a nested loop. Example: master {A, B}, slave
     * {A', C}, where A equals A' but exports differently. A' is updated from A and marked
     * processed, B is created, and C goes through the site check for removal.
     */
    private void synchronizeScanTemplates(final SiloID siloID, final IScanTemplateRepository repo) throws NoSuchAlgorithmException,
            IOException,
            ExistingResourceException,
            MissingResourceException,
            ScanTemplateRepositoryException,
            ImmutableResourceException {
        // A null silo ID reads the global templates from both repositories.
        Collection<BaseScanTemplate> masterTemplates = (siloID == null) ? this.m_masterScanTemplateRepo.getScanTemplates()
                : this.m_masterScanTemplateRepo.getScanTemplates(siloID);
        Collection<BaseScanTemplate> dsiniTemplates = (siloID == null) ? repo.getScanTemplates() : repo.getScanTemplates(siloID);
        // Holds slave instances that matched a master template; the later contains check relies on
        // BaseScanTemplate's equals and hashCode.
        Collection<BaseScanTemplate> processedTemplates = new HashSet<>();

        for (BaseScanTemplate fromSQL : masterTemplates) {
            // check if the scan template exists in the slave repo. if not, create; if it differs, update
            boolean existsInDsini = false;

            for (BaseScanTemplate fromDsini: dsiniTemplates) {
                if (fromDsini.equals(fromSQL)) {
                    existsInDsini = true;
                    // Equality only identifies the template; the MD5 of the exported content
                    // detects changes, so an update is skipped when both exports are identical.
                    // Each comparison exports both templates again.
                    if (!this.generateDigest(fromSQL).equals(this.generateDigest(fromDsini))) {
                        if (siloID == null) {
                            repo.updateCustomScanTemplate(fromSQL);
                        } else {
                            repo.updateCustomScanTemplate(siloID, fromSQL);
                        }
                    }
                    // Marked as matched whether or not it was updated; the break stops at the
                    // first equal slave template.
                    processedTemplates.add(fromDsini);
                    break;
                }
            }

            if (!existsInDsini) {
                if (siloID == null) {
                    repo.createCustomScanTemplate(fromSQL);
                } else {
                    repo.createCustomScanTemplate(siloID, fromSQL);
                }
            }
        }

        // The slave templates that are left could not be matched to a master template and are removed,
        // unless they are still associated with sites.
        for (BaseScanTemplate scanTemplate : dsiniTemplates) {
            // An error during the site lookup yields null, so the template is then kept.
            if (!processedTemplates.contains(scanTemplate)) {
                // For the global scope (null silo ID) the lookup runs across all silos.
                Collection<String> sites = this.getAssociateSiteForScanTemplates(siloID, scanTemplate);
                if (sites == null) {
                    LoggerConstants.DEFAULT_LOGGER.warn("Failed to determine the sites for the scan template: {}. It is not removed.",
                            scanTemplate.getID());
                } else if (sites.isEmpty()) {
                    if (siloID == null) {
                        // Removed only when the lookup succeeded and returned no sites.
                        repo.removeCustomScanTemplate(scanTemplate);
                    } else {
                        repo.removeCustomScanTemplate(siloID, scanTemplate);
                    }
                } else {
                    // The template is kept while any site still references it.
                    LoggerConstants.DEFAULT_LOGGER.warn("Failed to remove the scan template: {}. It is associated with the sites: {}",
                            scanTemplate.getID(), StringUtils.join(sites.toArray(), ","));
                }
            }
        }
    }

    /**
     * Exports the template to a string and returns the hex form of an MD5 digest computed over
     * that text. The result is only compared for equality against another digest.
     */
    private String generateDigest(final BaseScanTemplate template) throws IOException, NoSuchAlgorithmException {
        StringWriter writer = new StringWriter();

        this.m_scanTemplateExporter.export(template, writer);
        String templateData = writer.toString();
        return StringUtils.toHexString(IOTools.digestReader(new StringReader(templateData), "MD5"));
    }

        /** Returns the sites associated with the given scan template
     *
     * @param siloID - Silo to check, or null to check all silos
     * @param scanTemplate - Scan template that needs to be checked with sites
     * @return - list of associated sites with scan template, or null if the lookup failed
     */
    private Collection<String> getAssociateSiteForScanTemplates(final SiloID siloID, final BaseScanTemplate scanTemplate) {

        // Every error path, including a failed query in a single silo, yields null instead of
        // throwing.
        try {
            // grab the silo executor.
            ISiloExecutorService siloExecutorService = SiloExecutor.getInstance(DataStoreManager.getInstance());

            // Query building.
            ISiloExecutor<Collection<String>> siloExecutor = new ISiloExecutor<Collection<String>>() {
                // Runs the site query against one silo using that silo's DataStoreManager and
                // connection.
                @Override
                public Collection<String> execute(SiloID id, DataStoreManager dsm) throws ScanTemplateRepositoryException, DataStoreException {
                        try {
                        // Looks up a prepared statement by name from the DataStoreManager and
                        // binds the template ID as its stmplID parameter.
                        LegacyPreparedStatementFactory q_sitesForScanTemplateID = dsm.getStatementFactory("q_sitesForScanTemplateID");

                        q_sitesForScanTemplateID.setParam("stmplID", scanTemplate.getID());

                        List<String> results = new ArrayList<String>();

                        // try-with-resources closes the result set on both return paths.
                        try (ResultSet resultSet = q_sitesForScanTemplateID.executeQuery(dsm.getConnection())) {

                            while (resultSet.next()) {
                                // Takes the first column of each row as a site entry.
                                results.add(resultSet.getString(1));
                            }
                            String[] resultsArray = new String[results.size()];

                            results.toArray(resultsArray);
                            // Arrays.asList over the copied array gives a fixed-size list, so
                            // callers cannot add to or remove from it.
                            return Arrays.asList(resultsArray);
                        }
                        } catch (SQLException e) {
                            LoggerConstants.DEFAULT_LOGGER.warn("Error in getting sites for scan template ID in the silo: " + siloID, e);
                            // Null, rather than an empty list, tells the caller the lookup failed,
                            // so the template is kept instead of being removed.
                            return null;
                        }
                    }
                };

            // If null, we need to get all the sites from the silo executor
            if (siloID == null) {
                // Merges the site lists that the executor returns for all silos into one list.
                List<String> result = new ArrayList<>();
                Collection<Collection<String>> siloExecutorList = siloExecutorService.execute(siloExecutor);

                for (Collection<String> each : siloExecutorList) {
                    if (each == null) {
                        // A single silo whose query failed makes the whole lookup null, so the
                        // template is kept even if the other silos report no sites.
                        return null;
                    }
                    result.addAll(each);
                }
                return result;
            } else {
                // run the query on the executor.
                Collection<String> result = siloExecutorService.execute(siloID, siloExecutor);

                // Returned unchanged; it is null when this silo's query failed.
                return result;
            }
        } catch (InvocationTargetException
                | DataStoreException
                | SQLException
                | IOException
                | SiloRepositoryException e) {
            // Any error while obtaining the executor or running it yields null, which keeps the
            // template.
            LoggerConstants.DEFAULT_LOGGER.warn("Error in getting sites for scan template ID", e);
            return null;
        }
    }
}
