package com.belbeno.nexpose.nsc.database;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.repositories.LegacyQueryFileLoader;
import com.belbeno.nexpose.scan.ScanStatus;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Clears node asset bridge rows for scans that have reached a final status, so assets left in the
 * UPDATING state do not stay attached to them.
 */
@Deprecated
public class AssetManagerCleanUp
{

    /**
     * Starts the cleanup of orphaned assets
     *
     */
    public static void cleanUp()
    {
        // Run the cleanup in a background thread
        Thread assetCleanupThread = new Thread(new Runnable()
        {

            // All failures are logged and swallowed inside the thread; the caller of cleanUp()
            // returns at once and is never told whether the cleanup succeeded.
            @Override
            public void run()
            {
                try
                {
                    // Only the default silo is cleaned.
                    cleanUpOrphanedAssets(DBManager.getSiloDataSource(SiloID.DEFAULT_SILO_ID));
                }
                catch (SQLException e)
                {
                    DEFAULT_LOGGER.warn("Could not read in query xml file for asset manager clean up", e);
                }
                catch (Throwable e)
                {
                    DEFAULT_LOGGER.warn("There was a problem cleaning up the orphaned assets: ", e);
                }
            }
        });
        assetCleanupThread.setName("Clean orphaned assets");
        assetCleanupThread.start();
    }

    /**
     * This is the main method that does the cleanup of the orphaned assets
     * 
     * @param dataSource - the data source for the database
     * @throws SQLException
     */
    private static void cleanUpOrphanedAssets(DataSource dataSource) throws SQLException
    {
        DEFAULT_LOGGER.debug("Starting cleanup of abandoned assets left in the UPDATING state");

        // The query file is read from "shared/sql" beside the root directory, i.e. <parent of
        // root>/shared/sql.
        File sqlDir = new File(new File(NSC.getRootDir().getParentFile(), "shared"), "sql");
        LegacyQueryFileLoader queryFile = new LegacyQueryFileLoader(sqlDir);

        LegacyPreparedStatementFactoryReloadingQueryMap query = null;
        try
        {
            query = queryFile.getQueryMap("assetCleanup.xml");
        }
        catch (RepositoryException e)
        {
            DEFAULT_LOGGER.error("Unable to load queries from assetCleanup.xml", e);
        }

        // If the query file cannot be loaded, the cleanup is skipped entirely after logging.
        if (query == null)
        {
            return;
        }

        // Scan ids to check
        List<Long> scanIds = new ArrayList<Long>();
        LegacyPreparedStatementFactory scanIdQuery = query.get("q_getDistinctScanIds");

        // One connection serves the scan id query and all per-scan lookups and deletes; any
        // SQLException ends the remaining work and is only logged.
        try (Connection connection = dataSource.getConnection())
        {
            ResultSet result = scanIdQuery.executeQuery(connection);
            while (result.next())
            {
                scanIds.add(result.getLong("scan_id"));
            }

            if (!scanIds.isEmpty())
            {
                doCleanupOfAssets(scanIds, connection, query);
            }
        }
        catch (SQLException e)
        {
            DEFAULT_LOGGER.warn("Problem performing the cleaning up of Assets:", e);
        }

        DEFAULT_LOGGER.debug("Finished cleanup of abandoned assets left in the UPDATING state");
    }
    
    /**
     * This method actually does the cleanup of the assets for the scans in the given {@link List}
     * 
     * @param scanIds - {@link List} of the scan ids to clean up
     * @param connection - {@link Connection} object
     * @param map - {@link LegacyPreparedStatementFactoryReloadingQueryMap}
     * @throws SQLException
     */
    private static void doCleanupOfAssets(List<Long> scanIds, Connection connection, LegacyPreparedStatementFactoryReloadingQueryMap map) throws SQLException
    {
        if (scanIds == null || scanIds.isEmpty())
        {
            return;
        }

        ScanStatus scanStatus;
        String status;
        for (Long scanId : scanIds)
        {
            // A null status means no scan row was found; the null guard below keeps such scans
            // from being treated as finished.
            status = getStatus(scanId, connection, map.get("q_getScanStatus"));
            scanStatus = ScanStatus.convertScanStatus(status);
            // Only these final statuses allow deletion; a scan in any other status keeps its
            // bridge rows.
            if ((status != null) && (scanStatus == ScanStatus.STATUS_ABORTED || scanStatus == ScanStatus.STATUS_FAILED
                                     || scanStatus == ScanStatus.STATUS_STOPPED || scanStatus == ScanStatus.STATUS_UNKNOWN
                                     || scanStatus == ScanStatus.STATUS_SUCCESS))
            {
                deleteAssetsInNodeAssetBridge(scanId, connection, map.get("q_deleteFromNodeAssetBridge"));
            }
        }
    }

    /**
     * Deletes the assets in the node asset bridge for the selected scan
     * 
     * @param scanId - the scan id to delete the assets for
     * @param connection - {@link Connection} object for the database connection
     * @param stmt - {@link LegacyPreparedStatementFactory} object for the delete query
     * @throws SQLException
     */
    private static void deleteAssetsInNodeAssetBridge(Long scanId, Connection connection, LegacyPreparedStatementFactory stmt) throws SQLException
    {
        stmt.setParam("scanID", scanId);
        stmt.executeUpdate(connection);
    }

    /**
     * Gets the status for the given scan id
     * 
     * @param scanId - the scan id to get the status for
     * @param connection - {@link Connection} object for the database connection
     * @param stmt - {@link LegacyPreparedStatementFactory} object for the get the status from the scan table
     * @return the scan status or null if a scan id was not found
     * @throws SQLException
     */
    private static String getStatus(Long scanId, Connection connection, LegacyPreparedStatementFactory stmt) throws SQLException
    {
        stmt.setParam("scanID", scanId);
        String status = null;
        try (ResultSet result = stmt.executeQuery(connection))
        {
            // If several rows match, the status of the last row read is returned.
            while (result.next())
            {
                status = result.getString("status");
            }
        }
        return status;
    }
}
