/*
 * Packages one scan into a ZIP archive: first a scan.properties entry holding the finish time,
 * start time, status and policy flag read from the scan repository, then each regular file found
 * directly in the directory resolved for the silo and scan. Files inside that directory's
 * "results" subdirectory are added under a results/ prefix. The File overload opens a stream and
 * hands it to the stream overload, which does all the writing.
 */
package com.belbeno.nexpose.report.exporters.scan;

import com.belbeno.io.IOTools;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.log.ScanDirectoryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class packages scan results.
 */
public class ScanExporter {

    /**
     * Writes scan resuts to specified output stream in ZIP format.
     *
     * @throws IOException
     */
    public static void exportScan(ScanID scanID, SiloID siloID, OutputStream outputStream) throws IOException {
    	
    	// Closing the ZIP stream at the end writes the archive's central directory and also closes
    	// the caller's stream, so that stream cannot be reused after this call.
    	try (ZipOutputStream zipOut = new ZipOutputStream(outputStream))
    	{
	        // Find the location of the scan.
    		SiloScanID siloScanId = new SiloScanID(siloID, (Long) scanID.getID());
	        File scanDirectory = ScanDirectoryService.getScanResultsDirectory(NexsharedAvoidUsingMeBeanProvider.getScansDirectory(), siloScanId);
    	
	        final ScanRepository scanRepository = NexsharedAvoidUsingMeBeanProvider.getScanRepository();
    	
	        // Statistics and the policy flag are read before any directory entry is written, so
	        // scan.properties is always the first entry in the archive.
	        final ScanStatistics stat = scanRepository.getScanStatistics(scanID);
	        final boolean isPolicy = scanRepository.isPolicyScan(scanID);

	        //Put scan related data to properties
	        Properties p = new Properties();
	        p.put(SCAN_END_TIME, Long.toString(stat.finishTime()));
	        p.put(SCAN_START_TIME, Long.toString(stat.startTime()));
	        p.put(SCAN_STATUS, Byte.toString(stat.status()));
	        p.put(SCAN_IS_POLICY, Boolean.toString(isPolicy));
	        ZipEntry entry = new ZipEntry(SCAN_PROPERTIES_FILE_NAME);
	        zipOut.putNextEntry(entry);
	        // store writes into the open scan.properties entry, and the next putNextEntry call
	        // ends that entry.
	        p.store(zipOut, null);
	
	    	// Iterate over the files in the scan directory and add them as entries in the ZIP file.
	    	
	    	try (final DirectoryStream<Path> scanDirectoryStream = Files.newDirectoryStream(scanDirectory.toPath()))
	    	{
	    		// Only the top level is walked, in whatever order the directory stream yields
	    		// entries; directories other than the results one are skipped.
	    		for ( final Path scanDirectoryEntry : scanDirectoryStream )
	    		{
	    			File file = scanDirectoryEntry.toFile();
	    			if ( file.isDirectory() && file.getName().equals(ARF_DIRECTORY_NAME) )
	    			{
	    				// Iterate over the ARF files and write them out as well
	    		    	try (final DirectoryStream<Path> arfDirectoryStream = Files.newDirectoryStream(file.toPath()))
	    		    	{
	    		    		for ( final Path arfDirectoryEntry : arfDirectoryStream )
	    		    		{
	    		    			File arfFile = arfDirectoryEntry.toFile();
	    		    			try (FileInputStream fis = new FileInputStream(arfFile) )
	    		    			{
	    		    				// For a file x inside results, the entry name is results/x,
	    		    				// which keeps the subdirectory in the archive layout.
	    		    				ZipEntry arfFileEntry = new ZipEntry(file.getName() + "/" + arfDirectoryEntry.toFile().getName());
	    		    				zipOut.putNextEntry(arfFileEntry);
	    		    				IOTools.pipeStream(fis, zipOut);
	    		    			}
	    		    		}
	    		    	}
	    			}
	    			else
	    			{
	    				if ( file.isDirectory() ) continue; // Skip other directories
	    				
		    			try (FileInputStream fis = new FileInputStream(file))
		    			{
		    	            // Top-level files go to the archive root under their own name; a file
		    	            // named scan.properties here would repeat an existing entry name,
		    	            // which ZipOutputStream refuses with a ZipException.
		    	            entry = new ZipEntry(scanDirectoryEntry.toFile().getName());
		    	            zipOut.putNextEntry(entry);
		    	            IOTools.pipeStream(fis, zipOut);
		    			}
	    			}
	    		}
	    	}
    	}
    }

    /**
     * Writes scan results to specified file in ZIP format.
     *
     * @throws IOException	Thrown if the stream cannot be written to.
     */
    public static void exportScan(ScanID scanID, SiloID siloID, File outputFile) throws IOException {
        // The stream is not closed here because closing the ZipOutputStream in the other overload
        // closes it.
        FileOutputStream fos = new FileOutputStream(outputFile);
        exportScan(scanID, siloID, fos);
    }

    /**
     * These are the keys written to scan.properties; both times are the long values from
     * ScanStatistics as decimal strings, and the status is its byte in decimal.
     */
    public static final String SCAN_END_TIME = "scan.end.time";
    public static final String SCAN_START_TIME = "scan.begin.time";
    public static final String SCAN_STATUS = "scan.status";
    public static final String SCAN_IS_POLICY = "scan.is.policy";
    public static final String SCAN_PROPERTIES_FILE_NAME = "scan.properties";
    
    public static final String ARF_DIRECTORY_NAME = "results";
}
