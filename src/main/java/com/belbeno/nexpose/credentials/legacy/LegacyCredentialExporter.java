/*
 * Writes a scan config's credentials as a legacy Credentials XML block. Each admin credential and
 * each web app configuration is converted through LegacyCredentialsAdapter and written as one
 * adminCredentials element. That element's service, host and port attributes appear only when the
 * credential is restricted to them. Subclasses supply the body of each admin credential element
 * and may skip admin credentials through filter.
 */
package com.belbeno.nexpose.credentials.legacy;

import com.belbeno.auth.ICredentials;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.nexpose.scan.RunnableScanConfigCredentialExporter;
import com.belbeno.nexpose.scan.ServiceCredentials;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;

import java.io.IOException;
import java.util.Iterator;

public abstract class LegacyCredentialExporter<K extends ScanCredential, T extends RunnableScanConfig<K>> implements RunnableScanConfigCredentialExporter<T>
{
    @Override
    public void export(T c, BufferedFormattedWriter writer) throws IOException
    {
        // Admin credentials are written before web configurations, all inside a single Credentials
        // element.
        writer.write("<Credentials>\n");
        export(c.getAdminCreds(), writer);
        export(c.getWebConfigs(), writer);
        writer.write("</Credentials>\n");
    }

    protected void export(Iterator<K> credentials, BufferedFormattedWriter writer) throws IOException
    {
        while(credentials.hasNext())
        {
            K cred = credentials.next();
            // When filter returns true the credential is skipped entirely, so nothing of it is
            // written.
            if(filter(cred))
                continue;

            // legacy scan engine
            ServiceCredentials<ICredentials> legacy = LegacyCredentialsAdapter.convert(cred);
            writer.write("<adminCredentials");

            if(!legacy.useOnAllServices())
            {
                writer.write(" service=\"");
                writer.writeEscaped(legacy.getServiceName());
                writer.write("\"");
            }

            if(!legacy.useOnAllHosts())
            {
                writer.write(" host=\"");
                writer.writeEscaped(legacy.getHost().toString());
                writer.write("\"");
            }

            // Each scope attribute is omitted when the credential applies to all values. For
            // example, a credential limited to port 22 but open to any service and host produces
            // only port="22".
            if(!legacy.useOnAllPorts())
            {
                writer.write(" port=\"");
                writer.write(Integer.toString(legacy.getPort()));
                writer.write("\"");
            }

            writer.write(">");
            // The element body comes from the subclass, which receives the original credential
            // alongside its converted form.
            exportCredentialBlob(cred, legacy, writer);
            writer.write("</adminCredentials>\n");
        }
    }

    protected void export(Iterable<WebAppAuthInfo> credentials, BufferedFormattedWriter writer) throws IOException
    {
        for(WebAppAuthInfo cred : credentials)
        {
            ServiceCredentials<WebApplicationCredentials> legacy = LegacyCredentialsAdapter.convert(cred);
            writer.write("<adminCredentials");

            if(!legacy.useOnAllServices())
            {
                writer.write(" service=\"");
                writer.writeEscaped(legacy.getServiceName());
                writer.write("\"");
            }

            if(!legacy.useOnAllHosts())
            {
                writer.write(" host=\"");
                writer.writeEscaped(legacy.getHost().toString());
                writer.write("\"");
            }

            if(!legacy.useOnAllPorts())
            {
                writer.write(" port=\"");
                writer.write(Integer.toString(legacy.getPort()));
                writer.write("\"");
            }

            writer.write(">");
            // Web credentials need no subclass hook: their security blob is escaped and written
            // directly as the element text.
            writer.writeEscaped(legacy.getCredentials().toSecurityBlob());
            writer.write("</adminCredentials>\n");
        }
    }

    protected abstract void exportCredentialBlob(K cred, ServiceCredentials<ICredentials> legacy, BufferedFormattedWriter writer) throws IOException;

    /**
     * The default keeps every credential.
     */
    protected boolean filter(K cred)
    {
        // subclasses may override to skip credentials during export
        return false;
    }
}
