package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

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

/**
 * Scan context used when importing agent assets, so that code expecting a scan context can work with agent assets only.
 */
public class AgentAssetImporterScanContext implements ISiloScanContext {
    private final ScanID m_scanID;
    private final ScanConfig m_scanConfig;
    private final ScannableScanConfig m_scannableScanConfig;
    private final SiloID m_siloID;

    public AgentAssetImporterScanContext(SiloID siloId, ScanID scanId, ScanConfig scanConfig, ScannableScanConfig scannableScanConfig) {
        m_siloID = siloId;
        // The ID returned by getScanID is a new silo-scoped ID built from the silo and the raw
        // numeric ID, not the scanId object passed in.
        m_scanID = new SiloScanID(siloId, scanId.getID());
        m_scanConfig = scanConfig;
        m_scannableScanConfig = scannableScanConfig;
    }

    @Override
    public ScanID getScanID() {
        return m_scanID;
    }

    @Override
    public String getScanName() {
        return "Agent asset import";
    }

    /**
     * Returns the same value every time; it does not reflect anything about this import.
     */
    @Override
    public File getScanTempDir() {
        // No temp directory is used for an agent asset import.
        return null;
    }

    @Override
    public OEMConfig getOEMConfig() {
        // Always null; callers must handle a missing OEM configuration.
        return null;
    }

    @Override
    public ScanConfig getScanConfig() {
        return m_scanConfig;
    }

    @Override
    public ScannableScanConfig getConfig() {
        return m_scannableScanConfig;
    }

    @Override
    public SiloID getSiloID() {
        return m_siloID;
    }

    @Override
    public byte getStatus() {
        // no meaningful value to return.
        return 0;
    }

    @Override
    public long getStartTime() {
        // no meaningful value to return.
        return 0;
    }

    @Override
    public long getFinishTime() {
        // no meaningful value to return.
        return 0;
    }

    @Override
    public String getFinishReason() {
        // Fixed text, returned whether or not an import actually completed.
        return "Scan completed after auto import of agent asset from EA.";
    }

    @Override
    public int getVulnerabilityCount(int i) {
        // no meaningful value to return.
        return 0;
    }

    @Override
    public int getVulnerabilityCount(int i, boolean b, boolean b1, boolean b2) {
        // no meaningful value to return.
        return 0;
    }

    public ScanEventAdapter getScanEventAdapter() {
        // Always null, so no scan events are delivered through this context.
        return null;
    }

    @Override
    public List<LicensedOption> getLicensedOptions() {
        // always return empty list;
        return Collections.emptyList();
    }
}
