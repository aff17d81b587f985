package com.belbeno.nexpose.migration;

import com.google.common.base.Strings;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.os.OSUtils;
import com.belbeno.os.win32.OSProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;

/**
 * This class provides a service for preparing a NSC system and database for
 * migration.
 *
 * Before a migration it verifies that the database is local, that the
 * architecture is supported, that the schema version is recent enough, that
 * there is enough disk space and that a recent backup of the NSC exists.
 */
@Service
public class DBMigrationService {

    public static final String SUPPORTED_POSTGRES_VERSION = "9.4.1";

    public static final String NXPGQL_OLD = "nxpgsql-backup";

    public static final String NXPGSQL_TEMP = "nxpgsql-temp";
    /**
     * Counted in days. A backup this many days old or older fails the check.
     */
    private static final int BACKUP_RECENT_FOR_MIGRATION = 3;
    /**
     * Counted in days after the release date, up to the migration deadline.
     */
    private static final int MIGRATION_GRACE_PERIOD = 90;
    /**
     * Space reserved for the write-ahead log, about 1.6 GB.
     */
    private static final long WRITE_AHEAD_LOG_SIZE = 1717986918L;
    /**
     * First release of the software with the PG upgrade. The migration deadline is
     * MIGRATION_GRACE_PERIOD days after this date.
     */
    private static final String PG_MIGRATION_RELEASE_DATE = "2015-05-27";
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private AdministrationRepository m_administrationRepository;
    private IUserIDProvider m_userIDProvider;
    private File m_nscRootDir;
    private PostgresDB m_postgresDB;
    private IDBMigrator m_migrator;

    public void setAdministrationRepository(AdministrationRepository administrationRepository)
    {
        m_administrationRepository = administrationRepository;
    }

    public void setUserIDProvider(IUserIDProvider userIDProvider)
    {
        m_userIDProvider = Objects.requireNonNull(userIDProvider, "The user ID provider parameter cannot be null");
    }

    public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository)
    {
        m_userPrivilegeRepository = Objects.requireNonNull(userPrivilegeRepository, "The user privilege repository parameter cannot be null.");
    }

    public void setNscRootDirectory(File nscRootDirectory) throws IOException
    {
        m_nscRootDir = Objects.requireNonNull(nscRootDirectory, "The nsc root dir cannot be null.");
    }

    public void setNexposeDatabase(PostgresDB postgresDB)
    {
        m_postgresDB = Objects.requireNonNull(postgresDB, "The postgres database cannot be null.");
    }

    public void setDbMigrator(IDBMigrator dbMigrator)
    {
        m_migrator = dbMigrator;
    }

    /**
     * This method estimates the space required for the migration: the database size
     * multiplied by 1.3 as a precaution, plus the space for the write-ahead log.
     *
     * @return The estimate of the required space to create a PG database with the proper log size
     * and expected DB size.
     * @throws DBMigrationException if the required space can't be reliably detected.
     */
    public long getRequiredSpace() throws DBMigrationException
    {
        try
        {
            // Example: a 10 GB database needs 13 GB plus the write-ahead log reserve, about 14.6
            // GB in all. The cast drops any fraction of a byte.
            return (long)((m_postgresDB.getSize() * 1.3) + WRITE_AHEAD_LOG_SIZE);
        }
        catch (SQLException e)
        {
            throw new DBMigrationException("Failed to obtain the size of the database.", e);
        }
    }

    /**
     * This method retrieves the latest backup date of the system, read from the INFO.txt
     * entry of the ZIP backup files.
     *
     * @return a LocalDate with the date of the most recent ZIP backup file. If no backup is found, it will
     * return null
     * @throws DBMigrationException if the last backup can't be retrieved
     */
    public LocalDate getLastBackupDate() throws DBMigrationException
    {
        File backupDirectory = new File(m_nscRootDir, "backups");
        LocalDate backupDate = null;
        // Only files ending in .zip are read. An archive with no INFO.txt entry leaves the result
        // unchanged.
        Collection<Path> backupFiles = IOTools.findFiles(backupDirectory.toPath(), path -> path.toString().endsWith(".zip"));
        for (Path backup : backupFiles)
        {
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(backup.toFile()))))
            {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null)
                {
                    if ("INFO.txt".equals(ze.getName()))
                    {
                        Properties info = new Properties();
                        // The stream ends at the end of the current entry, so only INFO.txt is
                        // parsed here.
                        info.load(zis);
                        // "time" holds epoch milliseconds and is turned into a date in the
                        // server's default zone. A missing or non-numeric value throws
                        // NumberFormatException.
                        LocalDate zipBackupDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(info.getProperty("time"))), ZoneId
                                .systemDefault()).toLocalDate();
                        if (backupDate == null || zipBackupDate.isAfter(backupDate))
                        {
                            backupDate = zipBackupDate;
                        }
                        // Only the first INFO.txt of each archive is used.
                        break;
                    }
                    zis.closeEntry();
                }
            }
            catch (IOException | NumberFormatException e)
            {
                // One unreadable archive fails the whole lookup instead of being skipped.
                throw new DBMigrationException(e);
            }
        }
        return backupDate;
    }

    /**
     * This method checks for the possibility to migrate the database and then lets the migrator
     * prepare the migration.
     *
     * @throws DBMigrationException if the database can't be prepared for migration
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void prepareDatabaseMigration() throws DBMigrationException
    {
        // Validation runs first, so the migrator is never asked to prepare after a failed check.
        validateForMigration();
        m_migrator.prepareDBMigration();
    }

    /**
     * This method estimates the time it takes to execute a full migration. We do this by copying the htroot folder and timing
     * how long it takes. We also know how much space that is vs the database size. We will also note it in the logs so that
     * we can be aware of the migration downtime.
     *
     * @return the estimation of how much time it takes to execute the server migration.
     */
    public Duration getEstimatedMigrationTime() throws DBMigrationException
    {
        File testMigrationDirectory = new File(m_nscRootDir, "htroot-temp");
        try
        {
            // The copy time is scaled by dbSize / htrootSize. Example: 2 GB of htroot copied in 40
            // s with a 20 GB database gives 400 s. The ratio uses floating-point division.
            long htrootSize = getHtrootFolderSize();
            long dbSize = m_postgresDB.getSize();
            long startTime = System.currentTimeMillis();
            FileUtils.copyDirectory(new File(m_nscRootDir, "htroot"), testMigrationDirectory);
            long time = System.currentTimeMillis() - startTime;
            // A copy that takes under one second counts as one second in the logged speed.
            LoggerConstants.DEFAULT_LOGGER.info("The data copying speed measured at: {} MG/second", (htrootSize / 1024 / 1024 / Math.max(1L, time / 1000)));
            return Duration.ofMillis((long) (time * ((double) dbSize / Math.max(1L, htrootSize))));
        }
        catch (IOException | SQLException e)
        {
            throw new DBMigrationException(e);
        }
        finally
        {
            // The test copy is removed even when measuring fails. A failed delete is only logged,
            // so it never replaces the result or the original exception.
            try
            {
                FileUtils.deleteDirectory(testMigrationDirectory);
            }
            catch (IOException e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Failed to delete the temp folder {}", testMigrationDirectory.getPath());
            }
        }
    }

    /**
     * This method determines whether the current user, if a super user, needs to pay attention to the
     * migration, because it is not complete yet or old PostgreSQL folders still exist.
     *
     * @return true if the user is a super user and migration or clean up still needs to be done, false otherwise
     */
    public boolean isMigrationAttentionRequired()
    {
        // Users who are not super users never get the prompt. For super users, either an
        // unfinished migration or leftover folders triggers it.
        return m_userPrivilegeRepository.getSiloUser(m_userIDProvider.getID()).isSuperUser()
                && (!isMigrationComplete() || oldPostgresFolderExists());
    }

    /**
     * This method determines whether migration is complete. This does not check if temporary folders
     * are removed. That is done by other methods.
     *
     * @return true if migration is complete, false otherwise.
     */
    public boolean isMigrationComplete()
    {
        // Only an exact match with SUPPORTED_POSTGRES_VERSION counts as complete. Any other
        // string, or null, does not.
        return SUPPORTED_POSTGRES_VERSION.equals(m_administrationRepository.getCurrentDBMSVersion());
    }

    public LocalDate getPostgresMigrationReleaseDate()
    {
        // An unset or empty property falls back to the built-in date. Any other value must be
        // yyyy-MM-dd, or parse throws DateTimeParseException.
        String overridedMigrationReleaseDate = System.getProperty("com.belbeno.nsc.migration.releaseDate");
        if (Strings.isNullOrEmpty(overridedMigrationReleaseDate))
        {
            overridedMigrationReleaseDate = PG_MIGRATION_RELEASE_DATE;
        }

        return LocalDate.parse(overridedMigrationReleaseDate, DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public String getCurrentPostgresVersion()
    {
        return m_administrationRepository.getCurrentDBMSVersion();
    }

    public int getDaysUntilMigrationDeadline()
    {
        if (!isMigrationComplete())
        {
            // Example: 100 days after the release date this gives 90 - 100 = -10, so the value
            // goes negative once the deadline has passed.
            return MIGRATION_GRACE_PERIOD - (int) ChronoUnit.DAYS.between(getPostgresMigrationReleaseDate(), LocalDate.now());
        }
        else
        {
            // Returns -1 once the migration is complete, whatever the date.
            return -1;
        }
    }

    /**
     * This method cleans up the nxpgsql backup and temporary folders of an old migration.
     *
     * @return true if the clean up was successful, false otherwise
     * @throws IllegalStateException if the migration is not complete yet
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public boolean cleanUpOldPostgres()
    {
        // Old folders are removed only after the version matches.
        if (!isMigrationComplete())
        {
            throw new IllegalStateException("Should not clean up temporary data before the migration is completed.");
        }
        AtomicBoolean wasCleanUpSuccessful = new AtomicBoolean(true);
        // Every root entry whose name starts with either prefix is deleted. A failure is recorded
        // and the remaining entries are still tried.
        Arrays.asList(m_nscRootDir.listFiles((dir, name) -> name.startsWith(NXPGQL_OLD) || name.startsWith(NXPGSQL_TEMP))).forEach(dir ->
        {
            try
            {
                FileUtils.deleteDirectory(dir);
            }
            catch (Exception e)
            {
                wasCleanUpSuccessful.set(false);
            }
        });
        return wasCleanUpSuccessful.get();
    }

    /**
     * A method that only determines whether or not an old PostgreSQL folder exists.
     *
     * @return true if there is an old PostgreSQL folder or false otherwise.
     */
    public boolean oldPostgresFolderExists()
    {
        // Uses the same prefix match as cleanUpOldPostgres, so true means cleanup has something to
        // remove.
        return m_nscRootDir.list((dir, name) -> name.startsWith(NXPGQL_OLD) || name.startsWith(NXPGSQL_TEMP)).length > 0;
    }

    /**
     * This method checks if the backup is recent enough for migration in case the database goes through a recovery during the migration.
     *
     * @param lastBackupDate the last backup date that is expected to be recent enough prior to executing a migration.
     * @return true if the backup is recent enough, false otherwise
     */
    public boolean isBackupRecentEnoughtForMigration(LocalDate lastBackupDate) throws DBMigrationException
    {
        String value = System.getProperty("com.belbeno.ignore.migration.backup");
        // "true" in any case skips the age check entirely, even when no backup exists.
        if (value != null && value.equalsIgnoreCase("true"))
        {
            return true;
        }
        if (lastBackupDate == null)
        {
            return false; //We can't compare if we don't have the date
        }
        // Example: a backup from 2 days ago passes (2 < 3). One from 3 days ago fails.
        return ChronoUnit.DAYS.between(lastBackupDate, LocalDate.now()) < BACKUP_RECENT_FOR_MIGRATION; //Something very recent.
    }

    private int getDBSchemaVersion() throws Throwable
    {
        // The repository call is run through an AdminGlobalTask and waited for. Anything it throws
        // reaches validateForMigration as a Throwable.
        AdminGlobalTask<Integer> globalTask = new AdminGlobalTask<>("get-db-schema-version", new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                return m_administrationRepository.getDBSchemaVersion();
            }
        });
        return globalTask.runSynchronously();
    }

    /**
     * This method scans the htroot folder and returns the size in bytes
     *
     * @return The size of the htroot folder
     * @throws IOException if the folder is not found or the operation fails.
     */
    private long getHtrootFolderSize() throws IOException
    {
        Path htrootPath = m_nscRootDir.toPath().resolve("htroot");
        final AtomicLong size = new AtomicLong(0);

        // Only sizes passed to visitFile are added. Directories themselves add nothing.
        Files.walkFileTree(htrootPath, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            {
                size.set(size.longValue() + attrs.size());
                return FileVisitResult.CONTINUE;
            }
        });
        return size.longValue();
    }


    /**
     * Checks run in this order and stop at the first failure, each with its own ErrorCode. Host,
     * architecture and version checks come before the schema query, the size estimate and the
     * backup scan.
     */
    private void validateForMigration() throws DBMigrationException
    {
        try
        {
            if (!NetUtils.isLocalAddress(NetUtils.parseAddress(m_postgresDB.getConfig().getHost())))
            {
                throw new DBMigrationException(DBMigrationException.ErrorCode.EXTERNAL_DATABASE);
            }
            // Under the win32 OSProvider only amd64 is accepted. Other providers skip this check.
            if (OSUtils.getOSProvider() instanceof OSProvider && !"amd64".equals(System.getProperty("os.arch")))
            {
                throw new DBMigrationException(DBMigrationException.ErrorCode.UNSUPPORTED_ARCHITECTURE);
            }
            if (isMigrationComplete())
            {
                throw new DBMigrationException(DBMigrationException.ErrorCode.VERSION_UP_TO_DATE);
            }
            if (getDBSchemaVersion() < 155)
            {
                throw new DBMigrationException(DBMigrationException.ErrorCode.INVALID_SCHEMA_VERSION);
            }
            if (!checkSpaceAvailability())
            {
                throw new DBMigrationException(DBMigrationException.ErrorCode.NOT_ENOUGH_SPACE);
            }
            if (!isBackupRecentEnoughtForMigration(getLastBackupDate()))
            {
                throw new DBMigrationException(DBMigrationException.ErrorCode.BACKUP_NOT_RECENT_ENOUGH);
            }
        }
        catch (DBMigrationException e)
        {
            // Coded exceptions pass through unchanged. Anything else, including runtime errors, is
            // wrapped without an error code.
            throw e;
        }
        catch (Throwable e)
        {
            throw new DBMigrationException(e);
        }
    }

    private boolean checkSpaceAvailability() throws DBMigrationException
    {
        // Usable space must strictly exceed the estimate. An exact match counts as not enough.
        return m_nscRootDir.getUsableSpace() - getRequiredSpace() > 0;
    }
}
