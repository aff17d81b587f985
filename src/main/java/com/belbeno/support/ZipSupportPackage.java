package com.belbeno.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A support package written as a zip file. Its properties go into the entry
 * {@value #PROPERTIES_ENTRY} when it is closed.
 */
class ZipSupportPackage implements ISupportPackage
{
   static final String PROPERTIES_ENTRY = "support.properties";

   private File m_packageFile;
   private final ZipOutputStream m_zip;
   private final Properties m_properties = new Properties();
   /** The names of the entries written, so that a file added twice (as the console's logs are) is written once. */
   private final Set<String> m_entryNames = new HashSet<>();
   private boolean m_closed;

   ZipSupportPackage(File packageFile) throws IOException
   {
      m_packageFile = packageFile;
      m_zip = new ZipOutputStream(new FileOutputStream(packageFile));
   }

   @Override
   public void addDirectory(File directory) throws IOException
   {
      addDirectory(directory, directory.getName());
   }

   @Override
   public synchronized void addDirectory(File directory, String name) throws IOException
   {
      File[] children = directory.listFiles();
      if (children == null)
         return;
      for (File child : children)
      {
         String childName = name + "/" + child.getName();
         if (child.isDirectory())
            addDirectory(child, childName);
         else
            addEntry(childName, child);
      }
   }

   @Override
   public void addFile(File file) throws IOException
   {
      if (file.isFile())
         addEntry(file.getName(), file);
   }

   @Override
   public synchronized void addFile(String name, InputStream content) throws IOException
   {
      if (!m_entryNames.add(name))
         return;
      m_zip.putNextEntry(new ZipEntry(name));
      byte[] buffer = new byte[8192];
      for (int read = content.read(buffer); read >= 0; read = content.read(buffer))
         m_zip.write(buffer, 0, read);
      m_zip.closeEntry();
   }

   private void addEntry(String name, File file) throws IOException
   {
      try (InputStream in = new FileInputStream(file))
      {
         addFile(name, in);
      }
   }

   @Override
   public void setProperty(String name, String value)
   {
      m_properties.setProperty(name, value == null ? "" : value);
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
      try
      {
         close();
         Files.deleteIfExists(m_packageFile.toPath());
      }
      catch (IOException e)
      {
         m_packageFile.deleteOnExit();
      }
   }

   @Override
   public synchronized void close() throws IOException
   {
      if (m_closed)
         return;
      m_closed = true;
      StringBuilder properties = new StringBuilder();
      for (Map.Entry<Object, Object> property : m_properties.entrySet())
         properties.append(property.getKey()).append('=').append(property.getValue()).append('\n');
      m_zip.putNextEntry(new ZipEntry(PROPERTIES_ENTRY));
      m_zip.write(properties.toString().getBytes(StandardCharsets.UTF_8));
      m_zip.closeEntry();
      m_zip.close();
   }
}
