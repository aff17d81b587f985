package com.belbeno.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Helpers for processing updates.
 */
public final class UpdaterUtils
{
   /** The product ID of content updates. */
   public static final long CONTENT_PRODUCT_ID = 300L;

   private UpdaterUtils()
   {
   }

   /**
    * @return the name of the kind of update run, for logs.
    */
   public static String whichUpdateMethod(boolean autoContentUpdate)
   {
      return autoContentUpdate ? "Content" : "Product & Content";
   }

   /**
    * @return whether the run can be a content-only update: content updates are enabled and every
    * update still to process is a content update.
    */
   public static boolean runAsAutoContentUpdate(UpdateConfig config, UpdateTable table, boolean includeApproved, boolean includeApplied)
   {
      if (!config.isContentAutoUpdateEnabled())
         return false;
      for (Iterator<UpdateTableEntry> entries = table.updates(); entries.hasNext();)
      {
         UpdateTableEntry entry = entries.next();
         if ((entry.isApplied() && !includeApplied) || (entry.isApproved() && !entry.isApplied() && !includeApproved))
            continue;
         if (entry.getDescriptor().getProductID() != CONTENT_PRODUCT_ID)
            return false;
      }
      return true;
   }

   /**
    * @return whether every file of the update package is signed and its signature verifies.
    */
   public static boolean verifyJarSignature(File updatePackage)
   {
      try (JarFile jar = new JarFile(updatePackage, true))
      {
         byte[] buffer = new byte[8192];
         boolean signed = false;
         for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
         {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/"))
               continue;
            try (InputStream in = jar.getInputStream(entry))
            {
               while (in.read(buffer) >= 0)
                  ;
            }
            if (entry.getCodeSigners() == null)
               return false;
            signed = true;
         }
         return signed;
      }
      catch (IOException | SecurityException e)
      {
         return false;
      }
   }
}
