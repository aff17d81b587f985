package com.belbeno.extension;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The extensions installed in a plug-ins directory: each of its subdirectories is one, named by
 * the directory. An extension's type is the type property of its plugin.properties file, if any.
 */
public class ExtensionManager implements IExtensionManager
{
   private static final String PROPERTIES_FILE = "plugin.properties";

   private final File m_pluginsDir;

   public ExtensionManager(File pluginsDir)
   {
      m_pluginsDir = pluginsDir;
   }

   @Override
   public Iterator<ExtensionRef> getExtensionNames(String type, String namePattern) throws ExtensionException
   {
      File[] directories = m_pluginsDir.listFiles(File::isDirectory);
      if (directories == null)
         throw new ExtensionException("The plug-ins directory " + m_pluginsDir + " cannot be read.");
      Arrays.sort(directories);
      String regex = namePattern == null ? null : namePattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
      List<ExtensionRef> extensions = new ArrayList<>();
      for (File directory : directories)
         if ((regex == null || directory.getName().matches(regex)) && (type == null || type.equals(getType(directory))))
            extensions.add(new ExtensionRef(directory.getName()));
      return extensions.iterator();
   }

   @Override
   public File getCodeBase(ExtensionRef extension) throws ExtensionException
   {
      File directory = new File(m_pluginsDir, extension.getExtensionName());
      if (!directory.isDirectory())
         throw new ExtensionException("No extension " + extension + " in " + m_pluginsDir + ".");
      return directory;
   }

   private static String getType(File directory) throws ExtensionException
   {
      File propertiesFile = new File(directory, PROPERTIES_FILE);
      if (!propertiesFile.isFile())
         return null;
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(propertiesFile))
      {
         properties.load(in);
      }
      catch (IOException e)
      {
         throw new ExtensionException("Could not read " + propertiesFile + ".", e);
      }
      return properties.getProperty("type");
   }
}
