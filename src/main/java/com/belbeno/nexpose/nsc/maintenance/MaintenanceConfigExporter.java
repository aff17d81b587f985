/*
 * Writes the maintenance configuration as XML. Only tasks still queued and not recovery tasks
 * become task elements, with their parameters nested inside. A username with a password is
 * replaced by one encrypted credentials blob built with the server certificate, and plain password
 * and realm values are never written.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.FIPSMode;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.nsc.NSC;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class MaintenanceConfigExporter
{
    public MaintenanceConfigExporter()
    {
    }

    public void export(MaintenanceConfig c, Writer out) throws IOException
    {
        Iterator<IMaintenanceTask> it = c.getTasks().iterator();

        // An empty pending list writes nothing at all, while a list whose tasks are all filtered
        // out below still writes the header and an empty tasks element.
        if (!it.hasNext())
        {
            return;
        }
        BufferedFormattedWriter w = new BufferedFormattedWriter(out);
        w.writeln("<?xml version='1.0' encoding='utf-8'?>");
        w.writeln("<!-- NeXpose maintenance configuration file -->");
        w.writeln("<MaintenanceConfig>");
        w.writeln("<tasks>");

        while (it.hasNext())
        {
            IMaintenanceTask task = it.next();

            // Only queued tasks are exported, and recovery tasks are skipped even when queued.
            if (task.getStatus() != IMaintenanceTask.STATUS_QUEUED)
            {
                continue;
            }
            if (task instanceof BaseRecoveryTask)
            {
                continue;
            }

            w.write("<task type=\"");
            w.writeEscaped(task.getType());
            w.write("\" name=\"");
            w.writeEscaped(task.getName());
            w.write("\" bootmode=\"");
            w.writeEscaped(task.getBootmode());
            w.write("\" status=\"");
            // Because of the filter above, status is always written as 1.
            w.writeEscaped(String.valueOf(task.getStatus()));
            w.write("\" priority=\"");
            w.writeEscaped(String.valueOf(task.getPriority()));
            w.write("\"");

            Iterator pit = task.getParamNames();

            // A task without parameters becomes a self-closing element; otherwise a params block
            // follows and the element is closed explicitly.
            if (!pit.hasNext())
            {
                w.writeln("/>");
            }
            else
            {
                w.writeln(">");
                w.writeln("<params>");
                while (pit.hasNext())
                {
                    // username, password and realm are read together when username is reached, so
                    // their iteration order does not matter.
                    String pname = (String)pit.next();
                    // encrypt any credential information before writing
                    if ("username".equals(pname))
                    {
                        String username = task.getParam(pname);
                        String password = task.getParam("password");
                        String realm = task.getParam("realm");

                        // Without a password the username falls through and is written as an
                        // ordinary plain parameter.
                        if (password != null)
                        {
                            EncryptedCredentials encryptedCreds = null;

                            try
                            {
                                UserCredentials creds = new UserCredentials(username, password, realm);

                                encryptedCreds = 
                                    new EncryptedCredentials(creds,
                                                             NSC.getServerCertificate(),
                                                             FIPSMode.getCryptoMode());
                            }
                            catch (Exception e)
                            {
                                // An encryption failure aborts the export as an unchecked
                                // exception, before the closing elements and the flush run.
                                throw new RuntimeException(e);
                            }

                            w.write("<param name=\"credentials\">");
                            w.writeEscaped(encryptedCreds.toSecurityBlob());
                            w.writeln("</param>");
                            continue;
                        }
                    }
                    else if ("password".equals(pname) || "realm".equals(pname))
                    {
                        // don't write credential information in plain text
                        continue;
                    }

                    // Reached by ordinary parameters and by a username without a password.
                    w.write("<param name=\"");
                    w.writeEscaped(pname);
                    w.write("\">");
                    w.writeEscaped(task.getParam(pname));
                    w.writeln("</param>");
                }
                w.writeln("</params>");
                w.writeln("</task>");
            }
        }

        w.writeln("</tasks>");
        w.writeln("</MaintenanceConfig>");
        // Flushes but does not close; the caller still owns out.
        w.flush();
    }
}
