package com.belbeno.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A support package whose file is already complete: nothing more can be added to it.
 */
public class ClosedSupportPackage implements ISupportPackage
{
   private File m_packageFile;

   public ClosedSupportPackage(File packageFile)
   {
      m_packageFile = packageFile;
   }

   @Override
   public void addDirectory(File directory) throws IOException
   {
      throw new IOException("The support package " + m_packageFile + " is closed.");
   }

   @Override
   public void addDirectory(File directory, String name) throws IOException
   {
      addDirectory(directory);
   }

   @Override
   public void addFile(File file) throws IOException
   {
      addDirectory(file);
   }

   @Override
   public void addFile(String name, InputStream content) throws IOException
   {
      addDirectory(null);
   }

   @Override
   public void setProperty(String name, String value)
   {
      throw new IllegalStateException("The support package " + m_packageFile + " is closed.");
   }

   @Override
   public File getPackageFile()
   {
      return m_packageFile;
   }

   @Override
   public void setPackageFile(File packageFile)
   {
      m_packageFile = packageFile;
   }

   @Override
   public void removeSupportPackageFile()
   {
      if (m_packageFile != null && m_packageFile.exists() && !m_packageFile.delete())
         m_packageFile.deleteOnExit();
   }

   @Override
   public void close()
   {
   }
}
