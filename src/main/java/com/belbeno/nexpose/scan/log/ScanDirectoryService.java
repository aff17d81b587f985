package com.belbeno.nexpose.scan.log;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.IScanDataServiceProvider;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * Lays out result directories as scans/[silo]/[subgroup]/[scan] and hands out scan IDs for each
 * silo. Only non-default silos get their own folder.
 */
public class ScanDirectoryService
{
    /**
     * Holds the next unused scan ID for each silo and is shared by all instances. A silo's entry
     * is filled from disk the first time that silo is seen. Access is guarded by synchronizing on
     * the map, and a null silo is a valid key.
     */
    private static Map<SiloID,Long> ms_nextScanIDMap = new HashMap<>();
    private IScanDataServiceProvider m_scanDataServiceProvider;

    private ISiloIDProvider m_siloIDProvider;

    /* Constructor */
    public ScanDirectoryService()
    {
       super();
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo ID provider cannot be null.");
    }

    public void setScanDataServiceProvider(IScanDataServiceProvider scanDataServiceProvider)
    {
        m_scanDataServiceProvider = java.util.Objects.requireNonNull(scanDataServiceProvider, "The master scan manager parameter cannot be null");
    }

    public ISiloIDProvider getSiloIDProvider()
    {
        return m_siloIDProvider;
    }

    /**
     * Returns the directory to store the scan logs. The scan logs are stored
     * within a sub-directory named <code>scans</code>. If the directory does not
     * exist, it is created. This is a convenience method to be used by other
     * objects.
     * @param dataDirectory the data directory of the Scan Engine.
     * @return The directory to store scan logs.
     */
    public static File getScansDirectory (File dataDirectory) throws IOException
    {
        final File scansDirectory = new File(dataDirectory, "scans");
        // createDirectories also creates missing parents and does not fail if the directory
        // already exists.
        if (Files.notExists(scansDirectory.toPath()))
        {
            Files.createDirectories(scansDirectory.toPath());
        }
        return scansDirectory;
    }


    /**
     * Returns the directory to store scan results for a scan with the specified scan ID.
     *
     * @param scansDirectory The overall directory in which scan results are stored.
     * @param scanID         The scan ID for the scan for which the results directory should be returned.
     * @return A directory in which to store scan results for a scan with the specified scan ID.
     */
    public static File getScanResultsDirectory(File scansDirectory, ScanID scanID) 
    {
        // A plain ScanID carries no silo, so its results go in the default silo directory.
        SiloID siloID = null;
        if (scanID instanceof SiloScanID)
        {
            siloID = ((SiloScanID)scanID).getSiloID();
        }
        return getScanResultsDirectory(scansDirectory, scanID, siloID);
    }
    
    /**
     * Returns the directory to store scan results for a scan with the specified scan ID.
     * 
     * @param scansDirectory    The overall directory in which scan results are stored.
     * @param scanID            The scan ID for the scan for which the results directory should be returned.
     * @param siloID            The siloID for the scan.
     * @return A directory in which to store scan results for a scan with the specified scan ID.
     */
    public static File getScanResultsDirectory(File scansDirectory, ScanID scanID, SiloID siloID)
    {
        // The cast expects a Long-valued ScanID. mkdirs creates the subgroup and scan directories
        // if they are missing.
        File scanResultsDirectory = getScanResultsDirectory((Long) scanID.getID(), getSiloScanDir(scansDirectory, siloID));
        scanResultsDirectory.mkdirs();
        return scanResultsDirectory;
    }

    /**
     * Returns the scan result directory for a scan with the specified scan ID.
     *
     * @param id   The ID of the scan to for which the results directory should be returned.
     * @param dir  The parent directory for the scan results directory.
     * @return The scan result directory for a scan with the specified scan ID.
     */
    public static File getScanResultsDirectory(long id, File dir){
        // Scan 42 (0x2A), for example, yields dir/00000000/000000000000002A. getNextScanIdentifier
        // parses this 16-digit hex name back into an ID.
        return new File( getScanSubGroupDir(id, dir), String.format("%016X", id));
    }

    /**
     * IDs 0 to 30999 go in 00000000, and ID 31000 starts 00000001.
     */
    public static File getScanSubGroupDir(long id, File dir){
        // Every 31000 scans are grouped into one subgroup directory.
        return new File(dir, String.format("%08X", id/31000));
    }

    /**
     * Returns a new scan identifier.
     *
     * @param scansDirectory The overall directory in which scan results are stored.
     * @param siloID         A {@link SiloID} for which a scan ID is requested.
     * @return A new scan identifier.
     */

    public static synchronized ScanID getNextScanID(File scansDirectory, SiloID siloID)
    {
        // The method is static and synchronized on the class, so IDs are issued one at a time
        // across all instances.
        return getNextScanIdentifier(scansDirectory, siloID);
    }

    /**
     * Returns the location of the scan logs for a scan with the specified scan ID.
     *
     * @param  scanID A unique identifier of the scan.
     * @return The directory in which the logs for the specified scan are stored.
     * @throws IOException Thrown if the scan log directory cannot be determined.
     */
    public File getScanLogFolder(SiloScanID scanID) throws IOException
    {
        // A null ID gives null. The result is also null when the data service has no log file for
        // the scan.
        if (scanID == null) {
            return null;
        }
        File scanLogFolder = null;
        File file = m_scanDataServiceProvider.getScanDataService().getScanLog(scanID);
        if (file != null)
        {
            scanLogFolder = file.getParentFile();
        }
        return scanLogFolder;
    }

    /**
     * Returns a directory for a particular silo for scan ID tracking and scan
     * results storage.
     *
     * @param scansDirectory The overall directory in which scan results are stored.
     * @param siloID The siloID for which to find the associated scan directory
     * @return A {@link File} for the directory specific to the given siloID
     */
    private static File getSiloScanDir(File scansDirectory, SiloID siloID)
    {
        //Only change the path for non-default siloID 
        if (siloID == null || siloID.isDefaultSiloID())
        {
            return scansDirectory;
        }
        // Silo folders are named by SiloID.toString(). Results already on disk are found only
        // while that string stays the same.
        return new File(scansDirectory, siloID.toString());
    }

    /**
     * Returns the scan ID for the scan (The index of the scan) and remembers the
     * following index for the next scan of the silo. The first time a silo is seen,
     * the index is derived from the highest existing scan directory.
     *
     * @param scansDirectory The overall directory in which scan results are stored.
     * @param siloID The silo ID requesting the ID
     * @return  The next scan ID.
     */
    private static synchronized ScanID getNextScanIdentifier(File scansDirectory, SiloID siloID)
    {
        Long nextScanID = null;
        synchronized(ms_nextScanIDMap) {
            nextScanID = ms_nextScanIDMap.get(siloID);
            if(nextScanID == null) {
                File siloScanDir = getSiloScanDir(scansDirectory, siloID);
                // Starting at 1 means a silo with no scan directories gets 2 as its first ID.
                long maxScanID = 1L;
                if(siloScanDir.isDirectory()) {
                    // The patterns match only names built by getScanSubGroupDir and
                    // getScanResultsDirectory. Other files and folders are ignored.
                    File[] scanSubgroupDirs = siloScanDir.listFiles((FileFilter) new RegexFileFilter("^[0-9A-Fa-f]{8}$"));
                    for(File subdir : scanSubgroupDirs) {
                        if(subdir.isDirectory()) {
                            File[] scanDirs = subdir.listFiles((FileFilter) new RegexFileFilter("^[0-9A-Fa-f]{16}$"));
                            for(File scanDir : scanDirs) {
                                long scanIDint;
                                try {
                                    // Sixteen hex digits above 7FFFFFFFFFFFFFFF overflow a signed
                                    // long and end up in the catch.
                                    scanIDint = Long.parseLong(scanDir.getName(), 16);
                                    if(scanIDint > maxScanID) { maxScanID = scanIDint; }
                                } catch(NumberFormatException e) {
                                    // This shouldn't happen. How did it end up in this directory?
                                    LoggerConstants.DEFAULT_LOGGER.error("Unexpected scan directory: %s", scanDir.getName(), e);
                                }
                            }
                        }
                    }
                }
                // This is the ID after the highest one on disk; a directory named 000000000000002A
                // gives 43.
                nextScanID = maxScanID + 1L;
            }
            // The map stores the ID after the one being handed out, so later calls skip the disk
            // scan. Handing out 43 stores 44.
            ms_nextScanIDMap.put(siloID, nextScanID+1L);
        }
        return new SiloScanID(siloID, nextScanID);
    }

}
