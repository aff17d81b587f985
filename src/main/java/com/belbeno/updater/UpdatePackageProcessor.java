package com.belbeno.updater;

import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.logging.ILogHandler;
import com.belbeno.logging.LogContext;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the client of the vendor's update and licence service, which cannot be had here.
 * It keeps the update table of the installation (updates/updatetable under the parent directory)
 * and the settings of update runs, but there is no update service to fetch updates from: a run
 * finds no new updates, and licence activation through the service is always refused (activate a
 * licence file instead).
 */
public class UpdatePackageProcessor
{
   private static final Logger LOGGER = LoggerFactory.getLogger(UpdatePackageProcessor.class);

   private final File m_updateTableFile;
   private final ILogHandler m_logHandler;
   private final List<IUpdateStatisticsGenerator> m_statisticsGenerators = new ArrayList<>();
   private boolean m_processingDisabled;
   private boolean m_manualUpdateApproved;
   private long m_approvedTimestamp;

   /**
    * @param parentDir the directory the product is installed under.
    * @throws InstantiationException if the parent directory is not given.
    */
   public UpdatePackageProcessor(KeyStoreManager keyStore, KeyStoreManager publicKeyStore, long[] productIDs, String jreVersion, String serialNumber,
      String consoleSerialNumber, X509Certificate serverCertificate, Object reserved1, Object reserved2, File parentDir, File updatePackageDir, byte mode,
      ILogHandler logHandler) throws InstantiationException
   {
      if (parentDir == null)
         throw new InstantiationException("The updater needs the installation directory.");
      m_updateTableFile = new File(new File(parentDir, "updates"), "updatetable");
      m_logHandler = logHandler;
   }

   public File getUpdateTableFile()
   {
      return m_updateTableFile;
   }

   public UpdateTable getUpdateTable() throws IOException, UpdateException
   {
      return UpdateTable.getUpdateTable(m_updateTableFile);
   }

   public boolean isProcessingDisabled()
   {
      return m_processingDisabled;
   }

   public void disableUpdateProcessing()
   {
      m_processingDisabled = true;
   }

   public void addStatisticsGenerator(IUpdateStatisticsGenerator generator)
   {
      m_statisticsGenerators.add(generator);
   }

   /**
    * Sets the publication time up to which updates are approved.
    */
   public void setApprovedTimestamp(long timestamp)
   {
      m_approvedTimestamp = timestamp;
   }

   public void setManualUpdateApproved(boolean approved)
   {
      m_manualUpdateApproved = approved;
   }

   public UpdateResult getUpdates(UpdateConfig config) throws UpdateException, IOException
   {
      return getUpdates(config, m_manualUpdateApproved, false, config.isContentAutoUpdateEnabled());
   }

   /**
    * Runs updates: with processing or updates disabled the run is skipped; otherwise the update
    * service is asked for updates, and there is none to ask here, so none are found.
    */
   public UpdateResult getUpdates(UpdateConfig config, boolean manualApproved, boolean force, boolean contentOnly) throws UpdateException, IOException
   {
      UpdateResult result = new UpdateResult();
      if (m_processingDisabled || config.isDisabled())
      {
         result.setStatus(UpdateResult.UpdateStatus.SKIPPED);
         return result;
      }
      getUpdateTable();
      m_logHandler.info(LOGGER, "No update service is available; no new updates (approved up to {}).", m_approvedTimestamp);
      result.setStatus(UpdateResult.UpdateStatus.NONE);
      return result;
   }

   /**
    * @return whether the update service has updates that are not in the table; none here.
    */
   public boolean checkForNewUpdates(UpdateConfig config) throws UpdateException, IOException
   {
      getUpdateTable();
      return false;
   }

   /**
    * Marks the updates as applied in the update table.
    */
   public void acknowledgeUpdateIDs(UpdateConfig config, long[] updateIDs) throws UpdateException, IOException
   {
      UpdateTable table = getUpdateTable();
      for (long updateID : updateIDs)
      {
         UpdateTableEntry entry = table.getUpdateEntry(updateID);
         if (entry != null)
            entry.setApplied();
      }
      table.save(m_updateTableFile);
   }

   /**
    * Always refused: the licence service cannot be reached from here.
    *
    * @throws UpdateException always.
    */
   public File activateLicense(UpdateConfig config, String productKey, File tempDir) throws UpdateException
   {
      throw new UpdateException("Product key activation needs the licence service, which refused the request; activate a licence file instead.");
   }

   public void logUpdateResultSummary(UpdateResult result, LogContext updateType)
   {
      m_logHandler.info(LOGGER, "Update run ({}) finished with status {}: {} new, {} applied, {} errors.", updateType, result.getStatus(), result.getTotalNew(),
         result.getContentApplied() + result.getProductApplied(), result.getErrors().size());
   }
}
