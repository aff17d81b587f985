/*
 * Extends the silo scan context with access to the scan's statistics and a monitorable
 * asset-assessment ingestor.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;

public interface IConsoleScanImportContext extends ISiloScanContext
{
    ScanStatistics getScanStatistics();

    MonitorableAssetAssessmentIngestor getMonitorableAssetIngestor();
}
