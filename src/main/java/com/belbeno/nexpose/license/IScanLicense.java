package com.belbeno.nexpose.license;

import com.belbeno.nexpose.scan.RunnableScanConfig;

/**
 * A licence that decides whether a scan may start.
 */
public interface IScanLicense
{
    /**
     * @return true if the licence permits the scan to start.
     */
    boolean permitScanStart(RunnableScanConfig<?> scanConfig);
}
