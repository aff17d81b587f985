package com.belbeno.support;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A package of logs, settings and diagnostics for technical support: a zip file that is written
 * while the package is open. Closing it completes the file.
 */
public interface ISupportPackage extends Closeable
{
   /**
    * Adds the files under the directory, under its name.
    */
   void addDirectory(File directory) throws IOException;

   /**
    * Adds the files under the directory, under the given name.
    */
   void addDirectory(File directory, String name) throws IOException;

   /**
    * Adds the file, under its name; a file that does not exist is skipped.
    */
   void addFile(File file) throws IOException;

   /**
    * Adds the content of the stream under the name.
    */
   void addFile(String name, InputStream content) throws IOException;

   /**
    * Sets a property that the package describes itself with.
    */
   void setProperty(String name, String value);

   File getPackageFile();

   void setPackageFile(File packageFile);

   /**
    * Deletes the package file.
    */
   void removeSupportPackageFile();
}
