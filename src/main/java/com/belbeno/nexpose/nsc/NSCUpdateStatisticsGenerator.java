/*
 * Fills a caller-supplied map of string statistics: first whatever the parent generator adds, then
 * entries about the database, the product version, the update settings, the proxy and the last
 * update IDs. Database details come from the PostgresDB returned by DBManager, all inside one try
 * block. Any exception there is logged as a warning, and the remaining entries are still written
 * with defaults. Update settings are read from the UpdateConfig that NSC returns.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.util.ProductID;
import com.belbeno.nexpose.util.VersionInfoUtil;
import com.belbeno.updater.HttpProxyUpdateTransportConfig;
import com.belbeno.updater.IUpdateTransportConfig;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.updater.UpdateStatisticsGenerator;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates statistics relevant to the NSC.
 */
public class NSCUpdateStatisticsGenerator extends UpdateStatisticsGenerator
{
    public static final String STATS_DB_PRODUCT = "nexpose.db.product";
    public static final String STATS_DB_VERSION = "nexpose.db.version";
    public static final String STATS_SYSTEM_DB_SIZE = "nexpose.db.size";
    public static final String STATS_DB_MAJOR_VERSION = "nexpose.db.major.version";
    public static final String STATS_DB_MINOR_VERSION = "nexpose.db.minor.version";
    public static final String STATS_DB_LOCAL = "nexpose.db.local";
    public static final String STATS_PRODUCT_VERSION = "nexpose.version";
    public static final String STATS_DB_SCHEMA_VERSION = "nexpose.db.schema.version";
    public static final String STATS_AUTO_UPDATE_ENABLED = "nexpose.auto.update.enabled";
    public static final String STATS_AUTO_CONTENT_UPDATE_ENABLED = "nexpose.auto.content.update.enabled";
    public static final String STATS_UPDATE_PROXY_ENABLED = "nexpose.update.proxy.enabled";
    public static final String STATS_AUTO_UPDATE_MANUAL_APPROVAL_ALL = "nexpose.auto.update.manual.approval.all";
    public static final String STATS_AUTO_UPDATE_MANUAL_APPROVAL_IDS = "nexpose.auto.update.manual.approval.ids";

    /**
     * Prefix for one entry per schema; the schema name is appended to it, so a schema "public"
     * gets the key "db.schema.size.public".
     */
    public static final String STATS_DB_SCHEMA_SIZE = "db.schema.size.";

    /**
     * Creates a statistics generator for the given root directory.
     *
     * @param rootDir The root directory.
     */
    public NSCUpdateStatisticsGenerator(final File rootDir)
    {
        super(rootDir);
    }

    @SuppressWarnings("OverlyComplexMethod")
    @Override
    public void generateStatistics(final Map<String, String> stats)
    {
        // Parent entries go in first, so any later put with the same key replaces the parent's
        // value.
        super.generateStatistics(stats);
        // Defaults for when the database lookup throws: null product and version leave their keys
        // out, while the schema version is reported as "-1" and locality as "true".
        String dbProduct = null;
        String dbVersion = null;
        int dbSchemaVersion = -1;
        boolean local = true;
        try
        {
            final PostgresDB db = DBManager.getDB();

            stats.put(STATS_DB_MAJOR_VERSION, Integer.toString(db.getMajorVersionNumber()));
            stats.put(STATS_DB_MINOR_VERSION, Integer.toString(db.getMinorVersionNumber()));
            if (db != null)
            {
                dbProduct = "postgresql";
                dbVersion = db.getDBVersion();
                dbSchemaVersion = db.getSchemaVersion();
                // If parsing or checking the host throws, the catch below runs and local keeps its
                // default of true; the schema sizes are then not collected either.
                local = NetUtils.isLocalAddress(NetUtils.parseAddress(db.getConfig().getHost()));

                // Collect schema sizes only if not disabled
                if (!EnvironmentConfig.databaseSchemaSizeStatisticsDisabled())
                {
                    Map<String, Long> schemaSizes = db.getSchemasSizes();
                    if (!schemaSizes.isEmpty())
                    {
                        for (Map.Entry<String, Long> schemaEntry : schemaSizes.entrySet())
                        {
                            // Each size is stored as its number plus " KB", so 2048 becomes "2048
                            // KB".
                            stats.put(STATS_DB_SCHEMA_SIZE + schemaEntry.getKey(), schemaEntry.getValue().toString() + " KB");
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Could not load DBMS info.", e);
        }
        if (dbProduct != null)
        {
            stats.put(STATS_DB_PRODUCT, dbProduct);
        }
        if (dbVersion != null)
        {
            stats.put(STATS_DB_VERSION, dbVersion);
        }
        // Takes the size of the nxpgsql/nxpdata directory under the root directory and divides it
        // by 1024 with integer division, so 5000 becomes "4".
        stats.put(STATS_SYSTEM_DB_SIZE, Long.toString(IOTools.getSize(Paths.get(NSC.getRootDir().toString(), "nxpgsql", "nxpdata")) / 1024L));
        stats.put(STATS_DB_SCHEMA_VERSION, String.valueOf(dbSchemaVersion));
        stats.put(STATS_PRODUCT_VERSION, NSC.getVersionString());
        stats.put(STATS_DB_LOCAL, Boolean.toString(local));
        final UpdateConfig config = NSC.getUpdateConfig();

        // manual approval
        final Set<Long> productIDs = config.getManualApprovalIDs();
        // Each manual-approval ID is turned into a version ID, then into an update type whose
        // lowercased name is collected; a null set leaves the list empty and the entry renders an
        // empty array.
        List<String> updateTypes = new ArrayList<>();
        if (productIDs != null)
        {
            for (final Long type : productIDs)
            {
                updateTypes.add(NSC.getUpdateType(ProductID.getVersionID(type)).name().toLowerCase());
            }
        }

        // Stores the inverse of isDisabled, so a disabled config reports "false".
        stats.put(STATS_AUTO_UPDATE_ENABLED, String.valueOf(!config.isDisabled()));

        stats.put(STATS_AUTO_CONTENT_UPDATE_ENABLED, String.valueOf(config.isContentAutoUpdateEnabled()));

        stats.put(STATS_AUTO_UPDATE_MANUAL_APPROVAL_ALL, String.valueOf(config.isGlobalManualApproval()));
        stats.put(STATS_AUTO_UPDATE_MANUAL_APPROVAL_IDS, StringUtils.toString(updateTypes.toArray()));

        // proxy
        boolean proxyEnabled = false;
        final IUpdateTransportConfig networkConfig = config.getTransportConfig((byte) 4);
        // The flag stays false unless the transport config is the HTTP proxy kind. In that case it
        // becomes true when the proxy address string differs from updateURL.
        if (networkConfig instanceof HttpProxyUpdateTransportConfig)
        {
            String updateURL = "updates.example";
            proxyEnabled = !updateURL.equals(((HttpProxyUpdateTransportConfig) networkConfig).getProxyServer().getNetworkNode().getAddress().toString());
        }
        stats.put(STATS_UPDATE_PROXY_ENABLED, Boolean.toString(proxyEnabled));

        // versioning
        stats.put(VersionInfoUtil.VersionConstants.PRODUCT_UPDATE_ID.getKeyID(), NSC.getLastProductUpdateID());
        stats.put(VersionInfoUtil.VersionConstants.CONTENT_UPDATE_ID.getKeyID(), NSC.getLastContentUpdateID());
        stats.put(VersionInfoUtil.VersionConstants.DYNAMIC_CONTENT_UPDATE_ID.getKeyID(), NSC.getLastDynamicContentUpdateID());
    }
}
