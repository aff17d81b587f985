/*
 * Contract for pulling a scan's logs and results; fetchScanXlog's result decides whether
 * consolidate reads the xlog.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import java.io.IOException;

public interface IScanLogRetriever {

    boolean fetchScanXlog(IScanConsolidatable scan) throws IOException;

    void fetchScanLog(IScanConsolidatable scan) throws IOException;

    void fetchARFResult(IScanConsolidatable scan);

    void fetchACESResult(IScanConsolidatable scan);

}
