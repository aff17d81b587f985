package com.belbeno.scan.ingestor;

import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;
import com.belbeno.logging.ILogHandler;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.scan.ingestor.normalizer.AssetIngestedSummary;
import com.belbeno.scan.ingestor.normalizer.ScanEventAssetNormalizer;
import com.belbeno.scan.log.ScanLogReader;
import com.belbeno.scan.log.handler.IScanEventHandler;
import com.belbeno.scan.log.handler.ScanEventHandlingException;
import com.belbeno.scan.log.xlog.source.TransactionLogFileInputSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Ingests a scan's transaction log as it grows: each {@link #ingest()} reads the records that were
 * committed since the last one, hands the scan's events to the scan event handler and builds the
 * assessments of the nodes, which go to the listener as each node completes. How far it read is
 * kept in its index directory, so a new ingestor of the same directory goes on from there.
 */
public class ScanLogIngestor extends MonitorableAssetAssessmentIngestor implements AutoCloseable
{
   private static final String POSITION_FILE = "position";

   private final TransactionLogFileInputSource m_source;
   private final ScanEventAssetNormalizer m_normalizer;
   private final ScanEventIngestorHandler m_handler;
   private final Path m_indexDirectory;
   private ILogHandler m_logHandler;

   /** The last record ingested. */
   private long m_position;

   /**
    * @param indexDirectory where the ingestor keeps how far it read; created if missing
    */
   public ScanLogIngestor(IDataOriginFactory dataOriginFactory, TransactionLogFileInputSource source, IScanEventHandler scanEventHandler,
      IResumableAssetAssessmentListener listener, Path indexDirectory) throws IOException
   {
      super(dataOriginFactory, listener);
      m_source = source;
      m_normalizer = new ScanEventAssetNormalizer(dataOriginFactory, listener);
      m_handler = new ScanEventIngestorHandler(m_normalizer, scanEventHandler);
      m_indexDirectory = indexDirectory;
      Files.createDirectories(indexDirectory);
      Path position = indexDirectory.resolve(POSITION_FILE);
      if (Files.isRegularFile(position))
         m_position = Long.parseLong(new String(Files.readAllBytes(position), StandardCharsets.US_ASCII).trim());
   }

   public void setLogHandler(ILogHandler logHandler)
   {
      m_logHandler = logHandler;
      m_normalizer.setLogHandler(logHandler);
   }

   @Override
   public synchronized void ingest() throws IngestorException
   {
      ScanLogReader reader = null;
      try
      {
         reader = new ScanLogReader(m_source, m_handler);
         reader.setLogHandler(m_logHandler);
         reader.seek(m_position + 1);
         reader.readAll();
      }
      catch (IOException e)
      {
         throw new IngestorException("Failed to ingest the scan log " + m_source + ".", e);
      }
      finally
      {
         if (reader != null)
         {
            m_position = reader.getCurrentRecord();
            reader.close();
            savePosition();
         }
      }
   }

   private void savePosition() throws IngestorException
   {
      try
      {
         Files.createDirectories(m_indexDirectory);
         Files.write(m_indexDirectory.resolve(POSITION_FILE), Long.toString(m_position).getBytes(StandardCharsets.US_ASCII));
      }
      catch (IOException e)
      {
         throw new IngestorException("Cannot keep the position in " + m_indexDirectory + ".", e);
      }
   }

   /**
    * Deletes the index directory.
    */
   public void cleanUp()
   {
      try
      {
         com.belbeno.io.files.Files.recursiveDelete(m_indexDirectory);
      }
      catch (IOException e)
      {
         if (m_logHandler != null)
            m_logHandler.warn(org.slf4j.LoggerFactory.getLogger(ScanLogIngestor.class), "Cannot delete {}.", m_indexDirectory, e);
      }
   }

   @Override
   public AssetAssessment getIngestingAssetAssesment(String address, String assessmentId)
   {
      return m_normalizer.getIngestingAssetAssessment(address);
   }

   @Override
   public Collection<AssetIngestedSummary> getIngestingAssets()
   {
      return m_normalizer.getIngestingAssets();
   }

   /**
    * Hands on the assessments of the nodes that did not complete.
    */
   @Override
   public void close() throws IngestorException
   {
      close(true);
   }

   /**
    * @param flushIncompleteAssets whether to hand on the assessments of the nodes that did not
    *        complete, or drop them
    */
   public synchronized void close(boolean flushIncompleteAssets) throws IngestorException
   {
      if (!flushIncompleteAssets)
      {
         m_normalizer.discard();
         return;
      }
      try
      {
         m_handler.close();
      }
      catch (ScanEventHandlingException e)
      {
         throw new IngestorException("Failed to ingest the incomplete assets of " + m_source + ".", e);
      }
   }
}
