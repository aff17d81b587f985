/*
 * Creates a ScanEventDatabaseHandler and initializes it for one scan. Each public overload first
 * wires a new handler with a silo data source, request-based silo and user ID providers, and the
 * injected query map and scan service. It then runs the handler's init under an AdminSiloTask for
 * the scannable config's silo. Any throwable from that step is logged with the scan ID and
 * rethrown as ScanResultsImportException. The setters must be called before newHandler, or the
 * handler receives the null defaults.
 */
package com.belbeno.nexpose.nsc.scan.log;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.RequestSiloIDProvider;
import com.belbeno.nex.system.user.RequestUserIDProvider;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanResultsImportException;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScannableScanConfig;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class ScanEventDatabaseHandlerFactory {
    private LegacyPreparedStatementFactoryReloadingQueryMap m_queries;
    private ScanService m_scanService;

    public void setQueries(LegacyPreparedStatementFactoryReloadingQueryMap queries) {
        m_queries = queries;
    }

    public void setScanService(ScanService scanService) {
        m_scanService = scanService;
    }

    /**
     * @param removePreviousPausedNodes - true if we should remove paused nodes from a previous scan
     */
    public ScanEventDatabaseHandler newHandler(final ScannableScanConfig cfg, final ScanConfig scanConfig, final ScanID localScanID, final boolean removePreviousPausedNodes) throws ScanResultsImportException, SQLException  {
        // The handler is built outside the try, so an SQLException from looking up the data source
        // propagates unwrapped rather than as a ScanResultsImportException.
        final ScanEventDatabaseHandler handler = newHandler(scanConfig);
        try {
            // The task is run synchronously, so init has finished or failed before the handler is
            // returned.
            new AdminSiloTask("Database scan storage handler initializer", cfg.getSiloID(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    handler.init(cfg, scanConfig, localScanID, removePreviousPausedNodes);
                    return null;
                }
            }).runSynchronously();
        } catch (Throwable e) {
            // Catching Throwable means runtime exceptions and errors from init are also logged and
            // wrapped.
            LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format("Failed to initialize the database scan storage handler.", LogUtils.forScan(localScanID)), e);
            throw new ScanResultsImportException(e);
        }
        return handler;
    }

    /**
     * Follows the same flow, but init also gets the remote scan ID, engine ID and continue flag,
     * for a scan tied to an engine.
     */
    public ScanEventDatabaseHandler newHandler(final ScannableScanConfig cfg, final ScanConfig scanConfig,
            final ScanID localScanID, final long remoteScanID, final int engineID, final boolean continueScan,
            final boolean removePreviousNodes) throws SQLException, ScanResultsImportException {
        final ScanEventDatabaseHandler handler = newHandler(scanConfig);
        try {
            new AdminSiloTask("Database scan storage handler initializer", cfg.getSiloID(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    handler.init(cfg, scanConfig, localScanID, remoteScanID, engineID, continueScan, removePreviousNodes);
                    return null;
                }
            }).runSynchronously();
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format("Failed to initialize the database scan storage handler.", LogUtils.forScan(localScanID)), e);
            throw new ScanResultsImportException(e);
        }
        return handler;
    }

    private ScanEventDatabaseHandler newHandler(ScanConfig config) throws SQLException {
        ScanEventDatabaseHandler handler = new ScanEventDatabaseHandler();
        // The data source comes from the silo in scanConfig's ID, while the init task above runs
        // under cfg's silo ID.
        handler.setDataSource(DBManager.getSiloDataSource(config.getID().getSiloID()));
        handler.setSiloIDProvider(new RequestSiloIDProvider());
        handler.setUserIDProvider(new RequestUserIDProvider());
        handler.setQueries(m_queries);
        handler.setScanService(m_scanService);
        return handler;
    }
}
