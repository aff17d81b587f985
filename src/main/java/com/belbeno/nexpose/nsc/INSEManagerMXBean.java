/*
 * Management interface for querying scan engines. It exposes engine names and IDs, and per
 * endpoint the shared-connection lock state, incremental and transient connection counts, pending
 * scans, whether a scan is integrating, and finding and result counts for an asset being ingested
 * in a scan.
 */
package com.belbeno.nexpose.nsc;

import java.util.List;

public interface INSEManagerMXBean
{
    public List<String> getScanEngineNames();

    public List<String> getScanEngineIDs();

    public boolean isSharedConnectionLocked(String endPoint);

    public int getNumberOfIncrementalWorkers(String endPoint);

    public boolean isScanIntegrating(String endpoint, long scanID);

    public int getNumberPendingScans(String endpoint);

    public int getNumberIncrementalConnections(String endpoint);

    public int getNumberIncrementalActiveConnections(String endpoint);

    public int getNumberIncrementalIdleConnections(String endpoint);

    public int getNumberTransientConnections(String endpoint);

    public int getNumberTransientActiveConnections(String endpoint);

    public int getNumberTransientIdleConnections(String endpoint);

    /**
     * Unlike the int getters, this returns a boxed Integer, so the type lets it report null when
     * no count is available.
     */
    public Integer getNumberFindingsOfIngestingAsset(String endpoint, long scanID, String address, String name);

    public Integer getNumberResultsOfIngestingAsset(String endpoint, long scanID, String address, String name);
}
