package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.io.files.Files;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.scan.id.EngineSubScanID;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Scan state kept in a MapDB file at silosDir/scan-data/scan-data, so it survives console
 * restarts. The file is created on first construction and closed on JVM shutdown.
 */
public class PersistentScanData implements AutoCloseable
{
    private static final String SCAN_DATA_FILENAME = "scan-data";

    private static final String IS_AWAITING_RESTART_VALUE = "is-awaiting-restart";

    // The RUNNING_SUBSCAN_SET_NAME key contains a map of subscan IDs to values representing subscan statuses.
    private static final String RUNNING_SUBSCAN_SET_NAME = "running-subscans";

    // mapDB database for storing scan data persistently
    private final DB m_db;
    private final File m_dataDirectory;
    private final Atomic.Boolean m_isAwaitingRestart;
    /**
     * Value 1 means running; getRunningSubScans treats any other byte as not running.
     */
    private final Map<EngineSubScanID, Byte> m_subScanAndStatusMap;

    // NOTE: Constructing this class will result in a database file being created if it doesn't already exist.
    public PersistentScanData(File silosDir) throws IOException
    {
        // get the directory for the scan data store
        m_dataDirectory = getScanDataDirectory(silosDir);

        //initialize object-wrapping databases
        m_db = DBMaker.newFileDB(new File(m_dataDirectory, SCAN_DATA_FILENAME)).closeOnJvmShutdown().make();
        m_subScanAndStatusMap = m_db.getHashMap(RUNNING_SUBSCAN_SET_NAME);
        m_isAwaitingRestart = m_db.getAtomicBoolean(IS_AWAITING_RESTART_VALUE);
    }

    /**
     * Commits at once, so the flag persists even if the process stops before close.
     */
    public synchronized void setAwaitingRestartValue(boolean isAwaitingRestart)
    {
        m_isAwaitingRestart.set(isAwaitingRestart);
        sync();
    }

    public synchronized boolean getAwaitingRestartValue()
    {
        return m_isAwaitingRestart.get();
    }

    /***
     * Retrieves the "running" subscans.
     *
     * @return  subscan IDs for records where the status is running.
     */
    public Collection<EngineSubScanID> getRunningSubScans()
    {
        Set<EngineSubScanID> runningSubScans = new HashSet<>();
        for (EngineSubScanID subScanID : m_subScanAndStatusMap.keySet())
        {
            if(m_subScanAndStatusMap.get(subScanID).byteValue() == 1)
            {
                runningSubScans.add(subScanID);
            }
        }
        return Collections.unmodifiableCollection(runningSubScans);
    }

    /**
     * Deletes the whole scan-data directory, not only the database file. After this the instance
     * cannot be used, because the DB is closed.
     */
    public synchronized void cleanUp()
    {
        // close the data database if necessary
        if(!m_db.isClosed())
        {
            m_db.close();
        }
        try
        {
            // clean up the database file
            Files.recursiveDelete(m_dataDirectory.toPath());
        }
        catch(IOException e)
        {
            // A failed delete is only logged; the DB is already closed either way.
            LoggerConstants.DEFAULT_LOGGER.warn("Problem deleting the scan data file: {}", e.getMessage(), e);
        }
    }

    @Override
    public void close()
    {
        // Repeating close, or calling it after cleanUp, does nothing.
        if(!m_db.isClosed())
        {
            m_db.close();
        }
    }

    /***
     * Creates the scan data directory if it doesn't already exist.
     *
     * @param silosDir  the silos directory
     * @return the scan data directory
     * @throws IOException if the scan data directory already exists as a file, or the method can't create the directory.
     */
    private static File getScanDataDirectory(File silosDir) throws IOException
    {
        // The directory and the database file share one name, giving silosDir/scan-data/scan-data.
        File dataDirectory = new File(silosDir, SCAN_DATA_FILENAME);
        if (dataDirectory.exists())
        {
            if(!dataDirectory.isDirectory())
            {
                throw new IOException("A file exists in the directory path: " + dataDirectory.toString());
            }
        }
        else
        {
            // mkdirs also creates missing parents; false means nothing usable was created.
            if(!dataDirectory.mkdirs())
            {
                throw new IOException("Failed to create the database directory in the directory: " + dataDirectory.toString());
            }
        }
        return dataDirectory;
    }

    private void sync()
    {
        m_db.commit();
    }
}
