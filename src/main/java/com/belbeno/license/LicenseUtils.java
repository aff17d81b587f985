package com.belbeno.license;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for licence files.
 */
public final class LicenseUtils
{
   private LicenseUtils()
   {
   }

   /**
    * @return a new empty file in the directory to hold an uploaded licence.
    */
   public static File generateTempLicenseFile(File directory) throws IOException
   {
      return File.createTempFile("license", ".lic", directory);
   }
}
