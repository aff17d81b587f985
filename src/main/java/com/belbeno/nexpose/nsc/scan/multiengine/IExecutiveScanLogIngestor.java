package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.scan.ingestor.ScanLogIngestor;
import com.belbeno.scan.log.xlog.source.TransactionLogFileInputSource;

import java.io.IOException;
import java.nio.file.Path;

/***
 * Creates {@link ScanLogIngestor}s for scans that are part of a multi-engine scan.
 *
 */
public interface IExecutiveScanLogIngestor
{
    /**
     * Each call builds a separate ingestor for one subscan's transaction log input, writing under
     * destinationPath.
     */
    ScanLogIngestor createSubIngestor(IDataOriginFactory originFactory, TransactionLogFileInputSource inputSource, Path destinationPath) throws IOException;
    void markIncompleteAssetsNotToBeFlushed(ScanLogIngestor ingestor);
}
