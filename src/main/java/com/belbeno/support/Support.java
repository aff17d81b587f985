package com.belbeno.support;

import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * Builds support packages: the main log directory and a report of diagnostics, in a zip file in
 * the temporary directory. Subclasses add what they know about.
 */
public class Support
{
   /** The name of the package files. */
   protected String m_packageName = "support.zip";

   /** The directory of the logs that every package holds, if known. */
   protected File m_mainLogDirectory;

   /**
    * @return a new empty file in the temporary directory for a support package, named with the
    * prefix.
    */
   public static File createTempSupportPackageFile(String prefix) throws IOException
   {
      return File.createTempFile(prefix, ".zip");
   }

   /**
    * Deletes the files of the package and of its encrypted form, once it has been sent; either may
    * be null.
    */
   public static void cleanUpSupportPackageFiles(ISupportPackage supportPackage, ISupportPackage encryptedPackage)
   {
      if (encryptedPackage != null)
         encryptedPackage.removeSupportPackageFile();
      if (supportPackage != null)
         supportPackage.removeSupportPackageFile();
   }

   /**
    * Keeps the plain package, as a package that was not sent, and deletes its encrypted form;
    * either may be null.
    *
    * @return the path of the plain package, or null if there is none.
    */
   public static String restoreToLegacySupportPackageFiles(ISupportPackage supportPackage, ISupportPackage encryptedPackage)
   {
      if (encryptedPackage != null && (supportPackage == null || !encryptedPackage.getPackageFile().equals(supportPackage.getPackageFile())))
         encryptedPackage.removeSupportPackageFile();
      return supportPackage == null || supportPackage.getPackageFile() == null ? null : supportPackage.getPackageFile().getAbsolutePath();
   }

   /**
    * @return the directory the product is installed in.
    */
   protected File getRootDirectory() throws IOException
   {
      return new File(".").getCanonicalFile();
   }

   /**
    * Starts a support package with the main log directory and the diagnostics report. The caller
    * adds more and closes it.
    */
   public ISupportPackage createSupportPackage() throws IOException
   {
      File packageFile = new File(System.getProperty("java.io.tmpdir"), m_packageName);
      ZipSupportPackage result = new ZipSupportPackage(packageFile);
      if (m_mainLogDirectory != null)
         result.addDirectory(m_mainLogDirectory, "logs");
      try (InputStream report = new ByteArrayInputStream(reportDiagnostics().getBytes(StandardCharsets.UTF_8)))
      {
         result.addFile("diagnostics.txt", report);
      }
      return result;
   }

   /**
    * @return a report of the system the product runs on.
    */
   public String reportDiagnostics()
   {
      StringBuilder report = new StringBuilder();
      addHeader("System", report);
      for (String property : new String[] { "os.name", "os.version", "os.arch", "java.vendor", "java.version", "java.home", "user.dir" })
         report.append(property).append(": ").append(System.getProperty(property)).append(System.lineSeparator());
      Runtime runtime = Runtime.getRuntime();
      report.append("processors: ").append(runtime.availableProcessors()).append(System.lineSeparator());
      report.append("memory (free/total/max): ").append(runtime.freeMemory()).append('/').append(runtime.totalMemory()).append('/')
         .append(runtime.maxMemory()).append(System.lineSeparator());
      return report.toString();
   }

   /**
    * Logs the report of the system the product runs on.
    */
   public void logOSInfo()
   {
      LoggerConstants.DEFAULT_LOGGER.info(reportDiagnostics());
   }

   /**
    * Logs the text one line at a time, so that each line gets its own log entry.
    */
   protected void logByLine(String text)
   {
      for (String line : text.split("\\r?\\n"))
         LoggerConstants.DEFAULT_LOGGER.info(line);
   }

   /**
    * @return the path of the directory, then one line for each file in it with its size in bytes
    * and the time it was last changed, by name.
    * @throws IOException if the directory cannot be listed.
    */
   protected String getDirInformation(File directory) throws IOException
   {
      File[] files = directory.listFiles();
      if (files == null)
         throw new IOException("Could not list the directory " + directory.getAbsolutePath() + ".");
      Arrays.sort(files);
      StringBuilder information = new StringBuilder("Contents of ").append(directory.getAbsolutePath()).append(":\n");
      for (File file : files)
         information.append(file.isDirectory() ? file.getName() + File.separator : file.getName()).append('\t').append(file.length()).append('\t')
            .append(new Date(file.lastModified())).append('\n');
      return information.toString();
   }

   /**
    * Appends a header line for a section of a report.
    */
   protected void addHeader(String header, StringBuilder report)
   {
      report.append(System.lineSeparator()).append("==== ").append(header).append(" ====").append(System.lineSeparator());
   }
}
