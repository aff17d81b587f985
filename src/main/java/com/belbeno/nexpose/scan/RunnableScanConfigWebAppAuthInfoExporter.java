/*
 * Writes a scan config's web app configurations as one WebAppConfigs block, with a WebAppConfig
 * element per entry whose attributes carry its id, type, name, enabled flag and URLs, and whose
 * text is its escaped credential security blob.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;

import java.io.IOException;

public class RunnableScanConfigWebAppAuthInfoExporter {

	protected void export(RunnableScanConfig<?> config, BufferedFormattedWriter w)
			throws IOException {

		// The wrapper is written even when there are no web configs, giving an empty block.
		w.write("<WebAppConfigs>\n");
		for (WebAppAuthInfo auth : config.getWebConfigs()) {
			w.write("<WebAppConfig ");
			w.write("id=\"");
			w.write(Integer.toString((int) auth.getWebConfigID().getID()));
			w.write("\" ");
			w.write("type=\"");
			w.writeEscaped(auth.getType().getName());
			w.write("\" ");
			w.write("name=\"");
			w.writeEscaped(auth.getName());
			w.write("\" ");
			w.write("enabled=\"" + (auth.isEnabled() ? "1" : "0") + "\" ");
			w.write("baseURL=\"");
			w.writeEscaped(auth.getBaseURL().toString());
			w.write("\"");
			// Without a logon URL, the logonPageURL attribute is left out.
			if (auth.getLogonURL() != null) {
				w.write(" logonPageURL=\"");
				w.writeEscaped(auth.getLogonURL().toString());
				w.write("\"");
			}
			w.write(">");
			w.writeEscaped(auth.getWebCredentials().toSecurityBlob());
			w.write("</WebAppConfig>");
		}
		w.write("</WebAppConfigs>\n");
	}
}
