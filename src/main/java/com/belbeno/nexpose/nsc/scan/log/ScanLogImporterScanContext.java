/*
 * Gives a scan-log import the silo scan context that scan code expects. It carries only the silo,
 * the scan ID and the two configs passed in. Every other accessor returns a fixed value, such as
 * null, zero, an empty list or a constant string.
 */
package com.belbeno.nexpose.nsc.scan.log;

import com.belbeno.editions.LicensedOption;
import com.belbeno.jess.scan.ScanEventAdapter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ScanLogImporterScanContext implements ISiloScanContext {
    private final SiloID m_siloID;
    private final ScanID m_scanID;
    private final ScanConfig m_scanConfig;
    private final ScannableScanConfig m_scannableScanConfig;

    public ScanLogImporterScanContext(SiloID siloID, ScanID scanID, ScanConfig scanConfig, ScannableScanConfig scannableScanConfig) {
        m_siloID = siloID;
        // The ID is rewrapped as a SiloScanID bound to siloID. The cast throws ClassCastException
        // if scanID's value is not a Long.
        m_scanID = new SiloScanID(siloID, (Long) scanID.getID());
        m_scanConfig = scanConfig;
        m_scannableScanConfig = scannableScanConfig;
    }

    @Override
    public ScanID getScanID() {
        return m_scanID;
    }

    @Override
    public String getScanName() {
        return "Scan log import";
    }

    @Override
    public ScannableScanConfig getConfig() {
        return m_scannableScanConfig;
    }

    @Override
    public ScanConfig getScanConfig() {
        return m_scanConfig;
    }

    @Override
    public File getScanTempDir() {
        // Callers receive null here, so anything that needs a temp directory must handle its
        // absence.
        return null;
    }

    @Override
    public OEMConfig getOEMConfig() {
        return null;
    }

    @Override
    public byte getStatus() {
        // Status, start and finish times and vulnerability counts are all reported as zero
        // regardless of the imported data.
        return 0;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public long getFinishTime() {
        return 0;
    }

    @Override
    public String getFinishReason() {
        return "Scan completed after manual scan log import.";
    }

    @Override
    public int getVulnerabilityCount(int type) {
        return 0;
    }

    @Override
    public int getVulnerabilityCount(int type, boolean excludeDisabled, boolean excludeExploits,
                                     boolean excludeMalware) {
        return 0;
    }

    public ScanEventAdapter getScanEventAdapter() {
        return null;
    }

    @Override
    public List<LicensedOption> getLicensedOptions() {
        // An empty list means this context reports no licensed options.
        return Collections.emptyList();
    }

    @Override
    public SiloID getSiloID() {
        return m_siloID;
    }
}
