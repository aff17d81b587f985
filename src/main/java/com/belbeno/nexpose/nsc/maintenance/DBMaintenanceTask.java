/*
 * Runs the automatic database maintenance job, which boots in maintenance mode. It loads the
 * database from the nxpgsql directory under the root. Then, as the task parameters allow, it
 * cleans each silo and removes duplicate synopsis rows, reindexes the admin, global and per-silo
 * schemas, and runs Postgres.analyzeFull on an admin connection. performTask drives these steps in
 * that fixed order, checks for interruption between them, and restarts the server on success.
 * m_runThread is the shared state: performTask claims it under the object's lock, cancelTask
 * interrupts it and the finally block releases it. An exception reaching performTask, including a
 * cancellation, ends as STATUS_FAILED with no restart.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DBReindexer;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.diag.DeletedSitesConsistencyTest;
import com.belbeno.nexpose.nsc.diag.DeletedSitesResult;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scheduler.SystemRestartJobNSCProvider;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DBMaintenanceTask extends BaseMaintenanceTask
{
    /**
     * Base directory under which performTask locates the nxpgsql database directory.
     */
    private File m_rootDir;
    /**
     * Thread currently inside performTask, or null when idle; claimed and released under this
     * object's lock, and read by cancelTask to deliver the interrupt.
     */
    private Thread m_runThread;

    /**
     * Builds a queued, automatic maintenance task at priority 50, taking the product name for its
     * description from the global NSC OEM configuration.
     */
    public DBMaintenanceTask(File rootDir)
    {
        m_rootDir = rootDir;
        m_type = "maintenance";
        m_name = "DBMaintenance";
        m_desc = "Perform " + NSC.getOEMConfig().getProductName() + " database maintenance.";
        m_bootmode = "maintenance";
        m_priority = 50;
        m_status = STATUS_QUEUED;
        m_isAutomatic = true;
        m_runThread = null;
    }

    /**
     * Same settings as the File constructor, but the root directory and product name come from the
     * restart-job provider instead of the static NSC accessors.
     */
    public DBMaintenanceTask(SystemRestartJobNSCProvider nscProvider)
    {
        m_rootDir = nscProvider.getRootDir();
        m_type = "maintenance";
        m_name = "DBMaintenance";
        m_desc = "Perform " + nscProvider.getOemConfigProductName() + " database maintenance.";
        m_bootmode = "maintenance";
        m_priority = 50;
        m_status = STATUS_QUEUED;
        m_isAutomatic = true;
        m_runThread = null;
    }

    public boolean performTask()
    {
        synchronized (this)
        {
            // A second caller arriving while a run is in progress gets false at once instead of
            // starting overlapping maintenance.
            if (m_runThread != null)
            {
                return false;
            }
            m_runThread = Thread.currentThread();
        }

        setCurrentStatus(STATUS_RUNNING, "Starting " + NSC.getOEMConfig().getProductName() + " database maintenance.");
        long startTime = System.currentTimeMillis();

        // Each step is enabled only when its parameter is exactly the string "1"; a missing
        // parameter, "true" or "yes" leaves it off.
        boolean isClean = "1".equals(getParam("cleanup"));
        boolean isCompress = "1".equals(getParam("compress"));
        boolean isIndex = "1".equals(getParam("reindex"));

        try
        {
            // Calls DBManager.getDB with the console DB config and the nxpgsql directory under the
            // root; an exception here skips every step.
            DBManager.getDB(NSC.getConfig().getDBConfig(), new File(m_rootDir, "nxpgsql"), false);
            // cancelTask only sets the interrupt flag; it takes effect at checkpoints like this
            // one, which throw and send control to the catch below.
            checkInterrupted();

            // Steps always run as cleanup, reindex, compression; with all three parameters off,
            // the job still reports success and restarts the server.
            if (isClean)
            {
                performCleanup();
            }
            checkInterrupted();

            if (isIndex)
            {
                performReindex();
            }
            checkInterrupted();

            if (isCompress)
            {
                performCompression();
            }

            logElapsedTime(NSC.getOEMConfig().getProductName() + " database maintenance completed successfully in ", startTime);
            setCurrentStatus(STATUS_SUCCESS, NSC.getOEMConfig().getProductName() + " database maintenance completed. The Security Console will automatically restart, "
                + "and then you can resume normal operations.");

            // An interrupt during this four-second pause throws InterruptedException, which the
            // catch below reports as a failure, so no restart happens.
            Thread.sleep(4000);
            // If restartServer returns, the finally block still runs before true is returned,
            // releasing m_runThread.
            NSC.restartServer();
            return true;
        }
        catch (Throwable e)
        {
            // Catching Throwable means any error, including the RuntimeException from
            // checkInterrupted, leaves the task in STATUS_FAILED with the exception message.
            setCurrentStatus(STATUS_FAILED, NSC.getOEMConfig().getProductName() + " database maintenance failed: " + e.getMessage());
            LoggerConstants.DEFAULT_LOGGER.error(NSC.getOEMConfig().getProductName() + " database maintenance failed: ", e);
        }
        finally
        {
            synchronized (this)
            {
                // isInterrupted does not clear the flag, so an interrupt delivered at any point in
                // the run is still visible here and is only logged.
                if (m_runThread.isInterrupted())
                {
                    LoggerConstants.DEFAULT_LOGGER.info("DB maintenance thread was interrupted after completion, ignoring.");
                }
                // Clearing the field under the lock lets a later performTask call start a new run.
                m_runThread = null;
            }
        }
        return false;
    }

    /**
     * Returns true whenever a run is in progress, after only interrupting its thread; the run
     * stops at its next checkpoint or sleep.
     */
    public boolean cancelTask()
    {
        if (m_runThread != null)
        {
            m_runThread.interrupt();
            return true;
        }
        return false;
    }

    private void performCleanup() throws DiagnosticsException
    {
        setCurrentStatus(STATUS_RUNNING, "Performing database cleanup...");
        try
        {
            // Each silo gets its own connection, closed when the lambda exits; the deleted-sites
            // step runs first, then duplicate removal on that same connection.
            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo((SiloID siloID) -> {
                try (Connection conn = DBManager.getSiloConnection(siloID))
                {
                    performCleanup(siloID);
                    performDuplicationRemoval(conn);
                }
                catch (Exception e)
                {
                    // Logs with the silo's context and rethrows, leaving the failure to
                    // forEachSilo; a SiloServiceException from it is wrapped as
                    // DiagnosticsException below.
                    LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Failed performing DB Maintenance task.").with(LogContext.context(siloID)), e);
                    throw e;
                }
            });
        }
        catch (SiloServiceException e)
        {
            throw new DiagnosticsException(e);
        }
        setCurrentStatus(STATUS_RUNNING, "Database cleanup completed.");
    }

    /**
     * Uses siloID for its log and timing lines; the deleted-sites test itself comes from the bean
     * provider.
     */
    private void performCleanup(SiloID siloID) throws DiagnosticsException, RepositoryException
    {
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Performing database cleanup for silo.", new String[]{LogUtils.forSilo(siloID)}));

        final long startTime = System.currentTimeMillis();

        try
        {
            DeletedSitesConsistencyTest dsct = NSCAvoidUsingMeBeanProvider.getDeletedSitesConsistencyTest();
            DeletedSitesResult result = dsct.test();
            // The fix is applied only when the test's result code equals 2; any other code skips
            // it.
            if (result.getResult() == 2)
            {
                dsct.fix(result);
            }
        }
        catch (Throwable t)
        {
            // Any error from the test or fix, checked or not, reaches the caller as a
            // DiagnosticsException.
            throw new DiagnosticsException(t);
        }

        logElapsedTime("Database cleanup completed for silo " + siloID.toString() + " in ", startTime);
    }

    private void performCompression() throws IOException, SQLException
    {
        setCurrentStatus(STATUS_RUNNING, "Compressing/Vacuuming " + NSC.getOEMConfig().getProductName() + " database...");
        long startTime = System.currentTimeMillis();

        try (Connection conn = DBManager.getAdminConnection())
        {
            // Autocommit keeps the call outside an explicit transaction block, which PostgreSQL
            // requires for VACUUM.
            conn.setAutoCommit(true);
            Postgres.analyzeFull(conn);
        }
        logElapsedTime("Database compression/vacuum completed in ", startTime);
        setCurrentStatus(STATUS_RUNNING, "Database compression/vacuum completed.");
    }

    /**
     * Reindexes the admin and global schemas, then the schema of every silo.
     *
     * @throws IOException
     * @throws SQLException
     */
    private void performReindex() throws IOException, SQLException
    {
        setCurrentStatus(STATUS_RUNNING, "Performing database reindexing...");
        long startTime = System.currentTimeMillis();
        // Silo reindex jobs are only collected while the silos query is open; they run after it
        // closes, still inside the admin connection's try block.
        ArrayList<Callable<Void>> tasks = new ArrayList();

        try (Connection adminConnection = getAdminConnection())
        {
            // Admin and global schemas are reindexed one after the other on the admin connection
            // before any silo work is queued.
            performReindex(com.belbeno.nex.system.db.schema.Schema.ADMIN_SCHEMA, adminConnection);
            performReindex(com.belbeno.nex.system.db.schema.Schema.GLOBAL_SCHEMA, adminConnection);

            // The silos table lives in the admin schema
            Postgres.setSearchPath(adminConnection, new ISchema[]{com.belbeno.nex.system.db.schema.Schema.ADMIN_SCHEMA});

            try(Statement st = adminConnection.createStatement())
            {
                try (ResultSet results = st.executeQuery("SELECT silo_id FROM silos"))
                {
                    while (results.next())
                    {
                        // A fresh final SiloID per row gives each lambda its own silo; with no
                        // rows the task list stays empty.
                        final com.belbeno.multitenant.silo.SiloID siloId = new com.belbeno.multitenant.silo.SiloID(results.getString(1));

                        tasks.add(() ->
                                  {
                                      // Each job opens and closes its own silo connection, so jobs
                                      // share no connection with each other or with the admin
                                      // connection.
                                      try (Connection siloConnection = DBManager.getSiloConnection(siloId))
                                      {
                                          performReindex(new com.belbeno.nex.system.db.schema.SiloSchema(siloId), siloConnection);
                                      }
                        return null;
                                  });
                    }
                }
            }
            SiloMaintenanceExecutor<Void> executor = new SiloMaintenanceExecutor<>("DBReindexer");
            // executeAll receives every collected job at once; how they are scheduled and how
            // failures surface is up to SiloMaintenanceExecutor.
            executor.executeAll(tasks);
        }

        logElapsedTime("Database reindexing completed in ", startTime);
        setCurrentStatus(STATUS_RUNNING, "Database reindexing completed.");
    }

    private void performReindex(Schema schema, Connection connection) throws SQLException, IOException
    {
        // The reindexer works against the DBManager database and the given connection, and
        // try-with-resources closes it even if reindex throws.
        try (DBReindexer reindexer = new DBReindexer(DBManager.getDB(), connection))
        {
            reindexer.reindex(schema);
        }
    }

    /**
     * Removes duplicate records from certain synopsis tables.
     */
    private void performDuplicationRemoval(Connection adminConnection) throws SQLException, IOException
    {
        setCurrentStatus(STATUS_RUNNING, "Performing removal of duplication...");
        // A LinkedHashMap keeps insertion order, so the five deletes run and are logged in the
        // order listed, from node to site synopsis.
        Map<String, String> sqlStatements = new LinkedHashMap<String, String>()
        {{
                                      // Each delete keeps, per key, the row with the largest ctid
                                      // and removes the rest: for three node_synopsis rows with
                                      // node_id 7 at ctids (0,1), (0,5) and (2,3), MAX is (2,3),
                                      // so the other two are deleted.
                                      this.put("Node synopsis", "DELETE FROM node_synopsis a WHERE ctid != (SELECT MAX(ctid)" +
                                               "                FROM node_synopsis b" +
                                               "                WHERE a.node_id = b.node_id" +
                                               "                GROUP BY b.node_id)");
                                      this.put("Device synopsis", "DELETE FROM device_synopsis a WHERE ctid != (SELECT MAX(ctid)" +
                                               "                FROM device_synopsis b" +
                                               "                WHERE a.dev_id = b.dev_id AND a.node_id = b.node_id" +
                                               "                GROUP BY b.dev_id, b.node_id)");
                                      this.put("Group synopsis", "DELETE FROM dgroup_synopsis a WHERE ctid != (SELECT MAX(ctid)" +
                                               "                FROM dgroup_synopsis b" +
                                               "                WHERE a.group_id = b.group_id" +
                                               "                GROUP BY b.group_id)");
                                      this.put("Scan synopsis", "DELETE FROM scan_synopsis a WHERE ctid != (SELECT MAX(ctid)" +
                                               "                FROM scan_synopsis b" +
                                               "                WHERE a.scan_id = b.scan_id" +
                                               "                GROUP BY b.scan_id)");
                                      this.put("Site synopsis", "DELETE FROM site_synopsis a WHERE ctid != (SELECT MAX(ctid)" +
                                               "                FROM site_synopsis b" +
                                               "                WHERE a.site_id = b.site_id AND a.scan_id = b.scan_id" +
                                               "                GROUP BY b.site_id, b.scan_id)");
                                      }};

        // Checked before autocommit is switched, so an interrupt throws here without leaving the
        // connection in manual-commit mode.
        checkInterrupted();
        // All five deletes share one transaction: either every table is de-duplicated or, on a
        // failure, none is.
        adminConnection.setAutoCommit(false);
        try (Statement stmt = adminConnection.createStatement())
        {
            LoggerConstants.DEFAULT_LOGGER.info("Starting de-duplication of synopsis tables...");
            for (Map.Entry<String, String> sql : sqlStatements.entrySet())
            {
                long influenced = stmt.executeUpdate(sql.getValue());
                LoggerConstants.DEFAULT_LOGGER.info("Duplicates removed from " + sql.getKey() + ": " + influenced);
            }

            adminConnection.commit();
            LoggerConstants.DEFAULT_LOGGER.info("De-duplication of synopsis tables completed successfully.");
            setCurrentStatus(STATUS_RUNNING, "Completed removal of duplication.");
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Duplication cleanup failed", e);
            // After the rollback the error is logged and not rethrown, so a failed de-duplication
            // does not stop the silo loop or fail the job, unless rollback itself throws.
            adminConnection.rollback();
        }
        finally
        {
            // The caller passes its per-silo connection here and closes it afterwards; autocommit
            // is restored first.
            adminConnection.setAutoCommit(true);
        }
    }

    private void checkInterrupted()
    {
        // isInterrupted leaves the flag set, so performTask's finally block still sees the
        // interrupt; the unchecked exception travels up to performTask's catch.
        if (Thread.currentThread().isInterrupted())
        {
            throw new RuntimeException("DBMaintenance operation interrupted.");
        }
    }

    /**
     * performReindex gets its admin connection through this method, so a subclass can substitute
     * one; performCompression calls DBManager directly.
     */
    protected Connection getAdminConnection() throws SQLException { return DBManager.getAdminConnection(); }
}
