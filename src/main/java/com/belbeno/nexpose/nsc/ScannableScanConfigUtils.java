/*
 * Serializes a scannable scan configuration for a scan engine onto a data stream, after
 * re-encrypting its credentials for that engine and resolving each scan template's vulnerability
 * checks. writeScanConfig works on a clone of the configuration and rebuilds the clone's admin
 * credentials and web configurations from those of the original. It then writes an int count of
 * scan configs, one length-prefixed exported template per scan config, and last the
 * length-prefixed exported scan config itself. Every exported block is gzip-compressed when the
 * engine version is at least 262158, so a reader must know the engine version to decode the
 * stream.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.framework.plugin.vulnck.VulnerabilityCheck;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.io.AccessibleByteArrayOutputStream;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.net.ssh.SSHPublicKeyCredentials;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialsAdapter;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.scan.ScanTemplateExporter;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.ScannableScanConfigExporter;
import com.belbeno.nexpose.scan.ServiceCredentials;
import com.belbeno.nexpose.scan.service.ScanTemplateService;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class ScannableScanConfigUtils 
{

	@SuppressWarnings("unchecked")
	public static void writeScanConfig(ScannableScanConfig config, int engineVersion, ScanEncryptor scanEncryptor, DataOutputStream output) throws IOException
	{
		// engines from this version on receive compressed data
		boolean doCompression = engineVersion >= 262158;
		
		ScannableScanConfig scanCfg;
		try 
		{
			// The clone receives the re-encrypted credentials and is what gets exported, while
			// credentials are still read from the original config below.
			scanCfg = (ScannableScanConfig) config.clone();
		} 
		catch (CloneNotSupportedException ex) 
		{
			throw new IOException("Could not create scan config", ex);
		}
		
		
		// re-encrypt credentials for engine
		Iterator<ScanCredential> adminCreds = config.getAdminCreds();
		// The clone's credential list is cleared and rebuilt only when the original has admin
		// credentials; with none, the clone keeps what clone() gave it.
		if(adminCreds.hasNext())
		{
			int numEncrypted = 0;
			scanCfg.clearCredentials();
			while(adminCreds.hasNext())
			{
				ScanCredential origCred = adminCreds.next();
				// Each credential is converted to its legacy form, decrypted, and re-encrypted
				// with scanEncryptor under its original ID, service name, host and port.
				ServiceCredentials legacyCred = LegacyCredentialsAdapter.convert(origCred);
				
				try
				{
					ICredentials decryptedCred = NSC.decrypt(legacyCred.getCredentials());
					// A credential that decrypts to null is logged and not added to the clone, so
					// it is not counted in numEncrypted.
					if(decryptedCred == null)
					{
						LoggerConstants.DEFAULT_LOGGER.info("Admin credentials " +
								"cannot be decrypted by console (not intended user). " +
								"Passing on to scan engine.");
						continue; // cannot encrypt for engine, skip it
					}
					// Public key credentials are left out for engines below 262157, e.g. version
					// 262156, while 262157 and later keep them.
					if(decryptedCred instanceof SSHPublicKeyCredentials && engineVersion < 262157)
					{
						continue; // engines below this version do not take public key credentials
					}
					
					ScanCredential encryptedCred = LegacyCredentialsAdapter.buildFrom(origCred.getID(), 
							legacyCred.getServiceName(), legacyCred.getHost(), 
							legacyCred.getPort(), decryptedCred, scanEncryptor);
					
					scanCfg.addAdminCreds(encryptedCred);
					numEncrypted++;
				}
				catch(Throwable err)
				{
					// Any failure, errors included, is logged and drops only this credential; the
					// loop goes on with the rest.
					LoggerConstants.DEFAULT_LOGGER.error("Could not convert admin credentials " +
							"for engine usage (preventing use in scan).", err);
				}
			}
			// numEncrypted counts only credentials added to the clone, so it can be lower than the
			// original count.
			LoggerConstants.DEFAULT_LOGGER.debug("{} admin credentials encrypted.", numEncrypted);
		}
		
		Set<WebAppAuthInfo> webConfigs = config.getWebConfigs();
		// Web configurations follow the same pattern: they are cleared on the clone only when the
		// original has some, then each decryptable one is re-added with its fields copied and its
		// credentials re-encrypted.
		if(!webConfigs.isEmpty())
		{
			int numEncrypted = 0;
			scanCfg.clearWebConfigs();
			for (WebAppAuthInfo origConfig : webConfigs) 
			{
				ServiceCredentials legacyCred = LegacyCredentialsAdapter.convert(origConfig);
				try
				{
					ICredentials decryptedCred = NSC.decrypt(legacyCred.getCredentials());
					if(decryptedCred != null)
					{
						EncryptedCredentials encryptedCred = scanEncryptor.encrypt(decryptedCred);
						WebAppAuthInfo authInfo = new WebAppAuthInfo(origConfig.getWebConfigID(), origConfig.getName(), origConfig.getLogonURL(), 
								   origConfig.getBaseURL(), origConfig.getSoft403(), origConfig.isEnabled(), origConfig.getType(), encryptedCred);
						
						scanCfg.addWebConfig(authInfo);
						numEncrypted++;
					}
					else
					{
						LoggerConstants.DEFAULT_LOGGER.info("Web config cannot be " +
								"decrypted by console (not intended user). " +
								"Passing on to scan engine.");
					}
				}
				catch(Throwable err)
				{
					// A failure drops only this web configuration and the loop continues.
					LoggerConstants.DEFAULT_LOGGER.error("Failure converting web config for engine usage " +
							"(preventing use in scan).", err);
				}
			}
			LoggerConstants.DEFAULT_LOGGER.debug("{} web credentials encrypted.", numEncrypted);
		}
		
		// The count written here must match the number of template blocks that follow, one per
		// scan config.
		output.writeInt(scanCfg.getNumberOfScanConfigs());
		// resolve scan template for engine
		AccessibleByteArrayOutputStream encodedScanTemplate = 
				new AccessibleByteArrayOutputStream(1024 * 4);
		
		VulnerabilityCheckManager vulnCheckMngr = 
				NexsharedAvoidUsingMeBeanProvider.getContentServiceRegistry().
				getVulnerabilityCheckManager();	
		
		for (Iterator scanConfigs = scanCfg.getScanConfigs(); scanConfigs.hasNext();) 
		{
			long timeInMillis = System.currentTimeMillis();
			ScanConfig scanConfig = (ScanConfig) scanConfigs.next();
			BaseScanTemplate scanTemplate = scanConfig.getScanTemplate();
			// An unlicensed template throws here after the count and any earlier template blocks
			// have already been written to output.
			if(!ScanTemplateService.getInstance().isLicensedForTemplate(scanTemplate))
			{
				throw new RuntimeException("Not licensed for scan template.");
			}
			
			// copy the scan template, we're going to change it for
			// engine consumption
			try
			{
				// The template is cloned because its vulnerability check list is replaced below;
				// the clone is what gets exported.
				scanTemplate = (BaseScanTemplate) scanTemplate.clone();
			}
			catch(CloneNotSupportedException ex)
			{
				throw new RuntimeException("Failed to clone scan template.");
			}
			
			// Resolution is skipped only when the template lists no enabled and no disabled checks
			// and disables all checks; any other combination resolves the full list.
			boolean noVulnsEnabled = !scanTemplate.hasEnabledVulnerabilityChecks() 
		    		&& !scanTemplate.hasDisabledVulnerabilityChecks() 
		    		&& scanTemplate.disableAllVulns();
			if(!noVulnsEnabled)
			{
				try
				{	
					// The resolved checks, computed with all tag vulnerabilities from the content
					// registry, replace the template's list, so each check is enabled explicitly
					// by ID.
					List vulnerabilityChecks = vulnCheckMngr.resolveVulnerabilityChecks(scanTemplate, true, true, 
							NexsharedAvoidUsingMeBeanProvider.getContentServiceRegistry().getVulnerabilityManager().getAllTagVulns());
					
					scanTemplate.clearVulnerabilityChecks();
					
					for (Iterator vulns = vulnerabilityChecks.iterator(); vulns.hasNext();) 
					{
						VulnerabilityCheck vulnCheck = (VulnerabilityCheck) vulns.next();
						scanTemplate.enableVulnerabilityCheck((VulnerabilityCheckID) (Object) vulnCheck.getID(), true);
					}
				}
				catch(Throwable ex)
				{
					throw new RuntimeException("Failed to load vuln checks: " + ex.getMessage(), ex);
				}
			}
			
			// One 4 KB buffer is reused for every block, and resetting it here makes size() count
			// only the current template.
			encodedScanTemplate.reset();
			
	        if (doCompression) 
	        {
	        	GZIPOutputStream gzip = new GZIPOutputStream(encodedScanTemplate);		
	        	new ScanTemplateExporter().export(scanTemplate, new OutputStreamWriter(gzip));
	        	// finish() writes the remaining compressed data and the gzip trailer into the
	        	// buffer without closing it.
	        	gzip.finish();
	        } 
	        else 
	        {
	        	new ScanTemplateExporter().export(scanTemplate, new OutputStreamWriter(encodedScanTemplate));
	        }
	
			// The buffer array can be longer than its contents, so exactly dataLen bytes follow
			// the int length.
			int dataLen = encodedScanTemplate.size();
			output.writeInt(dataLen);
			output.write(encodedScanTemplate.getBuffer(), 0, dataLen);
			
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Scan template '{}' converted for engine.", LogUtils.withTime(timeInMillis)), 
					                            scanConfig.getName());
			
		}
		
		// write the scan config itself
		encodedScanTemplate.reset();
		
        // The scan config goes last, exported from the clone so it carries the re-encrypted
        // credentials and web configs, and framed the same way as each template.
        if (doCompression) 
        {
        	GZIPOutputStream gzip = new GZIPOutputStream(encodedScanTemplate);		
        	new ScannableScanConfigExporter().export(scanCfg, new OutputStreamWriter(gzip));
        	gzip.finish();
        } 
        else 
        {
        	new ScannableScanConfigExporter().export(scanCfg, new OutputStreamWriter(encodedScanTemplate));
        }
		int dataLen = encodedScanTemplate.size();
		output.writeInt(dataLen);
		output.write(encodedScanTemplate.getBuffer(), 0, dataLen);
	}
}
