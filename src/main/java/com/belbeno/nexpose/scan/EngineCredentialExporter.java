/*
 * Specializes the legacy credential exporter for scan credentials by writing each service
 * credential's security blob, escaped, to the formatted writer; the scan credential argument
 * itself is not read.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.auth.ICredentials;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialExporter;

import java.io.IOException;

public class EngineCredentialExporter extends LegacyCredentialExporter<ScanCredential, RunnableScanConfig<ScanCredential>>
	{	
	@Override
	protected void exportCredentialBlob(ScanCredential credential, ServiceCredentials<ICredentials> serviceCredentials, BufferedFormattedWriter writer)
		throws IOException
		{
		// Write the credential blob.
		writer.writeEscaped(serviceCredentials.getCredentials().toSecurityBlob());
		}
	}
