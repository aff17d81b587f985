/*
 * Hands each registered callback to the shared scan executor service, which every instance uses,
 * together with this monitor's fixed delay in milliseconds. One registerScan call makes one
 * schedule call, so a caller that wants repeated checks must register again.
 */
package com.belbeno.nexpose.nsc.scan.lifecyclemonitor;

import com.belbeno.nexpose.nsc.scan.ScanExecutorService;
import com.belbeno.nexpose.scan.lifecycle.IScanLifeCycleMonitor;

import java.util.concurrent.TimeUnit;

/**
 * An IScanLifeCycleMonitor implementation that runs a scan completion callback after a defined delay time.
 *
 */
public class ScanLifeCycleMonitor implements IScanLifeCycleMonitor {

    private static final ScanExecutorService SCAN_EXECUTOR_SERVICE = ScanExecutorService.getInstance();

    private final long m_delayTime;

    public ScanLifeCycleMonitor(long delayTime) {
        m_delayTime = delayTime;
    }

    @Override
    public void registerScan(Runnable callback) {
        SCAN_EXECUTOR_SERVICE.schedule(callback, m_delayTime, TimeUnit.MILLISECONDS);
    }

}
