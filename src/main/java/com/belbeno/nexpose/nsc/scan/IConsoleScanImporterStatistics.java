/*
 * A single-method view that supplies a ScanStatistics instance.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.scan.ScanStatistics;

public interface IConsoleScanImporterStatistics
{
    ScanStatistics getScanStatistics();
}
