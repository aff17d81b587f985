package com.belbeno.jess.scan;

import java.io.File;

/**
 * Where the results of a scan's port scans are kept: a directory of the scan.
 */
public class PortScanRepository
{
   private final File m_directory;

   public PortScanRepository(File scanDirectory)
   {
      m_directory = new File(scanDirectory, "portscan");
   }

   /**
    * @return the directory of the port scan results, made if missing.
    */
   public File getDirectory()
   {
      m_directory.mkdirs();
      return m_directory;
   }
}
