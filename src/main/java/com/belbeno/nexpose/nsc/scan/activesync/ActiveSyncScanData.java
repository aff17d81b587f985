/*
 * Keeps ActiveSync scan state in a MapDB file database inside a scan-data subdirectory, so a
 * stopped scan can resume. The state is a map of discovered mailboxes, a map of collected devices
 * and an awaiting-restart flag. The maps are handed out as live collections, and setting the flag
 * commits the database. cleanUp closes the database and deletes the directory, while close only
 * closes it.
 */
package com.belbeno.nexpose.nsc.scan.activesync;

import com.belbeno.io.files.Files;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.mobile.ActiveSyncDeviceInfo;
import com.belbeno.nexpose.mobile.callback.MobileMailboxDto;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class ActiveSyncScanData implements AutoCloseable {
    private static final String ACTIVE_SYNC_DATA_FILENAME = "active-sync-data";

    private static final String DISCOVERED_MAILBOXES_SET_NAME = "discovered-mailboxes";
    private static final String MOBILE_DEVICES_MAP_NAME = "mobile-devices";
    private static final String IS_AWAITING_RESTART_VALUE = "is-awaiting-restart";

    private final DB m_db;
    private final File m_dataDirectory;
    private final Map<String, MobileMailboxDto> m_discoveredMailboxes;
    private final Map<String, ActiveSyncDeviceInfo> m_mobileDevices;
    private final Atomic.Boolean m_isAwaitingRestart;

    public ActiveSyncScanData(File nsc2DataDirectory) throws IOException {
        m_dataDirectory = getScanDataDirectory(nsc2DataDirectory);

        // Reopening an existing file makes the previous run's mailboxes, devices and flag visible
        // again; the database is also closed at JVM shutdown.
        m_db = DBMaker.newFileDB(new File(m_dataDirectory, ACTIVE_SYNC_DATA_FILENAME)).closeOnJvmShutdown().make();
        m_discoveredMailboxes = m_db.getHashMap(DISCOVERED_MAILBOXES_SET_NAME);
        m_mobileDevices = m_db.getHashMap(MOBILE_DEVICES_MAP_NAME);
        m_isAwaitingRestart = m_db.getAtomicBoolean(IS_AWAITING_RESTART_VALUE);
    }

    /**
     * The commit covers every pending change in the database, so map updates made since the last
     * commit are persisted along with the flag.
     */
    public synchronized void setAwaitingRestartValue(boolean value) {
        m_isAwaitingRestart.set(value);
        sync();
    }

    public synchronized boolean getAwaitingRestartValue() {
        return m_isAwaitingRestart.get();
    }

    public Map<String, MobileMailboxDto> getDiscoveredMailboxes() {
        return m_discoveredMailboxes;
    }

    public Map<String, ActiveSyncDeviceInfo> getMobileDevices() {
        return m_mobileDevices;
    }

    /**
     * A failed delete is only logged, so callers cannot tell whether the directory is gone.
     */
    public synchronized void cleanUp() {
        if(!m_db.isClosed()) {
            m_db.close();
        }

        try {
            Files.recursiveDelete(m_dataDirectory.toPath());
        } catch (IOException e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Problem deleting the scan data file: {}", e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // Checking isClosed first makes this a no-op after cleanUp or an earlier close.
        if (!m_db.isClosed()) {
            m_db.close();
        }
    }

    private static File getScanDataDirectory(File dataDirectory) throws IOException {
        File dir = new File(dataDirectory, "scan-data");

        // An existing non-directory at this path is rejected, and a missing directory is created
        // together with its parents.
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("A file exists in the directory path: " + dir.toString());
            }
        } else if (!dir.mkdirs()) {
            throw new IOException("Failed to create the database directory in the directory: " + dir.toString());
        }

        return dir;
    }

    private void sync() {
        m_db.commit();
    }
}
