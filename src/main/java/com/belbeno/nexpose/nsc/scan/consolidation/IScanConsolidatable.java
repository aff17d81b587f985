/*
 * Contract for one engine's part of a scan that can be consolidated. It exposes the remote scan
 * ID, log file names, ARF result manager and retriever, and a consolidate step.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nexpose.scan.multiengine.IScan;

public interface IScanConsolidatable extends IScan {

    long getRemoteScanID();

    void consolidate();

    String getXLogFilename();

    String getControlLogFilename();

    String getEngineScanLogFilename();

    void fetchACESResult();

    ARFResultManager getARFResultManager();

    IScanLogRetriever getScanLogRetriever();

    boolean isForLocalScan();

    void markIncompleteAssetsNotToBeFlushed();

}
