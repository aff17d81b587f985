/*
 * Retriever that reads what is already on disk. It decides whether the xlog needs reading by
 * watching the xlog and control log grow between calls. It also drains queued ARF results into the
 * scan's ARF result manager. The last seen sizes are kept on the retriever instance, not on the
 * consolidatable passed in.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.policy.arf.ARFResult;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.scan.pool.ScanPoolLoggingUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class LocalScanLogRetriever implements IScanLogRetriever {

    /**
     * Largest xlog length seen so far. It starts at 0, and File.length gives 0 for a missing file,
     * so a missing or empty file never counts as modified.
     */
    private long m_xlogLastSize = 0;

    private long m_xctlLastSize = 0;

    @Override
    public boolean fetchScanXlog(IScanConsolidatable consolidatable) throws IOException {
        boolean isFileModified = false;
        File dir = consolidatable.getScanDirectory();
        File xlog = new File(dir, consolidatable.getXLogFilename());
        File xctl = new File(dir, consolidatable.getControlLogFilename());

        long xlogSize = xlog.length();
        // Only growth counts. For example, if the last size was 4096 and the file is now 8192, it
        // counts as modified and 8192 is stored. A shrink to 1024 is ignored and 4096 is kept.
        if (xlogSize > m_xlogLastSize) {
            LoggerConstants.DEFAULT_LOGGER.debug("{} last file length is {}", xlog.getName(), xlogSize);
            m_xlogLastSize = xlog.length();
            isFileModified = true;
        }

        long xctlSize = xctl.length();
        if (xctl.length() > m_xctlLastSize) {
            LoggerConstants.DEFAULT_LOGGER.debug("{} last file length is {}", xctl.getName(), xctlSize);
            m_xctlLastSize = xctl.length();
            isFileModified = true;
        }

        if (!isFileModified) {
            LoggerConstants.DEFAULT_LOGGER.debug("Neither {} nor {} has been modified", xlog, xctl);
        }

        // True if either file grew, so growth in the control log alone is enough to make
        // consolidate read the xlog.
        return isFileModified;
    }

    @Override
    public void fetchScanLog(IScanConsolidatable consolidatable) throws IOException {
    }

    @Override
    public void fetchARFResult(IScanConsolidatable consolidatable) {
        final ARFResultManager arfResultManager = consolidatable.getARFResultManager();
        final ScanID scanID = consolidatable.getScanID();
        final SiloID siloID = consolidatable.getSiloID();

        try {
            new AdminSiloTask<Void>("ARF-results-importing", siloID, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Drains the queue until getResult returns null, registering each file under
                    // its node ID and the scan's ID; the task runs synchronously.
                    while (true) {
                        ARFResult result = arfResultManager.getResult();
                        if (null == result) {
                            break;
                        }
                        File dataFile = result.getFile();

                        arfResultManager.addARFResultsFile(result.getNodeID(), scanID, dataFile);
                    }

                    return null;
                }
            }).runSynchronously();
        } catch (Throwable e) {
            // Failures are logged and swallowed here, so consolidate's own ARF error branch never
            // sees an exception from this retriever.
            LoggerConstants.DEFAULT_LOGGER.error("{} Problem consolidating ARF results: {}", ScanPoolLoggingUtils.getSiloScanPrefix(siloID, scanID), e.getMessage(), e);
        }
    }

    @Override
    public void fetchACESResult(IScanConsolidatable consolidatable) {
    }
}
