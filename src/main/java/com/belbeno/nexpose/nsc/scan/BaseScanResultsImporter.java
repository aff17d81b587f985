package com.belbeno.nexpose.nsc.scan;

import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.scan.ISiloScanContext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * This is the base class for versioned scan results importers.
 * It provides shared logic between the versions but leaves the version specific details to its subclasses.
 * It also defines the {@link #importResults(ISiloScanContext)} method that each subclass must provide the implementation of.
 */
public abstract class BaseScanResultsImporter {
    private static final String LOG_EXTENSION = ".log";
    /**
     * Accepts any entry whose full path string ends in ".log", so a directory with that suffix
     * passes too.
     */
    private static final DirectoryStream.Filter<Path> LOG_FILE_FILTER = new DirectoryStream.Filter<Path>() {
        public boolean accept(Path entry) throws IOException {
            return entry.toString().endsWith(LOG_EXTENSION);
        }
    };
    /**
     * The greedy prefix makes the group the digits after the last dot, e.g. "scan.log.12" gives 12
     * and "scan.log" does not match.
     */
    private static final Pattern NUMBERED_FILE_PATTERN = Pattern.compile(".*\\.(\\d+)");
    /**
     * Used with find(), so this matches any name ending in "scan.log" or "<digits>.scan.log", such
     * as "3.scan.log" or "xscan.log".
     */
    private static final Pattern TEMP_LOG_FILE_PATTERN = Pattern.compile("([0-9]+\\.)?scan\\.log$");

    /**
     * This is the primary public method called to import scan content from nse.
     *
     * @param siloScanContext the scan context of the scan being imported.
     * @throws ScanResultsImportException if the scan results could not be imported.
     */
    public abstract void importResults(ISiloScanContext siloScanContext) throws ScanResultsImportException;

    /**
     * Attempt to compress the given log file into a numbered gzip file in its parent directory.
     *
     * @param scanLog the scan log file.
     * @throws IOException if the compressing of the plain-text scan log failed for some reason.
     * @deprecated see {@link #archiveScanLogs(File)}.
     */
    @Deprecated
    protected static void archiveScanLog(File scanLog) throws IOException {
        final File scanLogsDir = scanLog.getParentFile();

        // createNewFile atomically reserves the first free slot (scan.0.log.gz, scan.1.log.gz,
        // ...), so two archivers never pick the same one; if every slot is taken nothing is
        // archived.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            File destFile = new File(scanLogsDir, "scan." + i + ".log.gz");
            if (destFile.createNewFile()) {
                // Input that is already gzipped is moved into the slot instead of being compressed
                // again.
                if (scanLog.getName().endsWith(".gz")) {
                    IOTools.moveFile(scanLog, destFile, true);
                } else {
                    IOTools.gzipFile(scanLog, destFile, true);
                }

                // Remove the leftover scan.log.gz
                File scanGZLog = new File(scanLogsDir, "scan.log.gz");
                if (scanGZLog.isFile()) {
                    // A failed delete is postponed to JVM exit rather than reported.
                    if (!scanGZLog.delete()) {
                        scanGZLog.deleteOnExit();
                    }
                }
                break;
            }
        }
    }

    /**
     * Compresses each temporary scan log file in the given directory into its own numbered gzip file.
     * @param scanDir the scanDir
     * @throws IOException if a log file could not be compressed
     */
    protected static void archiveScanLogs(File scanDir) throws IOException {
        File[] logFiles = scanDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                Matcher m = TEMP_LOG_FILE_PATTERN.matcher(pathname.getName());
                return pathname.isFile() && m.find();
            }
        });

        File scanGZLog = new File(scanDir, "scan.log.gz");
        for(File temp : logFiles) {
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                // The reserved slot keeps the source prefix: "scan.log" becomes "scan.0.log.gz"
                // and "3.scan.log" becomes "3.scan.0.log.gz".
                File destFile = new File(scanDir, temp.getName().replaceFirst("log$", i + ".log.gz"));
                if(destFile.createNewFile()) {
                    // Compresses to an unnumbered name and then moves it over the empty
                    // placeholder reserved above. For "scan.log" that name is scan.log.gz, which
                    // is removed at the end if it is left behind.
                    File destTempFile = new File(scanDir, temp.getName().replaceFirst("log$", "log.gz"));
                    IOTools.gzipFile(temp, destTempFile, true);
                    IOTools.moveFile(destTempFile, destFile, true);
                    break;
                }
            }
        }
        // remove older log file which may exist alongside the new ones
        if (scanGZLog.isFile()) {
            if (!scanGZLog.delete()) {
                scanGZLog.deleteOnExit();
            }
        }
    }

    /**
     * Archives scan.xlog and scan.xlog.ctl under scan.<scanInstance>.xlog.gz and .xlog.ctl.gz. If
     * the first target already exists, nothing is archived and no error is raised.
     */
    protected static void archiveScanXLog(File f, long scanInstance) throws IOException {
        // Compress the xlog and the xlog ctl file
        File xlog = new File(f, "scan.xlog");
        File ctl = new File(f, "scan.xlog.ctl");

        if (!xlog.exists() && !ctl.exists()) {
            LoggerConstants.DEFAULT_LOGGER.warn("Could not find files {} or {}. Not compressing.", xlog, ctl);
        } else {
            // Try to find a slot
            File dest1 = new File(f, "scan." + scanInstance + ".xlog.gz");
            if (dest1.createNewFile()) {
                File dest2 = new File(f, "scan." + scanInstance + ".xlog.ctl.gz");
                // A taken ctl slot is deleted and tried once more. If that also fails, the xlog
                // slot is released before throwing so no empty placeholder stays behind.
                if (!dest2.createNewFile()) {
                    dest2.delete();
                    if (!dest2.createNewFile()) {
                        dest1.delete();
                        throw new IOException("Could not create new file " + dest2);
                    }
                }
                LoggerConstants.DEFAULT_LOGGER.debug("Archiving imported " + xlog + " to " + dest1 + '.');
                // Compress the files
                IOTools.gzipFile(xlog, dest1, true);
                IOTools.gzipFile(ctl, dest2, true);
            }
        }
    }

    /**
     * Moves each .log file in ACES/<asset>/ into ACES.zip as <asset>/<name>.<n>, with one n shared
     * by the whole run, then deletes ACES. Does nothing if ACES is missing or is only a symlink.
     */
    protected static void archiveACESResults(Path siteDir) throws IOException {
        /**
         * EXIT EARLY - if no ACES directory exists
         */
        Path acesDir = siteDir.resolve("ACES");
        if (!Files.isDirectory(acesDir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        /**
         * GLOBAL DECLARATIONS
         */
        Set<PosixFilePermission> perms = new HashSet<>();
        // Permissions are read from the first file in ACES before anything is moved out, so the
        // zip can be given the same ones.
        boolean posixFileSystem = isPosixFileSystem(perms, acesDir);
        Path fsLocation = siteDir.resolve("ACES.zip");
        // A "jar:" URI with create=true opens ACES.zip as a filesystem and creates the file if it
        // does not exist.
        URI fsLocationURI = URI.create("jar:" + fsLocation.toUri());

        Map<String, String> env = new HashMap<String, String>();
        env.put("create", "true");
        /**
         * GLOBAL DECLARATIONS
         */

        /**
         * ADD LOGS TO THE ZIPFILE
         */
        try (FileSystem zipFS = FileSystems.newFileSystem(fsLocationURI, env)) {

            /**
             * DECLARATIONS
             */
            Path rootDir = zipFS.getRootDirectories().iterator().next();
            // An empty zip gives -1, so numbering starts at 0. With a.log.0 and b.log.2 already
            // inside, this run uses 3.
            int nextZipFileNumber = getHighestZipNumber(rootDir) + 1;
            /**
             * DECLARATIONS
             */

            try (DirectoryStream<Path> ds = Files.newDirectoryStream(acesDir)) {
                for (Path child : ds) {
                    // preparation: set up a parent directory in the zip file
                    Path zipAssetParent = rootDir.resolve(child.getFileName().toString());
                    if (!Files.exists(zipAssetParent)) {
                        Files.createDirectory(zipAssetParent);
                    }

                    // move log files from the individual asset directories to the zip file
                    try (DirectoryStream<Path> logFiles = Files.newDirectoryStream(child, LOG_FILE_FILTER)) {
                        for (Path logFile : logFiles) {
                            String name = logFile.getFileName().toString();
                            // Without REPLACE_EXISTING, a target that already exists makes the
                            // move throw.
                            Files.move(
                                    logFile,
                                    zipAssetParent.resolve(name + "." + nextZipFileNumber),
                                    StandardCopyOption.COPY_ATTRIBUTES
                            );
                        }
                    }
                }
            }
        }
        // getting here automatically closes the fs

        if (posixFileSystem) {
            // Applied only after the zip filesystem has been closed and the archive file is
            // complete.
            Files.setPosixFilePermissions(fsLocation, perms);
        }

        /**
         * DELETE THE ORIGINAL DIRECTORIES
         */
        IOTools.deleteDirectory(acesDir);
    }

    /**
     * Returns the highest numeric suffix of any file in the zip, or -1 if there are none. A file
     * without a numeric suffix throws and aborts the archive.
     */
    private static int getHighestZipNumber(Path rootDir) throws IOException {
        final MutableInt newNumber = new MutableInt(-1);
        // One matcher is reused through reset; the walk visits files one at a time on this thread.
        final Matcher matcher = NUMBERED_FILE_PATTERN.matcher("");

        Files.walkFileTree(rootDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                matcher.reset(file.getFileName().toString());
                if (matcher.matches()) {
                    // parseInt throws if the suffix is beyond int range.
                    int logFileNumber = Integer.parseInt(matcher.group(1));

                    newNumber.setValue(Integer.max(logFileNumber, newNumber.intValue()));

                    return FileVisitResult.CONTINUE;
                } else {
                    throw new IOException("Unexpected file name: " + file);
                }
            }
        });

        return newNumber.getValue();
    }

    /**
     * Returns false only when the filesystem has no POSIX permission support. A tree with no files
     * returns true and leaves perms empty.
     */
    private static boolean isPosixFileSystem(final Set<PosixFilePermission> perms, Path acesDir) throws IOException {
        boolean posixFileSystem = true;
        try {
            Files.walkFileTree(acesDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Set<PosixFilePermission> fp = Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS);
                    perms.addAll(fp);
                    return FileVisitResult.TERMINATE; // stop at first file encountered.
                }
            });
        } catch (UnsupportedOperationException e) {
            posixFileSystem = false;
        }
        return posixFileSystem;
    }
}
