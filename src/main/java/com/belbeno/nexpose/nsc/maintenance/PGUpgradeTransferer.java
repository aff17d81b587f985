/*
 * Moves a Postgres data directory from one server installation to another by running pg_upgrade
 * from the destination's bin directory. transfer builds the argument list and reports start and
 * finish messages to the parent task through the resource bundle. It then runs the process one of
 * two ways. With the win32 OSProvider the process is spawned directly, and background threads
 * drain its output into the log. Otherwise it goes through OSUtils.execAsUser with the source
 * server's configured user and password. A nonzero exit code and I/O, interrupt and OS failures
 * surface as MigrationException, while a missing executable throws IllegalArgumentException.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.google.common.base.Joiner;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.os.IOSProvider;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.os.win32.OSProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Transfers the contents of a source folder of a Postgres installation to a destination folder using pg_upgrade
 */
public class PGUpgradeTransferer implements IPostgresTranferer {

    /**
     * Receives the progress messages; its setCurrentStatus is called before and after the upgrade.
     */
    private final BaseMaintenanceTask m_parentTask;
    private final String m_productName;
    private final ResourceBundle m_resource;
    /**
     * Both versions only fill message placeholders; they do not pick the executable or its
     * arguments.
     */
    private final String m_sourcePgVersion;
    private final String m_destinationPgVersion;

    public PGUpgradeTransferer(BaseMaintenanceTask parentTask, ResourceBundle resource, String sourcePgVersion, String destinationPgVersion) {
        m_parentTask = parentTask;
        // Read once here, so every message from this instance shows the product name from
        // construction time.
        m_productName = NSC.getOEMConfig().getProductName();
        m_resource = resource;
        m_sourcePgVersion = sourcePgVersion;
        m_destinationPgVersion = destinationPgVersion;
    }

    @Override
    public void transfer(PostgresDB sourcePserver, PostgresDB destPserver) throws MigrationException {

        // The destination's bin directory supplies pg_upgrade and, on the non-win32 path, the
        // working directory.
        File binDir = destPserver.getBinDirectory();
        try {
            Process process = null;

            List<String> command = new ArrayList<String>();
            File pgUpgradeExec;
            IOSProvider os = OSUtils.getOSProvider();
            // The .exe suffix is used only with the win32 provider.
            if (os instanceof OSProvider){
                pgUpgradeExec = new File(binDir, "pg_upgrade.exe");
            } else {
                pgUpgradeExec = new File(binDir, "pg_upgrade");
            }
            // check that pg_upgrade exists
            if (!pgUpgradeExec.exists()) {
                // IllegalArgumentException is not among the caught types, so it reaches the caller
                // unwrapped.
                throw new IllegalArgumentException(pgUpgradeExec.getCanonicalPath() + " does not exist.");
            }
            command.add(canonicalizeString(pgUpgradeExec.getAbsolutePath()));
            
            // Flag pairs: -U gives the user from the destination config, -b and -B the old and new
            // bin directories, and -d and -D the old and new data directories.
            command.add("-U");
            command.add(canonicalizeString(destPserver.getConfig().getUser()));

            command.add("-b");
            command.add(canonicalizeString(sourcePserver.getBinDirectory().getAbsolutePath()));

            command.add("-B");
            command.add(canonicalizeString(destPserver.getBinDirectory().getAbsolutePath()));

            command.add("-d");
            command.add(canonicalizeString(sourcePserver.getDataDirectory().getAbsolutePath()));

            command.add("-D");
            command.add(canonicalizeString(destPserver.getDataDirectory().getAbsolutePath()));

            // The array form passes each element as its own argument rather than as one command
            // string split on spaces.
            String[] commandArray = command.toArray(new String[command.size()]);

            // Only the non-win32 branch uses these credentials.
            String su = sourcePserver.getConfig().getUser();
            String su_password = sourcePserver.getConfig().getUserPassword();

            LoggerConstants.DEFAULT_LOGGER.info("PG Upgrade Command is: " + Joiner.on(" ").join(command));

            // The bundle pattern is filled with the product name, source version and destination
            // version as arguments 0, 1 and 2.
            m_parentTask.setCurrentStatus(2, formatString(m_resource.getString("startDataTransfer"),
                    m_productName, m_sourcePgVersion, m_destinationPgVersion));

            if (os instanceof OSProvider){
                // A null environment makes the child inherit this process's environment; it runs
                // in the source server's root directory.
                process = Runtime.getRuntime().exec(commandArray, null, sourcePserver.getRootDirectory());
                InputStream is = process.getInputStream();
                InputStream es = process.getErrorStream();
                // Both streams are drained on separate threads, so the child cannot block on a
                // full output pipe while waitFor is waiting.
                consumeStream(is);
                consumeStream(es);
            } else {
                process = OSUtils.execAsUser(su, su_password, commandArray, binDir);
            }
            // Blocks until pg_upgrade exits; an interrupt while waiting is turned into a
            // MigrationException below.
            int returnValue = process.waitFor();
            if (returnValue != 0) {
                throw new MigrationException("PG Upgrade command failed with return value: " + returnValue);
            }

            m_parentTask.setCurrentStatus(2, formatString(m_resource.getString("finishDataTransfer"),
                    m_productName, m_sourcePgVersion, m_destinationPgVersion));

            LoggerConstants.DEFAULT_LOGGER.info("PG Upgrade has completed succesfully");
        } catch (IOException e) {
            throw new MigrationException("Error during PG Upgrade", e);
        } catch (InterruptedException e) {
            throw new MigrationException("Error during PG Upgrade", e);
        } catch (OSException e) {
            throw new MigrationException("Error during PG Upgrade", e);
        }
    }

    /**
     * add quotes around given argument if need be, so the arguments of pg_upgrade don't get mixed with spaces
     */
    private String canonicalizeString(String str) {
        // Example: /opt/pg data/bin comes back wrapped in quote characters, while a path without
        // spaces is returned unchanged.
        if (str.indexOf(" ") != -1) {
            return "\"" + str + "\"";
        }
        return str;
    }

    /**
     * Reads an input stream and consume the results, so the stream can clear itself and not get stuck.
     * The consuming thread is started before this method returns and it is daemonized.
     * @param is the stream to consume
     */
    private void consumeStream(final InputStream is) {
        // Logs each line at info level until end of stream, then closes the reader; a read error
        // is logged and ends the thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                BufferedReader br = null;
                br = new BufferedReader(new InputStreamReader(is));
                try {
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            LoggerConstants.DEFAULT_LOGGER.info(line);

                        }
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                    }
                } catch (IOException e) {
                    LoggerConstants.DEFAULT_LOGGER.error("Error detected during input stream consumption", e);
                }
            }
        };
        // run this in a thread
        Thread t = new Thread(task);
        // As daemon threads, these readers do not hold the JVM open if the child never closes its
        // output.
        t.setDaemon(true);
        t.start();
    }

    @Deprecated
    private String formatString(String pattern, Object... arguments ){
             // Builds a new formatter on each call, using the default locale. For example, the
             // pattern "{0} {1} to {2}" with arguments X, A and B gives "X A to B".
             MessageFormat formatter = new MessageFormat("");
             formatter.setLocale(Locale.getDefault());
             formatter.applyPattern(pattern);
             return formatter.format( arguments );
     }

}
