package com.belbeno.updater;

import java.io.File;

/**
 * Takes updates from update packages put in a directory by hand.
 */
public class OfflineUpdateTransportConfig implements IUpdateTransportConfig
{
   private final File m_parentDir;
   private final File m_offlineDir;

   public OfflineUpdateTransportConfig(File parentDir, File offlineDir)
   {
      m_parentDir = parentDir;
      m_offlineDir = offlineDir;
   }

   public File getParentDir()
   {
      return m_parentDir;
   }

   /**
    * @return the directory the update packages are put in.
    */
   public File getOfflineDir()
   {
      return m_offlineDir;
   }
}
