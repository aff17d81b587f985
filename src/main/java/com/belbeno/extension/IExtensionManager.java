package com.belbeno.extension;

import java.io.File;
import java.util.Iterator;

/**
 * Knows the extensions (plug-ins) installed and where their code is.
 */
public interface IExtensionManager
{
   /**
    * @param type the type of the extensions, or null for all.
    * @param namePattern a name the extensions must have (with * and ? wildcards), or null for all.
    */
   Iterator<ExtensionRef> getExtensionNames(String type, String namePattern) throws ExtensionException;

   /**
    * @return the directory that holds the code and resources of the extension.
    */
   File getCodeBase(ExtensionRef extension) throws ExtensionException;
}
