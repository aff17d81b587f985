/*
 * Builds a dated zip archive of console files, directories and the Postgres database, then
 * restarts the console when the archive is complete. performTask records the running thread and
 * picks an unused file name under the root's backups directory. It writes an INFO.txt properties
 * entry first, then the files in BACKUP_FILES, the directories in BACKUP_DIRS, and last the
 * database dump through the database object. Paths in both tables are resolved against the parent
 * of the root directory and stored in the zip relative to it. cancelTask interrupts the recorded
 * thread, appendFile checks that interrupt before each file, and any failure deletes the partial
 * archive.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.admin.BackupPostgresVersion;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.scheduler.SystemRestartJobNSCProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Maintenance task that backs up configuration files, directories and the
 * database into a zip archive, then restarts the console.
 */ 
public class BackupTask extends BaseMaintenanceTask {
  /**
   * Each row is {path relative to the parent of the root directory, label}; only column 0 is read
   * for files, and appendFile skips a path that does not exist.
   */
  static final String[][] BACKUP_FILES = {
    {"nsc/conf/nsc.xml", "NSC configuration"},
    {"nsc/conf/userdb.xml", "User db"},
    {"nse/conf/consoles.xml", "Authorized consoles"},
    {"nse/conf/nse.xml", "NSE configuration"},
    {"plugins/conf/malware.sha256", "Malware checksum"},
    {"plugins/conf/exploits.sha256", "Exploit checksum"},
    {"plugins/conf/correlation.sha256", "Correlation checksum"},
    {"nsc/conf/oem.xml", "OEM configuration"},
    {"nsc/exposure-analytics.sp", "EA signed SAML assertion"},
    {"nsc/service-provider-registry", "Service provider registry"},
    {"nsc/conf/secrets.properties", "EA Collector Shared Secret"}
  };
  /**
   * Rows have the same {relative path, label} shape as BACKUP_FILES, but here the label also feeds
   * the status message shown before each directory is zipped, and files ending in .bak inside
   * these directories are excluded.
   */
  static final String[][] BACKUP_DIRS = {
    {"nsc/licenses", "Licenses"},
    {"nsc/keystores", "NSC keystores"},
    {"nse/keystores", "NSE keystores"},
    {"shared/reportImages", "Report images"},
    {"shared/reportTemplates/custom", "Custom report templates"},
    {"shared/scanTemplates/custom", "Custom scan templates"},
    {"nsc/conf/correlation", "Correlation Configurations"},
    {"nsc/htroot/reports", "Reports"},
    {"nse/scans", "Scan logs"},
    {"shared/riskStrategies/custom", "Custom risk strategies"},
    {"plugins/pck/custom", "Custom Policy Jars"},
    {"shared/policy/custom", "Custom Policies"},
    {"shared/resources/reports/custom", "Custom report properties"},
    {"shared/certificates", "Custom CA certificate keystores"},
    {"plugins/java/1/CustomScanner", "Custom vulnerabilities"},
    {"plugins/fp/custom", "Custom service fingerprints"},
    {"plugins/webapp-fp/custom", "Custom web application fingerprints"},
  };

  /**
   * Installation root; its parent is the base that both tables are resolved against and that is
   * stripped from zip entry names, and its backups and nxpgsql subdirectories hold the output and
   * the database files.
   */
  private File m_rootDir;
  /**
   * Thread currently running performTask, or null when idle; cancelTask interrupts it and
   * appendFile polls its interrupt flag.
   */
  private Thread m_runThread;

  /**
   * Full contructor.
   */
  public BackupTask(File rootDir) {
    m_rootDir = rootDir;
    m_type = "maintenance";
    m_name = "Backup";
    m_desc = "Perform " + NSC.getOEMConfig().getProductName() + " system backup.";
    m_bootmode = "maintenance";
    m_priority = 50;
    m_status = 1;
    m_isAutomatic = true;
    m_runThread = null;
  }

  
  /**
   * Same settings as the File constructor, but the root directory and product name come from the
   * provider instead of the NSC statics; performTask itself still reads the NSC statics.
   */
  public BackupTask(SystemRestartJobNSCProvider nscProvider) {
    m_rootDir = nscProvider.getRootDir();
    m_type = "maintenance";
    m_name = "Backup";
    m_desc = "Perform " + nscProvider.getOemConfigProductName() + " system backup.";
    m_bootmode = "maintenance";
    m_priority = 50;
    m_status = 1;
    m_isAutomatic = true;
    m_runThread = null;
  }
  
  /**
   * Perfroms the task.
   */
  @Override
  public boolean performTask() {
    // Setting current status for UI driven recovery processes.
    setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Starting " + NSC.getOEMConfig().getProductName() + " backup");
    long start = System.currentTimeMillis();

    // Recorded before any work so cancelTask can interrupt this thread; the outer finally clears
    // it whether the backup succeeds or fails.
    m_runThread = Thread.currentThread();

    File outFile = null;
    try {
      PostgresDB db = DBManager.getDB(NSC.getConfig().getDBConfig(), new File(m_rootDir, "nxpgsql"), false);

      // Whether the backup should be platform independent.
      String platformVal = getParam("platformIndependent");
      // An absent parameter means false, and Boolean.valueOf accepts only "true" in any letter
      // case, so values such as "yes" or "1" also give false.
      boolean platformIndependent = (platformVal!=null ? Boolean.valueOf(platformVal.toString()).booleanValue() : false) ;

      // Get the path of the 'nexpose' directory under which all 
      // prdoucts are installed.
      File baseFile = m_rootDir.getParentFile();
      String basePath = baseFile.getPath();

      // Figure out the output file.
      File backupDir = new File(m_rootDir, "backups");
      if (!backupDir.exists() || !backupDir.isDirectory()) {
        backupDir.mkdirs();
      }

      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
      String date = dateFormat.format(new Date());
      String backupName = "nxbackup_" + date + ".zip";
      outFile = new File(backupDir, backupName);
      // Collision loop: if nxbackup_<date>.zip exists it tries nxbackup_<date>_1.zip, then _2, and
      // so on until a free name is found, so same-day backups do not overwrite each other.
      int i = 1;
      while (outFile.exists()) {
        backupName = "nxbackup_" + dateFormat.format(new Date()) + "_" +Integer.toString(i) + ".zip";
        outFile = new File(backupDir, backupName);
        i++;
      }
      setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Backing up to " + outFile);

      // Open the zip file to backup.
      ZipOutputStream zos = null;
      try {
        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));

        String desc = getParam("backupDesc");
        if (desc == null) {
          desc = NSC.getOEMConfig().getProductName() + " backup of " + date;
        }

        // Write meta information into the zip file.
        Properties info = new Properties();
        info.setProperty("time", Long.toString(System.currentTimeMillis()));
        info.setProperty("product", NSC.getOEMConfig().getProductName() + " Security Console");
        info.setProperty("version", NSC.getVersionString());
        info.setProperty("last-update", Long.toString(NSC.getLastUpdateID()));
        info.setProperty("description", desc);
        info.setProperty("platformIndependent", String.valueOf(platformIndependent));
        // The database's version string is mapped to a BackupPostgresVersion constant and stored
        // by its name, together with the platformIndependent flag, so both are recorded in the
        // archive metadata.
        info.setProperty("postgresVersion", BackupPostgresVersion.fromString(db.getDBVersion()).name());
        
        // INFO.txt is always the first entry, written before any file or database data.
        zos.putNextEntry(new ZipEntry("INFO.txt"));
        info.store(zos, "Meta info for this DB backup");
        zos.closeEntry();

        setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Backing up configuration files");
      
        // Backup individual files.
        for (int i1 = 0; i1 < BACKUP_FILES.length; i1++) {
          String file = BACKUP_FILES[i1][0];
          appendFile(zos, basePath, new File(baseFile, file)); 
        }

        // This filter is passed to each directory walk below; it does not apply to the
        // BACKUP_FILES entries.
        FileFilter filter = new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            return !pathname.getName().endsWith(".bak"); // Skip .bak files.
          }
        };
        
        // Backup individual directories.
        for (int i1 = 0; i1 < BACKUP_DIRS.length; i1++) {
          String dir = BACKUP_DIRS[i1][0];
          String label = BACKUP_DIRS[i1][1];
          setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Backing up " + label);
          IOTools.zipDir(zos, basePath, new File(baseFile, dir), filter);
        }

        // Backup the Postgres database.
        setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Backing up postgresql database.");
        // The database dump goes last into the same stream, and finish then writes the zip central
        // directory before the success path continues.
        db.backup(m_rootDir, zos, platformIndependent);  
        zos.finish();
        zos.flush();
      }
      finally {
        if (zos != null)
        {
            try
            {
                // finish() writes the zip central directory. After a complete backup it and the
                // flush have already run above, so a failure here or on close is only logged.
                zos.finish();
                zos.close();
            }
            catch (Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Unable to close the zip output stream while taking system backup file.");
            }
        }
      }

      // Reached only when every step above completed without throwing.
      logElapsedTime(NSC.getOEMConfig().getProductName() + " system backup completed successfully in ", start);

      setCurrentStatus(IMaintenanceTask.STATUS_SUCCESS,
          NSC.getOEMConfig().getProductName() + " system backup completed. The Security Console will automatically restart, and then you can resume normal operations.");
      // The restart follows a four-second pause; an interrupt from cancelTask during this sleep
      // throws InterruptedException, which lands in the catch below and deletes the finished
      // archive.
      Thread.sleep(4000); // Wait a few seconds before restart.
      NSC.restartServer();
      return true;
    } catch (Throwable e) {  //NOPMD
      // Any Throwable ends here, including the interrupt RuntimeException from appendFile. The
      // status stays RUNNING while the partial archive is removed, then turns FAILED, and false is
      // returned with no restart.
      setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, NSC.getOEMConfig().getProductName() + " backup failed: " + e.getMessage());
      if (outFile != null && outFile.exists()) {
        setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Removing partial backup file");
        outFile.delete();
      }
      setCurrentStatus(IMaintenanceTask.STATUS_FAILED, NSC.getOEMConfig().getProductName() + " backup failed: " + e.getMessage());
      LoggerConstants.DEFAULT_LOGGER.error("Failed" + NSC.getOEMConfig().getProductName() + " backup: ", e);
      return false;
    } finally {
      m_runThread = null;
    }
  }

  /**
   * Copies one existing file into the open zip under a name relative to basePath. Example:
   * basePath /opt/x and file /opt/x/nsc/conf/nsc.xml give /nsc/conf/nsc.xml, separators become
   * '/', and the leading slash is dropped, giving nsc/conf/nsc.xml. It reads m_runThread, so it
   * must only be called while performTask is running.
   */
  protected void appendFile(ZipOutputStream zos, String basePath, File file) throws IOException {
    // isInterrupted leaves the flag set, so a cancel seen here is thrown as a RuntimeException and
    // handled by performTask's catch.
    if (m_runThread.isInterrupted()) {
      throw new RuntimeException("Backup operation interrupted.");
    }
    
    // A missing file is skipped and produces no entry.
    if (file.exists()) {
      String name = file.getPath();
      if (name.startsWith(basePath)) {
        name = name.substring(basePath.length());
      }
      name = name.replace(File.separatorChar, '/');
      if (name.startsWith("/")) {
        name = name.substring(1);
      }

      ZipEntry entry = new ZipEntry(name);
      entry.setSize(file.length());
      entry.setTime(file.lastModified());

      zos.putNextEntry(entry);
      IOTools.pipeFile(file, zos);
      zos.closeEntry();
    }
  }

  /**
   * Returns true when a backup is in progress and its thread was interrupted, and false when no
   * run is active. The backup stops at the next appendFile check or at the sleep before the
   * restart.
   */
  @Override
  public boolean cancelTask() {
    if (m_runThread != null) {
      m_runThread.interrupt();
      return true;
    } else {
      return false;
    }
  }


}
