package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.io.IOTools;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.os.OSUtils;
import com.belbeno.os.linux.OSProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

public class PostgresMinorVersionUpgradeTask extends BaseMaintenanceTask {

    /**
     * Stay -1 until performTask reads them from the task parameters.
     */
    private int m_majorVersionPrefix = -1;
    private int m_majorVersionSuffix = -1;
    private int m_requiredMaxMinorVersion = -1;
    private int m_targetMinorVersion = -1;
    private static final String PG_MAJOR_VERSION_PREFIX = "pgMajorVersionPrefix";
    private static final String PG_MAJOR_VERSION_SUFFIX = "pgMajorVersionSuffix";
    private static final String PG_MINOR_MAX_VERSION_SUPPORT = "pgUpgradeSupportMaxMinor";
    private static final String PG_MINOR_VERSION = "pgMinorVersion";
    private static final String BOOT_MODE_MAINTENANCE = "maintenance";
    private static final String POSTGRES_BIN_UPGRADE = "PostgresMinorVersionUpgrade";
    private static final String PG_BIN = "pgBin";
    private final File m_packages;
    private final File m_rootDir;
    private File m_pgZip;

    public PostgresMinorVersionUpgradeTask(File rootDir) {
        m_type = POSTGRES_BIN_UPGRADE;
        m_name = POSTGRES_BIN_UPGRADE;
        m_bootmode = BOOT_MODE_MAINTENANCE;
        m_priority = 50;
        m_status = 1;
        m_rootDir = rootDir;
        // Packages live beside the root's parent: a root of /opt/a/nsc gives
        // /opt/a/shared/packages.
        m_packages = new File(new File(m_rootDir.getParentFile(), "shared"), "packages");
    }

    @Override
    public boolean cancelTask() {
        DEFAULT_LOGGER.error("Cannot cancel a postgres minor version upgrade task.");
        return false;
    }

    /**
     * Checks to see if the existing version of Postgres is the expected version.
     * If it is, we unzip the expected version of Postgres to another folder.  This new
     * folder is given to Postgres as the new binaries and the existing database files are
     * tied to this new version on restart. Failures are logged and the server is restarted
     * in either case.
     *
     * 1. Determine the current version of Postgres and the supported versions.
     * 2. If the current version is not supported, error.
     * 3. Delete an older backup folder of the current version (pgsql-x-y-z) if present.
     * 4. Unzip binaries to pgsql-temp directory.
     * 5. Move existing pgsql directory to pgsql-x-y-z (where x-y-z is the previous version)
     * 6. Move unzipped pgsql directory to pgsql.
     */
    @Override
    public boolean performTask() {
        PostgresDB db = DBManager.getDB();
        Path postgresLocation = db.getBinDirectory().getParentFile().toPath();
        Path parentLocation = postgresLocation.getParent();
        Path tempPgsql = parentLocation.resolve("pgsql-temp");

        //set the values from maintenance.xml
        m_majorVersionPrefix = Integer.valueOf(m_params.get(PG_MAJOR_VERSION_PREFIX));
        m_majorVersionSuffix = Integer.valueOf(m_params.get(PG_MAJOR_VERSION_SUFFIX));
        m_requiredMaxMinorVersion = Integer.valueOf(m_params.get(PG_MINOR_MAX_VERSION_SUPPORT));
        m_targetMinorVersion = Integer.valueOf(m_params.get(PG_MINOR_VERSION));
        // Example: prefix 9, suffix 4 and minor 15 give "9.4.15".
        String upgradeVersion = m_majorVersionPrefix + "." + m_majorVersionSuffix + "." + m_targetMinorVersion;

        try {
            DEFAULT_LOGGER.info("Targeting postgres minor version upgrade to {}.", upgradeVersion);
            // Runs before shutdownDBSystem, so a rejected version or unreadable zip leaves the
            // database and directories untouched.
            validatePrerequisites(db);
            int majorVersion = db.getMajorVersion();
            int minorVersion = db.getMinorVersion();
            int maintenanceVersion = db.getMaintenanceVersion();
            // Example: a running 9.4.12 gives "9-4-12", so the backup directory is pgsql-9-4-12.
            // This is read before shutdown.
            String oldVersion = majorVersion + "-" + minorVersion + "-" + maintenanceVersion;
            db.shutdownDBSystem();
            Path backupUpgradeLocation = parentLocation.resolve("pgsql-" + oldVersion);
            boolean postgresExists = Files.exists(postgresLocation);
            // The backup name comes from the running version, so a leftover copy from an earlier
            // attempt at the same version would block the move of pgsql; it is removed only when
            // pgsql itself is present.
            if (postgresExists && Files.exists(backupUpgradeLocation)) {
                //clean up potentially stale backups first.
                IOTools.deleteDirectory(backupUpgradeLocation);
            }
            if (Files.exists(tempPgsql)) {
                //ensure there is no stale working directory.
                IOTools.deleteDirectory(tempPgsql);
            }
            long b = IOTools.unzip(m_pgZip, tempPgsql.toFile());
            DEFAULT_LOGGER.info("Unzipped {} bytes into {} from {}", Long.toString(b), tempPgsql.toString(), m_pgZip.toString());
            Path newUnzippedPostgres = tempPgsql.resolve("pgsql");
            if (Files.exists(newUnzippedPostgres)) {
                //ensure correct ownership is set for the unzipped binaries.
                String owner = OSUtils.getOwner(postgresLocation.toFile());
                OSUtils.changeOwner(newUnzippedPostgres.toFile(), owner, true);
                // Mode 700 is applied only when the provider is the Linux OSProvider.
                if (OSUtils.getOSProvider() instanceof OSProvider) {
                    OSProvider.setPerms(newUnzippedPostgres.toFile().getCanonicalPath(), "700", true);
                }
            } else {
                // No directory has been moved yet, and the finally block still restarts the
                // server.
                throw new MigrationException("A pgsql directory at " + newUnzippedPostgres + " does not exist after extraction.");
            }
            try {
                File daemonScript = db.getDaemonScript();
                if (daemonScript != null) {
                    // The old pgsql directory is about to be moved away, so the daemon script is
                    // carried into the new tree first, overwriting any copy shipped in the zip.
                    Files.copy(daemonScript.toPath(), newUnzippedPostgres.resolve(daemonScript.getName()), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                }
                if (postgresExists) {
                    Files.move(postgresLocation, backupUpgradeLocation);
                }
                //Move to expected location
                Files.move(newUnzippedPostgres, postgresLocation);
                validateUpgrade(db);
                DEFAULT_LOGGER.info("Successfully upgraded postgres to {}.", upgradeVersion);
            } catch (Exception e) {
                // A backup exists only if pgsql was already moved aside, so before that point
                // nothing is rolled back and the old install is still in place.
                if (Files.exists(backupUpgradeLocation)) {
                    DEFAULT_LOGGER.warn("Reverting old postgres binaries due to unexpected error.");
                    try {
                        // validateUpgrade may have started the new binaries, so stop them before
                        // swapping directories back.
                        db.shutdownDBSystem();
                        long time = System.currentTimeMillis();
                        // The failed install is kept under a unique millisecond suffix rather than
                        // deleted, when it reached the pgsql location at all.
                        if (Files.exists(postgresLocation)) {
                            DEFAULT_LOGGER.warn("Renaming attempted pgsql upgrade directory to pgsql-{}.", time);
                            Files.move(postgresLocation, postgresLocation.getParent().resolve("pgsql-" + time));
                        }
                        Files.move(backupUpgradeLocation, postgresLocation);
                    } catch (Exception recover) {
                        DEFAULT_LOGGER.error("Unable to restored old postgres binaries, verify backup pgsql folder under {}.", backupUpgradeLocation, recover);
                    }
                }
                //rethrow
                throw e;
            }
        } catch (Exception e) {
            // Fatal error that cannot be automatically resolved.  Query server logs to determine causality.
            DEFAULT_LOGGER.error("Unable to succesfully upgrade postgres binaries to {} due to unexpected error.", upgradeVersion, e);
            return true;
        } finally {
            try {
                if (Files.exists(tempPgsql)) {
                    IOTools.removeDirectory(tempPgsql);
                }
            } catch (Exception e) {
                DEFAULT_LOGGER.warn("Unable to remove unzipped directory at {}.", tempPgsql.toString(), e);
            }
            // The server restarts on success and on every caught failure.
            NSC.restartServer();
        }
        return true;
    }

    /**
     * Verify that the existing version of PostgreSQL is the expected version.
     * If it is, we can continue the upgrade.
     */
    private void validatePrerequisites(PostgresDB db) throws MigrationException, IOException {
        String pgBinVersion = m_params.get(PG_BIN);
        if (pgBinVersion != null && !pgBinVersion.isEmpty()) {
            // pgBin names the zip inside the shared packages directory.
            m_pgZip = new File(m_packages, pgBinVersion);
            // make sure it exists
            if (!Files.isReadable(m_pgZip.toPath())) {
                throw new MigrationException("The zip file " + m_pgZip.getCanonicalPath() + " is not readable or not a file");
            }
            //Get Current Version
            String version = db.getDBVersion();
            int majorVersion = db.getMajorVersion();
            int minorVersion = db.getMinorVersion();
            int maintenanceVersion = db.getMaintenanceVersion();
            // Prefix and suffix must equal the running major and minor numbers, and the running
            // maintenance number may be at most the configured maximum. For example, with a
            // maximum of 12, 9.4.12 passes and 9.4.13 fails.
            if (m_majorVersionPrefix != majorVersion || m_majorVersionSuffix != minorVersion || m_requiredMaxMinorVersion < maintenanceVersion) {
                String major = m_majorVersionPrefix + "." + m_majorVersionSuffix;
                throw new MigrationException("The postgres version " + version + " is not supported. The supported major version must be " + major + " with a maximum minor version of " + m_requiredMaxMinorVersion);
            }
        } else {
            throw new MigrationException("The postgres binaries " + pgBinVersion + " cannot be null or empty, fix maintenance.xml");
        }

    }

    /**
     * Ramp up the database and check the version.
     */
    private void validateUpgrade(PostgresDB db) throws SQLException, MigrationException {
        db.startupDBSystem();
        //Get Current Version
        String version = db.getDBVersion();
        int majorVersion = db.getMajorVersion();
        int minorVersion = db.getMinorVersion();
        int maintenanceVersion = db.getMaintenanceVersion();
        // Unlike the prerequisite check, the maintenance number must match exactly.
        if (m_majorVersionPrefix != majorVersion || m_majorVersionSuffix != minorVersion || m_targetMinorVersion != maintenanceVersion) {
            String exp = m_majorVersionPrefix + "." + m_majorVersionSuffix + "." + m_targetMinorVersion;
            throw new MigrationException("The postgres version " + version + " does not match the expected version " + exp);
        }
    }
}
