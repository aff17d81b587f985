/*
 * Builds a shared registry of ServiceInfo objects loaded from the service files of every extension
 * the extension manager reports, and looks them up by service name. Each extension's plugin
 * properties may list its files under svcFiles; otherwise every *.svc file in its code directory
 * is read. Each file is turned into a ServiceInfo by loadResource.
 */
package com.belbeno.nexpose.plugin;

import com.belbeno.assessment.plugin.PluginResourceManager;
import com.belbeno.extension.ExtensionRef;
import com.belbeno.extension.IExtensionManager;
import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class ServiceInfoManager extends PluginResourceManager<ServiceInfo> {

  private static ServiceInfoManager ms_svcMgr;
  
  /**
   * Creates the single instance on the first call only; later calls return that instance and
   * ignore their argument, and a null manager on the first call loads no files.
   */
  public static ServiceInfoManager getInstance(IExtensionManager extManager) {
    if (ms_svcMgr == null) {
      ms_svcMgr = new ServiceInfoManager(extManager);
    }
    return ms_svcMgr;
  }
  
  private ServiceInfoManager(IExtensionManager extManager) {
    super(10, true);
    
    if(extManager != null) {
      try {
        for (final Iterator<ExtensionRef> iit =
                 extManager.getExtensionNames(null, null); iit.hasNext();) {
          final ExtensionRef extRef = iit.next();
          final File codeDir = extManager.getCodeBase(extRef);
          
          String resources = getPluginProperties(codeDir).getProperty("svcFiles");
          // An empty svcFiles value is treated the same as an absent one, so the *.svc default
          // applies.
          if (resources != null && resources.length() == 0) {
            resources = null;
          }
          
          if (resources != null) {
            loadResourceFiles(extRef.toString(), codeDir, resources);
          } else {
            loadServiceInfoFiles(extRef.toString(), codeDir);
          }
        }
      }
      catch (Throwable e) {
        // The try wraps the whole loop, so an error in one extension stops loading for every
        // extension after it; the error is logged and construction still finishes.
        LoggerConstants.DEFAULT_LOGGER.error("Failed to load service info files.", e);
      }
    
    }
  }
  
  public synchronized ServiceInfo getServiceInfo(final String svcName) {
    return getResource(svcName);
  }
  
  public void loadServiceInfoFiles(String tgtRef, File refLocation) throws IOException {
    loadResourceFiles(tgtRef, refLocation, "*.svc");
  }
  
  // Replaces every underscore in the name with a space.
  protected String unescapeResourceName(String name) {
    // Example: "ms_sql_server" becomes "ms sql server".
    StringBuffer buf = new StringBuffer(name.length());
    char[] toks = name.toCharArray();
    for (int i = 0; i < toks.length; i++) {
      char ch = toks[i];
      if (ch == '_') {
        buf.append(' ');
      } else {
        buf.append(ch);
      }
    }
    return buf.toString();
  }

  @Override
  protected ServiceInfo loadResource(InputStream ais, String resName, String refName)
  throws IOException {
	  // A SAXException is rethrown as an unchecked exception carrying only its text, since this
	  // override may throw only IOException.
	  try {
		  return new ServiceInfo(ais);
	  } catch (SAXException e) {
		  throw new RuntimeException(e.toString());
	  }
  }
}
