package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.fingerprint.Version;
import com.belbeno.io.AccessibleByteArrayOutputStream;
import com.belbeno.io.IOTools;
import com.belbeno.io.NullOutputStream;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.NSCConfigExporter;
import com.belbeno.nexpose.nsc.NSCConfigImporter;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.os.OSUtils;
import com.belbeno.util.SortedList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestoreTask extends BaseMaintenanceTask 
{
	/**
	 * Password used to open the restored keystores/nsc.ks after the archive has been extracted.
	 */
	private static final char [] NSC_WEB_KEYSTORE_PASSWORD = new char []
	{
		'p','l','a','c','e','h','o','l','d','e','r'
	};
	
	/**
	 * Root of the installation. Plain files are restored relative to its parent, so archive entry
	 * names carry the root directory's own name.
	 */
	private File m_rootDir;
	/**
	 * Thread currently running performTask, or null when idle. It is guarded by this object's
	 * monitor and is also read by extractFile and cancelTask.
	 */
	private Thread m_runThread;

	/* System property that skips the product compatibility check. */
	private static final String IGNORE_PRODUCT = "com.belbeno.ignore.product";

	/**
	 * Constructor.
	 * 
	 * @param rootDir The root directory of the NSC installation.
	 */
	public RestoreTask(File rootDir) 
	{
		m_rootDir = rootDir;
		
		m_type = "maintenance";
		m_name = "Restore";
		m_desc = "Perform " + NSC.getOEMConfig().getProductName() + " system restore.";

		m_bootmode = "maintenance";
		m_priority = 5;
		m_status = 1;
		m_isAutomatic = true;			/* auto-runs when needed */
		
		m_runThread = null;
	}
	
	/**
	 * Executes the restore task
     * 
     * @return true if the task successfully completed
	 */
	@Override
	public boolean performTask() 
	{
		boolean success = true;

		synchronized (this) 
		{
			// Only one restore may run per task instance. A second concurrent call fails here
			// rather than waiting.
			if (m_runThread != null) 
			{
				throw new IllegalStateException("Restore task already running");
			}
			
			m_runThread = Thread.currentThread();
        }

		long lstart = System.currentTimeMillis();


		// Every file or directory the restore creates or replaces, in the order touched. Rollback
		// walks this list, and an item with a ".bak" sibling is reverted from that sibling.
		ArrayList restoredStuff = new ArrayList(1000);


        setCurrentStatus(2, "Validating " + NSC.getOEMConfig().getProductName() + " restore task");
        
		try 
		{
			String archiveName = getParam("backupid");
			if (archiveName == null) 
			{
				setCurrentStatus(4, "The backup to restore was not specified.");
				return false;
			}
			
			File bkupDir = new File(m_rootDir, "backups");
			if (!bkupDir.exists() || !bkupDir.isDirectory()) 
			{
				setCurrentStatus(4, "The backup directory is missing.");
				return false;
			}
			
			File archive = new File(bkupDir, archiveName);
			// A result of zero or less means backupid points outside the backups directory, for
			// example through "..", so nothing is read.
			if (IOTools.under(bkupDir, archive) <= 0) 
			{
				setCurrentStatus(4, "The backup file does not reside within backup directory.");
				return false;
			}

			// Check the backup for validity and return the total uncompresed size of the files
			setCurrentStatus(2, "Verifying space requirements and integrity of archive: " + archive);
		    long sz = validateBackupZip(archive);

			// Make sure there is enough space for the restore to safely occur; fail as early
			// as possible if we have a known bad situation.
			
			long minSpaceNeeded = sz + (sz / 10L);		// Restored size plus 10% extra
			long fileSpaceNeeded = 0;

			long freeSpace;
			try 
			{
				freeSpace = OSUtils.getBytesFree(this.m_rootDir);
			} 
			catch (Throwable e) 
			{
				setCurrentStatus(4, "Cannot determine free disk space (" + e.toString() + "). The restore cannot safely proceed.");
				return false;
			}

			// Make sure there is enough remaining space
			if (freeSpace <= minSpaceNeeded) 
			{
				success = false;
				setCurrentStatus(4, "Insufficient disk space for restore (" + freeSpace + " bytes available, " + minSpaceNeeded + " bytes needed)");
				return success;
			}

			// Restore using the same backup file list that the backup task used.
			setCurrentStatus(2, "Starting " + NSC.getOEMConfig().getProductName() + " restore from " + archive);

			// Make a list of the plain files and directories we expect to restore
			SortedList backupFiles = new SortedList(new ArrayList(BackupTask.BACKUP_FILES.length + BackupTask.BACKUP_DIRS.length));
			for (int i = 0; i < BackupTask.BACKUP_FILES.length; ++i) 
			{
				backupFiles.add(BackupTask.BACKUP_FILES[i][0]);
			}

			// just open the zip and process the entries
			ZipInputStream in = null;
			try 
			{
				File rootParent = m_rootDir.getParentFile();
				File[] backupDirs = new File[BackupTask.BACKUP_DIRS.length];

				for (int i = 0; i < backupDirs.length; ++i) 
				{
					backupDirs[i] = new File(rootParent, BackupTask.BACKUP_DIRS[i][0]);
				}

				in = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
				ZipEntry info;
				// Taken from the "platformIndependent" property of INFO.txt and defaults to false.
				// It is only used after the loop, so INFO.txt may appear anywhere in the archive.
				boolean useNativePathSeparation = false;
				while ((info = in.getNextEntry()) != null) 
				{
					String entryName = info.getName();
					// Read the backup descriptor
					if (entryName.equals("INFO.txt")) 
					{
						Properties backupInfo = new Properties();
						backupInfo.load(in);
						in.closeEntry();
						useNativePathSeparation = Boolean.parseBoolean(backupInfo.getProperty("platformIndependent", "false"));
						continue;
					}
					
					// check for plain paths
					if (backupFiles.indexOf(entryName) != -1) 
					{
						// Just copy the file to its path
						extractFile(in, info, rootParent, restoredStuff);
						continue;
					}
					
					// Check for archived directories
					boolean done = false;
					for (int i = 0; i < backupDirs.length; ++i) 
					{
						// Prefix match against the first column of BACKUP_DIRS. The first matching
						// directory wins.
						if (entryName.startsWith(BackupTask.BACKUP_DIRS[i][0])) 
						{
							// Archived directory path is a match.  See if we need to archive the
							// directory first.
							File currentDir = backupDirs[i];
							// The existing directory is moved aside only on the first entry that
							// falls under it. Later entries extract into the fresh directory.
							if (!restoredStuff.contains(currentDir)) 
							{
								if (currentDir.exists()) 
								{
									// Backup this directory
									setCurrentStatus(2, "Backing up " + currentDir);
									File bkupCurrentDir = new File(currentDir.getParentFile(), currentDir.getName() + ".bak");
									if (bkupCurrentDir.exists()) 
									{
										IOTools.rmdir(bkupCurrentDir);
									}
									
									// The old directory is kept as "<name>.bak" so rollback can
									// rename it back.
									if (!currentDir.renameTo(bkupCurrentDir))
									{
										throw new IOException("Unable to back up " + currentDir);
									}
								}
								
								// Ensure this directory gets rolled back if necessary
								restoredStuff.add(currentDir);
							}
							
							// Extract the file contained within this archived directory
							extractFile(in, info, rootParent, null);
							done = true;
							break;
						}
					}
					
					if (done) 
					{
						continue;
					}

					// this is some file of which we should not restore
				}
				
				// Closed and nulled here so the finally block does not close it a second time.
				in.close();
				in = null;

				// Let's see if we can read the real keystore
				setCurrentStatus(2, "Loading restored keystore");
				File keystoreFile = new File(m_rootDir, "keystores/nsc.ks");
				
				// Remove loaded keystore manager for the restored keystore, if it has been loaded.
				KeyStoreManager.removeKeyStoreManager(keystoreFile);
				KeyStoreManager keystore = KeyStoreManager.getInstance(false, keystoreFile, NSC_WEB_KEYSTORE_PASSWORD);
				X509Certificate nscCert = null;
				RSAPrivateKey nscKey = null;
				ScanDecryptor decryptor = null;
				
				// Let's see if we can read the real configuration
				setCurrentStatus(2, "Loading restored configuration");
				File confFile = new File(m_rootDir, "conf/nsc.xml");
				InputStream confIn = new BufferedInputStream(new FileInputStream(confFile));
				NSCConfig newConfig = null;
				try 
				{
	                // Parse configuration (assume not encrypted) to get internal name
	                NSCConfigImporter importer = new NSCConfigImporter(null, null);
	                importer.parse(confIn);
	                confIn.close();
	                confIn = null;
	                
	                // Obtain related certificate/key for to decrypt configuration
	                String name = importer.getConfig().getName();
	                nscCert = (X509Certificate)keystore.getCertificate(name);
	                nscKey = (RSAPrivateKey)keystore.getPrivateKey(name);
	 
	                // Decrypt parse into new config
	                decryptor = new ScanDecryptor(nscCert, nscKey);
	                setCurrentStatus(2, "Reloading restored configuration");
					confIn = new BufferedInputStream(new FileInputStream(confFile));
	    			importer = new NSCConfigImporter(nscCert, decryptor);
	    			importer.parse(confIn);
	    			newConfig = importer.getConfig();
				}
				finally
				{
					if (confIn != null)
					{
						confIn.close();
						confIn = null;
					}
				}

				// Get DB conf and prepare for the restore
				DBConfig dbc = newConfig.getDBConfig();
				// Copies the restored credentials into the connection properties used by
				// DBManager.getDB.
				if (dbc.getUser() != null) 
				{
					dbc.setProperty("user", dbc.getUser());
					dbc.setProperty("password", dbc.getUserPassword());
				}
				
				File dbRoot = new File(m_rootDir, "nxpgsql");
				PostgresDB db = DBManager.getDB(dbc, dbRoot, false);
				setCurrentStatus(2, "Restoring " + NSC.getOEMConfig().getProductName() + " database on postgresql");
				db.restore(archive, m_rootDir, useNativePathSeparation);

				// After restore is done, change the DB password to the current console's credentials,
				// then update nsc.xml to store them.
				// Reset db password if not using platform independent backups (postgres dumps versus raw files)
				if (!useNativePathSeparation)
				{
					DBConfig nscDbConf = NSC.getConfig().getDBConfig();
					if (nscDbConf.getUser() != null) 
					{
						setCurrentStatus(2, "Starting up postgresql system to reset db password");
						db.startupDBSystem();
						setCurrentStatus(2, "Resetting database password on postgresql");
						db.resetPassword(nscDbConf.getUser(), nscDbConf.getUserPassword());
						setCurrentStatus(2, "Shutting down postgresql system after password reset");
						db.shutdownDBSystem();
						setCurrentStatus(2, "Updating db credentials to new nsc config");
						dbc.setCredentials(nscDbConf.getUser(), nscDbConf.getUserPassword());
						dbc.setProperty("user", nscDbConf.getUser());
						dbc.setProperty("password", nscDbConf.getUserPassword());
						setCurrentStatus(2, "Starting up database system with new config");
						PostgresDB newdb = DBManager.getDB(dbc, dbRoot, false);
						newdb.startupDBSystem();
						setCurrentStatus(2, "Verified new db config. Shutting down again..");
						newdb.shutdownDBSystem();
						setCurrentStatus(2, "Saving NSC config with new db credentials");
						
		                // Store a serialized copy to a buffer
		                AccessibleByteArrayOutputStream xmlBuf = new AccessibleByteArrayOutputStream(8192); 
		    			String header = "<?xml version='1.0' encoding='utf-8'?>";
		    			header += "<!-- The " + NSC.getOEMConfig().getProductName() + " Security Console configuration file -->"; 
		    			NSCConfigExporter exporter = new NSCConfigExporter(decryptor, nscCert);
		    			String xml = header + exporter.export(newConfig, true);
		    			// Sized from getBytes() with the platform default charset.
		    			xmlBuf.ensureCapacity(xml.getBytes().length);
		    			xmlBuf.writeString(xml);
		    			// Overwrites the restored conf/nsc.xml with the re-encrypted config that
		    			// now holds the current credentials.
		    			FileOutputStream restoredNSCConfPrime = new FileOutputStream(confFile);
		    			restoredNSCConfPrime.write(xmlBuf.getBuffer(), 0, xmlBuf.size());
		    			restoredNSCConfPrime.close();	
		    			xmlBuf.close();
					}
				}

				
				
				
				// Database is restored.
				// Force the web client console to re-generate the list of 
				// users, groups, and sites.
				setCurrentStatus(2, "Removing web console cache");
				
		        File htroot = new File(m_rootDir, "htroot");

				// User cache.
		        File users = new File(htroot, "users");
		        if (users.exists() && users.isDirectory())
		        {
		        	IOTools.rmdir(users);
		        }
		        
		     	//Group cache.
		        File group = new File(htroot, "group");
		        if (group.exists() && group.isDirectory())
		        {
		        	IOTools.rmdir(group);
		        }
		        
		     	// Site cache.
		        File site = new File(htroot, "site");
		        if (site.exists() && site.isDirectory())
		        {
		        	IOTools.rmdir(site);
		        }
		
		        // Temp engine storage
				setCurrentStatus(2, "Removing temp engine storage");
		        File engines = new File(m_rootDir, "engines");
		        if (engines.exists() && engines.isDirectory())
		        {
		        	IOTools.rmdir(engines);
		        }

				//Remove the local CPE dictionary checksum file, if it exists.
		        File policyDirectory = (File)SpringApplicationContextLocator.getApplicationContext().getBean("policyDirectory");
		        File dictionary = new File(policyDirectory, "cpe-dictionary.sha256");
		        // If immediate deletion fails, the file is removed when the JVM exits.
		        if (dictionary.isFile() && ! dictionary.delete())
		        {
		        	//schedule the file for deletion on exit, if it can't be deleted immediately
		        	dictionary.deleteOnExit();
		        }
		        
		        // report on what we've done
				logElapsedTime(NSC.getOEMConfig().getProductName() + " system restore completed successfully in ", lstart);
				setCurrentStatus(3, NSC.getOEMConfig().getProductName() + " system restore completed. The Security Console will automatically restart, and then you can resume normal operations.");
				// Pauses four seconds after publishing the completion status, then restarts the
				// console.
				Thread.sleep(4000L);
				
				// Restart the console
				NSC.restartServer();
			}
			finally 
			{
				if (in != null) 
				{
					in.close();
				}
			}
		}
		catch (Throwable t) 
		{
			success = false;
			LoggerConstants.DEFAULT_LOGGER.error("Failed " + NSC.getOEMConfig().getProductName() + " restore: ", t);
			setCurrentStatus(2, NSC.getOEMConfig().getProductName() + " restore failed: " + t.getMessage());
			
			// 	rollback each directory we worked on
			if (restoredStuff.size() > 0) 
			{
				setCurrentStatus(2, "Rolling back changes");
				// Walks in insertion order: each item is deleted, then its ".bak" is renamed back.
				// Items with no ".bak" were newly created and are only removed.
				for (Iterator iter = restoredStuff.iterator(); iter.hasNext();) 
				{
					// Restore the backup if we made one.
					File currentObj = (File)iter.next();
					File bkupObj = new File(currentObj.getParentFile(), currentObj.getName() + ".bak");
					if (currentObj.exists()) 
					{
						// We must delete because the existence of .bak file implies it's there.
						if (currentObj.isDirectory()) 
						{
							IOTools.rmdir(currentObj);
						}
						else 
						{
							currentObj.delete();
						}					
					}
					
					if (bkupObj.exists()) 
					{
						setCurrentStatus(2, "  Reverting " + currentObj);
						bkupObj.renameTo(currentObj);
					}
					else 
					{
						setCurrentStatus(2, "  Removed " + currentObj);
					}
				}
			}
			
			setCurrentStatus(4, NSC.getOEMConfig().getProductName() + " restore rolled back on failure: " + t.getMessage());
		}
		finally 
		{
			// Clearing the run thread and calling notifyAll releases any cancelTask waiting on
			// this object.
			synchronized (this) 
			{
				if (m_runThread != null) 
				{
					if (m_runThread.isInterrupted()) 
					{
						LoggerConstants.DEFAULT_LOGGER.info("Restore thread was interrupted after completion, ignoring.");
					}
					
					m_runThread = null;
					this.notifyAll();
				}
			}
		}
		
		return success;
	}



    /**
     * Validate backup and return the space it needs.
     *
     * @param      archive       Backup file.
     * @return     Total number of bytes for the uncompressed files.
     * @exception  IOException   Something bad happened.
     */
	public static long validateBackupZip(File archive) throws IOException 
	{
		if (!archive.exists() || !archive.isFile() || !archive.canRead()) 
		{
			throw new RuntimeException("The backup file cannot be accessed.");
		}

		// Interrupt checks use the calling thread, so cancelling the restore also stops
		// validation.
		Thread parentThread = Thread.currentThread();

		long totalCount = 0;
		ZipInputStream in = null;
		
		try 
		{
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
			ZipEntry entry;
			boolean validBackup = false;

			NullOutputStream nullDevice = NullOutputStream.getInstance();

			while ((entry = in.getNextEntry()) != null) 
			{
                // Check for interrupt
                if (parentThread.isInterrupted()) 
                {
                    throw new RuntimeException("Restore operation interrupted.");
                }

				String name = entry.getName();

				if (name.equals("INFO.txt")) 
				{
					Properties props = new Properties();
					props.load(in);
					in.closeEntry();

					String product = props.getProperty("product", "");
					String thisProduct = NSC.getOEMConfig().getProductName() + " Security Console";
					
					// The "com.belbeno.ignore.product" system property set to "true" skips the
					// product check. Parsing an unset property yields false.
					if (!(Boolean.parseBoolean(System.getProperty(IGNORE_PRODUCT)) || 
						isCompatibleProduct(thisProduct, product))) 
					{
						throw new RuntimeException("Restore from product \"" + product + "\" to \"" + thisProduct + "\" is not supported");
					}

					String backupVersion = props.getProperty("version", "");
					// Never null because of the "" default, so only an empty value fails.
					if (backupVersion == null || backupVersion.length() == 0) 
					{
						throw new RuntimeException("Backup version is missing from descriptor file");
					}

					Version v1 = new Version(backupVersion);
					Version v2 = new Version(NSC.getVersionString());
					// Backups from a newer version than the running console are rejected. Equal or
					// older versions pass.
					if (v2.compareTo(v1) < 0) 
					{
						throw new RuntimeException("Backup is from unsupported version: " + backupVersion);
					}	
					
					validBackup = true;
					continue;
				}

				/* write the file to /dev/null, just to check for problems */
				long count = IOTools.copyStream(in, nullDevice, entry.getSize());
				in.closeEntry();
				
				// Empty files and directory entries add nothing to the total.
				if (count > 0) 
				{
					// if we wrote some bytes, round this up to the next 16K boundary
					// for a fair estimate of space needed to real files
					count += 16384L;
					// Rounds up to a multiple of 16384 by adding one block and clearing the low 14
					// bits. For example, 100 gives 16384, and 16384 gives 32768.
					count = (count & (0xFFFFFFFFFFFFFFFFL - 0x3FFFL));
					totalCount += count;
				}
			}

			// The check happens only after all entries are read, so an archive without INFO.txt is
			// rejected even if every entry decompressed.
			if (! validBackup) 
			{
				throw new RuntimeException("Missing backup descriptor file");
			}
		}
		finally 
		{
			if (in != null) 
			{
				in.close();
			}
		}
		    	
		return totalCount;
	}
	
	
	/**
	 * Extracts a file from the input stream and saves it relative to the
	 * specified root directory.
	 * 
	 * @param zin The input stream from the zip file.
	 * @param zipInfo The zip information for the new file.
	 * @param dest The destination directory of the file.
	 * @param backupList The list of previous saves during the restore.
	 * 
	 * @throws IOException
	 */
	protected void extractFile(ZipInputStream zin, ZipEntry zipInfo, File dest,
			ArrayList<File> backupList) throws IOException 
	{
		// Check if we need to shutdown this file copy
		synchronized (this) 
		{
			// Throwing here, under the lock, lets performTask's catch roll back what has been
			// extracted so far.
			if (m_runThread != null && m_runThread.isInterrupted()) 
			{
				// We must roll back from here.
                throw new RuntimeException("Restore operation interrupted.");
			}
		}

		String path = zipInfo.getName();
		Path p = Paths.get(path);

	
	
		// Entries whose path would land outside dest are skipped and logged, not written.
		if (IOTools.notUnder(p, dest.toPath()))
		{
			setCurrentStatus(2, "  Invalid file path");
			// Replace CR, LF and TAB so the entry name cannot forge log lines.
    		LoggerConstants.DEFAULT_LOGGER.warn("Skipping invalid file found during restore: {}",path.replace('\t', ' ').replace('\n',' ').replace('\r', ' '));
		}
		else
		{
			// see if we need to store the existing file
			setCurrentStatus(2, "  Restoring file: " + path);
			
			File outfile = new File(dest, path);
			
			// Only directories this call creates are recorded, so rollback never deletes a
			// directory that already existed.
			if (zipInfo.isDirectory()) 
			{
				if (!outfile.exists()) 
				{
					outfile.mkdirs();
					if (backupList != null) 
					{
						backupList.add(outfile);
					}
				}
			}
			else 
			{
				// An existing file is moved to "<name>.bak", replacing any older ".bak", so
				// rollback can put it back.
				if (outfile.exists()) 
				{
					File bkupFile = new File(outfile.getParentFile(), outfile.getName() + ".bak");
					if (bkupFile.exists()) 
					{
						bkupFile.delete();
					}
					
					if (!outfile.renameTo(bkupFile))
					{
						throw new IOException("Unable to back up " + outfile);
					}
				}
				else 
				{
					File parentFile = outfile.getParentFile();
					if (!parentFile.exists()) 
					{
						parentFile.mkdirs();
						if (backupList != null) 
						{
							backupList.add(parentFile);
						}
					}
				}
				
				// record the restore so it can be undone
				if (backupList != null) 
				{
					// Recorded even when the file already existed: rollback deletes the restored
					// copy and then renames the ".bak" back.
					backupList.add(outfile);
				}
				
				// finally, copy the content
				FileOutputStream fout = new FileOutputStream(outfile);
				IOTools.copyStream(zin, fout, zipInfo.getSize());
				fout.close();
				zin.closeEntry();
			}
		}
	}
	
	
	/**
	 * Cancels the restore, if possible.
	 * 
	 * @return true if the cancel was successful, false otherwise.
	 */
	@Override
	public boolean cancelTask() {
		synchronized (this) 
		{
			// Interrupts the run thread and waits until performTask clears it. Returns false only
			// if the caller is interrupted while waiting.
			while (m_runThread != null) 
			{
				m_runThread.interrupt();
				try 
				{
					this.wait();
				}
				catch (InterruptedException ie) 
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Returns true if two products can reconcile their handing of data.
	 * 
	 * @param from The product to copy data from.
	 * @param to The product to copy data to.
	 * 
	 * @return true if the data can be copied safely between product lines.
	 */
	private static boolean isCompatibleProduct(String from, String to) 
	{
		// Any two names from RAPID7_PRODUCT_NAMES are compatible, and otherwise the names must be
		// equal. The test is symmetric, so argument order does not change the result.
		if (from == null || to == null) 
		{
			return false;
		}
		else if (OEMConfig.RAPID7_PRODUCT_NAMES.contains(from) && OEMConfig.RAPID7_PRODUCT_NAMES.contains(to)) 
		{
			return true;
		}
		else 
		{
			return from.equals(to);
		}
	}
}
