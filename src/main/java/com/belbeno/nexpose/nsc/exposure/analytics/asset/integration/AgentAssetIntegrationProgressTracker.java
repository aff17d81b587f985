package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

/**
 * This is a progress tracking class basically records on which stage the agent asset integration is
 * A simple implementation is using a single property file
 */
public class AgentAssetIntegrationProgressTracker {
    private File m_progressTrackingFile;
    private Properties m_trackingProperties;
    private static final String PROGRESS_TRACKING_FILE = "progress_tracking.properties";

    /**
     * A missing tracking file means a fresh start: the properties stay empty and isStarted() is
     * false. A load failure is logged and rethrown.
     */
    public AgentAssetIntegrationProgressTracker(File downloadDir) throws IOException {
        if (!downloadDir.isDirectory()) {
            throw new IllegalArgumentException("downloadDir has to be a directory");
        }
        m_progressTrackingFile = new File(downloadDir, PROGRESS_TRACKING_FILE);
        m_trackingProperties = new Properties();
        if (m_progressTrackingFile.exists()) {
            try (InputStream in = new FileInputStream(m_progressTrackingFile)) {
                m_trackingProperties.load(in);
            } catch (IOException e) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load the ea asset integration progress tracking file {}", m_progressTrackingFile.getAbsolutePath());
                throw e;
            }
        }
    }
    /**
     * To check whether the import has been started
     * @return true for the import has been started
     */
    public boolean isStarted() {
        // Both setters write a stage, so any stored key counts as started.
        return !m_trackingProperties.isEmpty();
    }

    /**
     * @return true for the download stage
     */
    public boolean isDownloading() {
        return "download".equals(m_trackingProperties.get("stage"));
    }

    /**
     * Set the current import is downloading.
     * @throws IOException
     */
    public void setDownloading(AgentAssetDownloadRequest agentAssetDownloadRequest) throws IOException {
        // Clearing drops keys from the previous stage, so no stale offset or times remain.
        m_trackingProperties.clear();
        m_trackingProperties.put("stage", "download");
        // Values are stored as Strings because getProperty returns null for non-String values.
        m_trackingProperties.put("downloadToTime", String.valueOf(agentAssetDownloadRequest.getEndTime()));
        m_trackingProperties.put("downloadFromTime", String.valueOf(agentAssetDownloadRequest.getStartTime()));
        m_trackingProperties.put("offset", String.valueOf(agentAssetDownloadRequest.getOffset()));
        persistProgress();
    }

    /**
     * Get the download offset
     */
    public Integer getDownloadOffset() {
        // Three cases: empty means defaults, download stage means stored values, any other stage
        // means 0.
        if (m_trackingProperties.isEmpty()) {
            return 0;
        } else {
            // A missing or malformed offset throws NumberFormatException.
            return isDownloading() ? Integer.parseInt(m_trackingProperties.getProperty("offset")) : 0;
        }
    }

    /**
     * Get the time the download ends at
     */
    public Long getDownloadToTime() {
        if (m_trackingProperties.isEmpty()) {
            // Computed on every call when nothing is stored, so two calls return different times.
            return Instant.now().toEpochMilli();
        } else {
            return isDownloading() ? Long.parseLong(m_trackingProperties.getProperty("downloadToTime")) : 0;
        }
    }

    /**
     * Get the time the download starts from
     */
    public Long getDownloadFromTime() {
        if (m_trackingProperties.isEmpty()) {
            // Defaults to the current time minus EA_ASSET_DOWNLOAD_INTERVAL_HOURS hours, in epoch
            // milliseconds.
            return Instant.now().minus(Constants.EA_ASSET_DOWNLOAD_INTERVAL_HOURS, ChronoUnit.HOURS).toEpochMilli();
        } else {
            return isDownloading() ? Long.parseLong(m_trackingProperties.getProperty("downloadFromTime")) : 0;
        }
    }

    /**
     *
     * @return true for the integration has been started.
     */
    public boolean isIntegrating() {
        return "integrate".equals(m_trackingProperties.get("stage"));
    }

    /**
     * Set the current stage as integrating stage, scanId will be associated with the current stage
     * @throws IOException
     */
    public void setIntegrating(ScanID scanId) throws IOException {
        // Clearing removes the download keys, so the getDownload* methods return 0 in this stage.
        m_trackingProperties.clear();
        m_trackingProperties.put("stage", "integrate");
        m_trackingProperties.put("scanID", scanId.toString());
        persistProgress();
    }

    /**
     * Get the scanId of the integration context, return null if it is not in the integration stage
     */
    public ScanID getScanID() {
        if (!isIntegrating()) {
            return null;
        }
        // The value must have been written by ScanID.toString() as text that Long.parseLong
        // accepts; otherwise NumberFormatException is thrown.
        return new ScanID(Long.parseLong(m_trackingProperties.getProperty("scanID")));
    }

    /**
     * Persist the progress tracking properties into disk.
     * @throws IOException
     */
    private void persistProgress() throws IOException {
        // The whole file is rewritten with the current properties each time.
        try (FileOutputStream propertiesOutputStream = new FileOutputStream(m_progressTrackingFile)) {
            m_trackingProperties.store(propertiesOutputStream, "");
        }
    }
}
