/*
 * Ingests an executive scan's log and owns a set of per-sub-scan ingestors that it creates.
 * createSubIngestor builds each sub ingestor with a wrapped event handler and the shared listener,
 * and records it so that cleanUp, close and the asset queries reach all of them. The executive
 * ingestor itself gets a data origin factory that throws when used, so data origins come only from
 * the factories passed in for sub ingestors. A sub ingestor can be marked so that closing it skips
 * flushing incomplete assets.
 */
package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;
import com.belbeno.scan.ingestor.ScanLogIngestor;
import com.belbeno.scan.ingestor.normalizer.AssetIngestedSummary;
import com.belbeno.scan.log.handler.IScanEventHandler;
import com.belbeno.scan.log.xlog.source.TransactionLogFileInputSource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * The ExecutiveScanLogIngestor is a scan log ingestor that also manages the sub ingestors it creates for the
 * sub scans of an executive scan.
 */
public class ExecutiveScanLogIngestor extends com.belbeno.scan.ingestor.ScanLogIngestor implements IExecutiveScanLogIngestor {
	
	/**
	 * A HashSet, so iteration order is unspecified and adding the same instance twice keeps a
	 * single entry.
	 */
	private final Collection<MarkableScanLogIngestor> m_scanLogIngestors = new HashSet<>();
	private final IScanEventHandler m_scanEventHandler;
	private final IResumableAssetAssessmentListener m_listener;
	
	/**
	 * Initializations of task elements for reading of data from log files, which is used between ingestors and loggers.
	 */
	public ExecutiveScanLogIngestor(final TransactionLogFileInputSource logFileInputSource,
			final IScanEventHandler scanEventHandler, 
			final IResumableAssetAssessmentListener listener,
			final Path suppressedEvidenceRepository) throws IOException
	{
		// The no-op factory is given to the parent, so any call on it to create a data origin
		// throws UnsupportedOperationException.
		super(new ExecutiveScanDataOriginFactory(), logFileInputSource, scanEventHandler, listener, suppressedEvidenceRepository);
		m_scanEventHandler = scanEventHandler;
		m_listener = listener;
	}
	
	static class MarkableScanLogIngestor extends com.belbeno.scan.ingestor.ScanLogIngestor
	{
		/**
		 * Defaults to flushing, and the only change is the one-way switch to false made by
		 * markDoNotFlushIncompletAssets.
		 */
		private boolean m_flushIncompleteAssets = true;
		
		public MarkableScanLogIngestor(IDataOriginFactory dataOriginFactory, TransactionLogFileInputSource logFileInputSource,
                                       IScanEventHandler scanEventHandler, IResumableAssetAssessmentListener listener,
                                       Path suppressedEvidenceRepository) throws IOException {
			super(dataOriginFactory, logFileInputSource, scanEventHandler, listener, suppressedEvidenceRepository);
		}
		
		@Override
		public void close() throws IngestorException {
			// The plain close() is routed to close(boolean), so the mark set earlier decides
			// whether incomplete assets are flushed.
			close(m_flushIncompleteAssets);
		}

		public void markDoNotFlushIncompletAssets() {
			m_flushIncompleteAssets = false;
		}
	}

	/**
	 * Creates a new sub ingestor that reads scan logs off a transaction log, and registers it with this ingestor.
	 */
	@Override
	public ScanLogIngestor createSubIngestor(final IDataOriginFactory dataOriginFactory,
			final TransactionLogFileInputSource logFileInputSource,
			final Path suppressedEvidenceRepository) throws IOException
	{
		// Every sub ingestor gets its own wrapper around the one shared event handler, and all of
		// them share m_listener.
		SubScanEventHandlerWrapper subScanEventHandlerWrapper = new SubScanEventHandlerWrapper(m_scanEventHandler);
		
		MarkableScanLogIngestor ingestor = new MarkableScanLogIngestor(dataOriginFactory,
				logFileInputSource, subScanEventHandlerWrapper,
				m_listener,
				suppressedEvidenceRepository);
		
		// Registration makes the new ingestor reachable by cleanUp, close, getIngestingAssets and
		// getIngestingAssetAssesment.
		addSubIngestor(ingestor);
		
		return ingestor;
	}
	
	@Override
	public void markIncompleteAssetsNotToBeFlushed(ScanLogIngestor ingestor) {
		// Only ingestors made by createSubIngestor can be marked. Any other ingestor raises
		// ClassCastException, which is logged and otherwise ignored.
		try {
			((MarkableScanLogIngestor)ingestor).markDoNotFlushIncompletAssets();
		}
		catch (ClassCastException ex) {
			LoggerConstants.DEFAULT_LOGGER.error("Unknown ingestor, not marking for incomplete assets not to be flushed: {}.", ingestor);
		}
	}
	
	/**
	 * Activates the Executive Scan Ingestor by explicitly calling the ingest() command.
	 */
	@Override
	public void ingest() throws IngestorException {
		super.ingest();
	}
	
	/**
	 * This sends a request to each registered ScanLogIngestor to clean up AND the ExecutiveScanLogIngestor.
	 */
	@Override
	public void cleanUp() {
		// The parent is cleaned up first and then each registered sub ingestor.
		super.cleanUp();
		for (ScanLogIngestor ingestor : m_scanLogIngestors) {
			ingestor.cleanUp();
		}
	}
	
	/**
	 * Returns the assets being ingested by all registered sub ingestors.
	 */
	@Override
	public Collection<AssetIngestedSummary> getIngestingAssets() {

		Collection<AssetIngestedSummary> ingestingAssets = new LinkedList<>();
		// Only sub ingestors are queried, not the parent's own state. With no registered sub
		// ingestors the list is empty.
		for (MonitorableAssetAssessmentIngestor ingestor : m_scanLogIngestors) {
			ingestingAssets.addAll(ingestor.getIngestingAssets());
		}
		
		return ingestingAssets;
	}

	/**
	 * Returns the first AssetAssessment found by a registered sub ingestor for the given arguments, or null.
	 */
	@Override
	public AssetAssessment getIngestingAssetAssesment(String addr, String assessmentId) {
		AssetAssessment aa = null;
		// Stops at the first non-null result. If several sub ingestors match, which one is
		// returned depends on the set's iteration order.
		for (MonitorableAssetAssessmentIngestor ingestor : m_scanLogIngestors) {
			aa = ingestor.getIngestingAssetAssesment(addr, assessmentId);
			if (aa != null)
				break;
		}
		return aa;
	}
	
	/**
	 * Routine for closing out elements when leaving the ExecutiveScanLogIngestor as well as the listener associated with the class.
	 */
	@Override
	public void close() {
		try {
			// Each close step catches and logs its own failure, so a failing parent or sub
			// ingestor does not stop the later ones from closing.
			super.close();
		}
		catch (IngestorException ex) {
			LoggerConstants.DEFAULT_LOGGER.error("Failed to close the scan log ingestor.", ex);
		}
		
		// The sub ingestors close after the parent, each using its own flush mark.
		for (ScanLogIngestor ingestor : m_scanLogIngestors) {
			try {
				ingestor.close();
			}
			catch (IngestorException ex) {
				LoggerConstants.DEFAULT_LOGGER.error("Failed to close the scan log ingestor.", ex);
			}
		}
		
		try {
			// The listener is shared by all sub ingestors, so it is closed once, here, after every
			// ingestor has closed.
			m_listener.close();
		}
		catch (Exception ex) {
			LoggerConstants.DEFAULT_LOGGER.error("Failed to close the listener.", ex);
		}
	}
	
	/**
	 * Registers a new sub ingestor with this ingestor.
	 */
	void addSubIngestor(MarkableScanLogIngestor subIngestor) {
		m_scanLogIngestors.add(subIngestor);
	}
	
	/**
	 * A no-op data origin factory that does not support creating data origins.
	 */
	private static class ExecutiveScanDataOriginFactory implements IDataOriginFactory {

		@Override
		public DataOrigin newInstance(Date scanStartDate) {
			// Any call to this factory always throws.
			throw new UnsupportedOperationException("No-op data origin factory does not support this call.");
		}
	}
	
	
}
