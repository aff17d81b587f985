package com.belbeno.nexpose.license;

import com.belbeno.nexpose.scan.RunnableScanConfig;

/**
 * A licence that decides whether a scan by a hosted scan engine may start.
 */
public interface IHostedScanLicense
{
    /**
     * @return true if the licence permits the hosted scan to start.
     */
    boolean permitHostedScanStart(RunnableScanConfig<?> scanConfig);
}
