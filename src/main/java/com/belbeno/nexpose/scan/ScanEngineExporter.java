package com.belbeno.nexpose.scan;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;

import java.io.IOException;
import java.util.Iterator;

import java.io.ByteArrayOutputStream;

/**
 * Exports a scan engine as XML.
 */
public class ScanEngineExporter {
   /**
    * Export scan engine as XML.
    *
    * @param engine Scan engine.
    * @return XML representation of a scan engine.
    * @throws java.io.IOException If a problem occurs exporting data to XML.
    */
   public String export(ScanEngine engine) throws IOException {
      return getXMLOutput(engine);
   }

   /**
    * Get scan engine XML output.
    *
    * @param engine Scan engine.
    * @return engine XML output.
    * @throws java.io.IOException If a problem occurs exporting data to XML.
    */
   private String getXMLOutput(ScanEngine engine) throws IOException {
      // Writer and stream start null so the finally block can tell which of them were actually
      // created.
      ByteArrayOutputStream baos = null;
      BufferedFormattedWriter writer = null;
      SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
      try {
         baos = new ByteArrayOutputStream();
         writer = new BufferedFormattedWriter(baos);
         writer.write("<ScanEngine id=\"");
         writer.write(Integer.toString(engine.getID()));
         writer.write("\" name=\"");
         writer.writeEscaped(engine.getName());
         writer.write("\" hosted=\"");
         // Boolean flags are written as "1" or "0", not true or false.
         writer.write(engine.isHosted() ? "1" : "0");
         writer.write("\" address=\"");
         writer.writeEscaped(engine.getAddress());
         writer.write("\" port=\"");
         writer.write(Integer.toString(engine.getPort()));
         writer.write("\" status=\"");
         writer.write(engine.getStatusCode());
         writer.write("\" isEpSec=\"");
         // Calling equals on the constant means a null engine type yields "0" instead of throwing.
         writer.write(ScanEngineType.VMWARE_EPSEC.equals(engine.getEngineType()) ? "1" : "0");
         writer.writeln("\">");
         writer.writeln("<Sites>");
         Iterator<Integer> siteIt = engine.sites();
         while (siteIt.hasNext()) {
            int siteId = siteIt.next();
            // Every listed site id is looked up, so a site type is available for the filter below.
            Site site = siteService.getSite(new SiteID(siteId));
            // agent sites are left out of the export
            if(!"AGENT".equalsIgnoreCase(site.getSiteType().name())) {
               writer.write("<site id=\"");
               writer.write(Integer.toString(siteId));
               writer.write("\" sitetype=\"");
               writer.write(site.getSiteType().name());
               writer.writeln("\"/>");
            }
         }
         writer.writeln("</Sites>");
         writer.writeln("</ScanEngine>");
         // Flush before reading the byte stream, or buffered text would be missing from the
         // returned string.
         writer.flush();
         return baos.toString();
      } finally {
         // Writer is closed before the stream it wraps.
         if (writer != null) {
            writer.close();
         }
         if (baos != null) {
            baos.close();
         }
      }
   }
}
