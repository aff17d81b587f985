/*
 * Serializes a BaseScanTemplate into an XML scan-template document written through a
 * BufferedFormattedWriter. The public export overloads funnel into the three-argument export. That
 * method writes the root element and the language descriptions, then one of two bodies. With an
 * option it writes an encrypted licenseBlob. Without one it writes the plain settings sections in
 * a fixed order: General, Logging, DeviceDiscovery, ServiceDiscovery, DiscoveryPerformance,
 * Credentials, VulnerabilityChecks, Policies, ControlsScan, FileSearching and Plugins. Protected
 * helpers write repeated pieces such as port lists, vulnerability lists, policies, file-search
 * filters and plugin parameters, using the two managers taken from a content service registry at
 * construction.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.framework.plugin.vulnck.VulnerabilityCheck;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.io.AccessibleByteArrayOutputStream;
import com.belbeno.io.Base64OutputStream;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.PortRange;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;
import com.belbeno.search.ISearch;
import com.belbeno.search.ISearchConstraint;
import com.belbeno.search.MaxResultsConstraint;
import com.belbeno.search.file.DOSFilenamePatternConstraint;
import com.belbeno.search.file.FileSizeConstraint;
import com.belbeno.search.file.FilenamePatternConstraint;
import com.belbeno.search.file.RegexFilenamePatternConstraint;

import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class ScanTemplateExporter
{
	/**
	 * When this is null, writeVulns and writeVulnChecks emit only the id attribute as a
	 * self-closing element, without asking either manager.
	 */
	protected VulnerabilityCheckManager m_vckMgr;
	/**
	 * Resolves vulnerability names for the Vuln and Check element bodies; it is consulted only
	 * when m_vckMgr is non-null.
	 */
	protected VulnerabilityManager m_vulnMgr;

	/**
	 * Tag names for the enabled and disabled lists written in the VulnerabilityChecks section;
	 * Policies uses only ENABLED.
	 */
	protected static final String ENABLED = "Enabled";
	protected static final String DISABLED = "Disabled";
	/**
	 * Attribute names written by writePolicies on each PolicyBenchmark and Policy element.
	 */
	protected static final String SCOPE_ATTR = "scope";
	protected static final String BENCHMARK_ID_ATTR = "benchmarkID";
	protected static final String BENCHMARK_VERSION_ATTR = "benchmarkVersion";
	protected static final String POLICY_ID_ATTR = "policyID";
	protected static final String SILO_ID_ATTR = "siloID";

	/**
	 * Takes both managers from the given registry, so check and vulnerability lookups use that
	 * registry's content.
	 */
	public ScanTemplateExporter(final IContentServiceRegistry registry)
	{
		m_vckMgr = registry.getVulnerabilityCheckManager();
		m_vulnMgr = registry.getVulnerabilityManager();
	}

	/**
	 * Obtains the registry from ContentServiceRegistryFactory instead of taking one as an
	 * argument.
	 */
	public ScanTemplateExporter()
	{
		final IContentServiceRegistry registry = ContentServiceRegistryFactory.get(IContentServiceRegistry.class);
		m_vckMgr = registry.getVulnerabilityCheckManager();
		m_vulnMgr = registry.getVulnerabilityManager();
	}

	/**
	 * Wraps the raw writer and exports without a license option, so the plain settings are
	 * written; the flush at the end of the three-argument export pushes the buffered text through
	 * to w.
	 */
	public void export(final BaseScanTemplate config, final Writer w) throws IOException
	{
		final BufferedFormattedWriter out = new BufferedFormattedWriter(w);
		export(config, out);
	}

	/**
	 * Passes a null option, which selects the unencrypted settings branch; the licenseBlob branch
	 * relies on this to avoid recursing into itself.
	 */
	public void export(final BaseScanTemplate config, final BufferedFormattedWriter out) throws IOException
	{
		export(config, null, out);
	}

	/**
	 * With a non-null option the settings are not written in the clear; instead the template is
	 * exported again, with a null option, into an encrypting stream, and the Base64 result becomes
	 * the body of licenseBlob. On both branches the root element is closed and the writer flushed
	 * at the end.
	 */
	public void export(final BaseScanTemplate config, final String option, final BufferedFormattedWriter out) throws IOException
	{
		out.write("<ScanTemplate id=\"");
		out.writeEscaped(config.getID());
		out.write("\" configVersion=\"");
		out.write(Integer.toString(config.getConfigVersion()));
		out.writeln("\">");

		Map<String, ScanTemplateDescriptor> langs = config.getDescriptors();
		// One templateDescription element per language key, in the descriptor map's own iteration
		// order; the title and description text are escaped.
		for (String lang: langs.keySet())
		{
			ScanTemplateDescriptor desc = langs.get(lang);
			out.write(" <templateDescription lang=\"");
			out.writeEscaped(lang);
			out.write("\" title=\"");
			out.writeEscaped(desc.getTitle());
			out.write("\">");
			out.writeEscaped(desc.getDescription());
			out.writeln("</templateDescription>");
		}

		if (option != null)
		{
			out.write(" <licenseBlob option=\"");
			out.writeEscaped(option);
			out.writeln("\">");

			try
			{
				// Set up the cipher output stream. This will take
				// the plain text and apply a Cipher object to it,
				// followed by a Base64 translation.

				Cipher ci = ScanTemplateCiphers.getEncryptCipherForOption(option);

				// The encrypted output collects in memory, and this stream exposes its buffer so
				// it can be read directly together with size() below.
				AccessibleByteArrayOutputStream baos = new AccessibleByteArrayOutputStream();
				// Stream order matters: text is encrypted first, then the cipher bytes are
				// Base64-encoded, then stored, so the stored blob is Base64 text.
				CipherOutputStream cos = new CipherOutputStream(new Base64OutputStream(baos), ci);

				// Export the template through a formatted writer
				// wrapping the cipher stream. We're calling the
				// version of export with no license option in order
				// to prevent an infinite loop. The last step is to
				// read the blob of Base64 text as an ISO-8859-1 string.

				export(config, new BufferedFormattedWriter(cos));
				// Reading only up to size() limits the string to the bytes actually written;
				// ISO-8859-1 maps each byte to exactly one character.
				out.writeln(new String(baos.getBuffer(), 0, baos.size(), "ISO-8859-1"));
				out.writeln(" </licenseBlob>");
			}
			catch(GeneralSecurityException e)
			{
				// Cipher setup failures surface as IOException with the original cause attached,
				// keeping this method's declared exception type.
				throw new IOException("Could not encrypt scan template", e);
			}
		}
		else
		{
			out.write(" <General disableVulnScan=\"");
			// A discovery-only template forces all three disable attributes to 1, whatever its
			// individual vuln, policy and web spider flags say.
			out.write(config.discoveryOnly() || config.isVulnScanDisabled() ? "1" : "0");
			out.write("\" disablePolicyScan=\"");
			out.write(config.discoveryOnly() || config.isPolicyScanDisabled() ? "1" : "0");
			out.write("\" disableWebSpider=\"");
			out.write(config.discoveryOnly() || config.isWebSpiderDisabled() ? "1" : "0");
			out.write("\" invulnerableStorage=\"");
			// Unlike the other flags, this attribute uses on/off rather than 1/0.
			out.write(config.isInvulnerableStorageEnabled() ? "on" : "off");
			out.writeln("\">");
			out.write("  <scanThreads>");
			out.write(Integer.toString(config.getScanThreads()));
			out.writeln("</scanThreads>");
			out.write("  <hostThreads>");
			out.write(Integer.toString(config.getHostThreads()));
			out.writeln("</hostThreads>");
			out.write("  <watchdog enabled=\"");
			out.write(config.isWatchdogEnabled() ? "1" : "0");
			out.writeln("\"/>");

			int batchSize = config.batchSize();
			// -1 means no batch size, and the element is omitted; any other value, including 0, is
			// written.
			if(batchSize != -1)
			{
				out.write("  <batchSize>");
				out.write(Integer.toString(batchSize));
				out.writeln("</batchSize>");
			}

			out.writeln(" </General>");

			out.writeln(" <Logging>");
			out.write("  <aces level=\"");
			out.write(config.getAcesLoggingLevel().toString());
			out.writeln("\"/>");
			out.write("  <debugLogging enabled=\"");
			out.write(config.getDebugLogging() ? "1" : "0");
			out.writeln("\"/>");
			out.writeln(" </Logging>");

			out.writeln(" <DeviceDiscovery>");
			out.write("  <networkDiscovery enabled=\"");
			out.write(config.performNetworkDiscovery() ? "1" : "0");
			out.writeln("\"/>");
			out.writeln("  <CheckHosts>");
			out.write("    <icmpHostCheck enabled=\"");
			out.write(config.sendICMPEcho() ? "1" : "0");
			out.writeln("\"/>");

			// A null or empty array writes enabled 0 with no portList; otherwise ports are comma
			// separated, e.g. {22, 80} gives 22,80. The same variable is reused for the UDP ports
			// below.
			int[] ar = config.sendTCPAck();
			out.write("    <TCPHostCheck enabled=\"");
			if ((ar == null) || (ar.length == 0))
			{
				out.writeln("0\">");
			}
			else
			{
				out.writeln("1\">");
				out.write("      <portList>");
				for (int i = 0; i < ar.length; i++)
				{
					if (i > 0)
					{
						out.write(",");
					}
					out.write(Integer.toString(ar[i]));
				}
				out.writeln("</portList>");
			}
			out.writeln("    </TCPHostCheck>");

			// UDP ports follow the same null-or-empty rule as the TCP ports above.
			ar = config.sendUDPPing();
			out.write("    <UDPHostCheck enabled=\"");
			if ((ar == null) || (ar.length == 0))
			{
				out.writeln("0\">");
			}
			else
			{
				out.writeln("1\">");
				out.write("      <portList>");
				for (int i = 0; i < ar.length; i++)
				{
					if (i > 0)
					{
						out.write(",");
					}
					out.write(Integer.toString(ar[i]));
				}
				out.writeln("</portList>");
			}
			out.writeln("    </UDPHostCheck>");

			out.write("    <ignoreTCPReset enabled=\"");
			out.write(config.isIgnoreTcpResetEnabled() ? "1" : "0");
			out.writeln("\"/>");

			out.write("    <arpHostCheck enabled=\"");
			out.write(config.isArpPingEnabled() ? "1" : "0");
			out.writeln("\"/>");
			out.writeln("  </CheckHosts>");

			out.writeln(" </DeviceDiscovery>");

			out.writeln(" <ServiceDiscovery>");
			out.write("  <TCPPortScan mode=\"");
			// Mode codes 1, 2 and 3 map to default, full and custom; any other value, including 0,
			// is written as none.
			switch (config.performTcpPortScan())
			{
				case 1:
				{
					out.write("default");
					break;
				}
				case 2:
				{
					out.write("full");
					break;
				}
				case 3:
				{
					out.write("custom");
					break;
				}
				default:
				{
					out.write("none");
					break;
				}
			}
			out.write("\" method=\"");
			// Method codes 1 to 9 map to the names below; there is no default case, so any other
			// value leaves the method attribute empty.
			switch (config.tcpPortScanMethod())
			{
				case 1:
				{
					out.write("syn");
					break;
				}
				case 2:
				{
					out.write("fin");
					break;
				}
				case 3:
				{
					out.write("xmas");
					break;
				}
				case 4:
				{
					out.write("null");
					break;
				}
				case 5:
				{
					out.write("ack");
					break;
				}
				case 6:
				{
					out.write("connect");
					break;
				}
				case 7:
				{
					out.write("synfin");
					break;
				}
				case 8:
				{
					out.write("synrst");
					break;
				}
				case 9:
				{
					out.write("synece");
					break;
				}
			}
			out.writeln("\">");
			out.write("    ");
			// writePortList writes the whole portList element on the current line, and the writeln
			// after it ends that line.
			Iterator<PortRange> ranges = config.tcpMorePortsToScan();
			writePortList(ranges, out);
			out.writeln("");
			out.writeln("  </TCPPortScan>");

			out.writeln("  <ExcludedTCPPortScan>");
			out.write("    ");
			ranges = config.excludedTcpPortsToScan();
			writePortList(ranges, out);
			out.writeln("");
			out.writeln("  </ExcludedTCPPortScan>");

			out.write("  <UDPPortScan mode=\"");
			// UDP mode uses the same code mapping as the TCP mode above.
			switch (config.performUdpPortScan())
			{
				case 1:
				{
					out.write("default");
					break;
				}
				case 2:
				{
					out.write("full");
					break;
				}
				case 3:
				{
					out.write("custom");
					break;
				}
				default:
				{
					out.write("none");
					break;
				}
			}
			out.writeln("\">");
			out.write("    ");
			ranges = config.udpMorePortsToScan();
			writePortList(ranges, out);
			out.writeln("");
			out.writeln("  </UDPPortScan>");

			out.writeln("  <ExcludedUDPPortScan>");
			out.write("    ");
			ranges = config.excludedUdpPortsToScan();
			writePortList(ranges, out);
			out.writeln("");
			out.writeln("  </ExcludedUDPPortScan>");

			out.write("  <protocolFingerprinting enabled=\"");
			out.write(config.isProtoFpEnabled() ? "1" : "0");
			out.writeln("\">");
			String[] protoHelpers = config.getEnabledProtoHelpers();
			// A null array writes an empty protocolFingerprinting element, and null entries inside
			// the array are skipped.
			if (protoHelpers != null)
			{
				for (int i = 0; i < protoHelpers.length; i++)
				{
					if (protoHelpers[i] != null)
					{
						out.write("    <protocolHelper>");
						out.writeEscaped(protoHelpers[i]);
						out.writeln("</protocolHelper>");
					}
				}
			}
			out.writeln("  </protocolFingerprinting>");

			out.writeln(" </ServiceDiscovery>");

			out.writeln(" <DiscoveryPerformance>");
			out.write("  <MaxRetries maxretries=\"");
			out.write(Integer.toString(config.maxRetries()));
			out.writeln("\"/>");
			out.write("  <MinTimeout mintimeout=\"");
			out.write(Integer.toString(config.minTimeout()));
			out.writeln("\"/>");
			out.write("  <MaxTimeout maxtimeout=\"");
			out.write(Integer.toString(config.maxTimeout()));
			out.writeln("\"/>");
			out.write("  <InitTimeout inittimeout=\"");
			out.write(Integer.toString(config.initTimeout()));
			out.writeln("\"/>");
			out.write("  <MinScanDelay minscandelay=\"");
			out.write(Integer.toString(config.scanDelay()));
			out.writeln("\"/>");
			out.write("  <MaxScanDelay maxscandelay=\"");
			out.write(Integer.toString(config.maxScanDelay()));
			out.writeln("\"/>");
			out.write("  <DefeatRate enabled=\"");
			out.write(config.defeatRate() ? "1" : "0");
			out.writeln("\"/>");
			out.write("  <MinRate minrate=\"");
			out.write(Integer.toString(config.minRate()));
			out.writeln("\"/>");
			out.write("  <MaxRate maxrate=\"");
			out.write(Integer.toString(config.maxRate()));
			out.writeln("\"/>");

			out.write("  <MinParallelism minparallelism=\"");
			out.write(Integer.toString(config.minParallelism()));
			out.writeln("\"/>");
			out.write("  <MaxParallelism maxparallelism=\"");
			out.write(Integer.toString(config.maxParallelism()));
			out.writeln("\"/>");

			out.writeln(" </DiscoveryPerformance>");

			// Credentials are always written as an empty element; no credential data appears in
			// the export.
			out.writeln(" <Credentials/>");

			// Vulnerability check settings are only written when the vuln scan is enabled.
			if (!config.isVulnScanDisabled())
			{
				// The unsafe attribute comes from performDOS. The Enabled and Disabled lists each
				// combine categories, check types, vulnerabilities and individual checks.
				out.write(" <VulnerabilityChecks unsafe=\"");
				out.write(config.performDOS() ? "1" : "0");
				out.write("\" potential=\"");
				out.write(config.performPotentialChecks() ? "1" : "0");
				out.write("\" correlate=\"");
				out.write(config.correlateChecks() ? "1" : "0");
				out.write("\" disableAll=\"");
				out.write(config.disableAllVulns() ? "1" : "0");
				out.writeln("\">");

				out.writeln("  <" + ENABLED + ">");
				writeVulnCategories(config.getEnabledVulnerabilityCategories(), out);
				writeVulnCheckTypes(config.getEnabledVulnerabilityCheckTypes(), out);
				writeVulns(config.getEnabledVulnerabilities(), out);
				writeVulnChecks(config.getEnabledVulnerabilityChecks(), out);
				out.writeln("  </" + ENABLED + ">");
				out.writeln("  <" + DISABLED + ">");
				writeVulnCategories(config.getDisabledVulnerabilityCategories(), out);
				writeVulns(config.getDisabledVulnerabilities(), out);
				writeVulnCheckTypes(config.getDisabledVulnerabilityCheckTypes(), out);
				writeVulnChecks(config.getDisabledVulnerabilityChecks(), out);
				out.writeln("  </" + DISABLED + ">");
				out.writeln(" </VulnerabilityChecks>");
			}

			// Only enabled policies are listed here; no Disabled element is written for policies.
			if (!config.isPolicyScanDisabled())
			{
				out.writeln(" <Policies>");
				out.write("  <persistARFResults enabled=\"");
				out.write(config.isARFPersistenceEnabled() ? "1" : "0");
				out.writeln("\"/>");
				out.write("  <enableRecursiveFileSystemSearch enabled=\"");
				out.write(config.isRecursiveFileSystemSearchEnabled() ? "1" : "0");
				out.writeln("\"/>");
				out.writeln("  <" + ENABLED + ">");
				Collection<PolicyID> policies = config.getEnabledPolicies();
				writePolicies(policies, out);
				out.writeln("  </" + ENABLED + ">");
				out.writeln(" </Policies>");
			}

			// ControlsScan is written whatever the vulnerability and policy disable flags are.
			writeControlsPolicy(config, out);

			out.write(" <FileSearching");
			// -1 means no quota, and the fileQuota attribute is omitted.
			long quota = config.getSessionFileQuota();
			if (quota != -1)
			{
				out.write(" fileQuota=\"");
				out.write(Long.toString(quota));
				out.writeln("\"");
			}
			out.writeln(">");
			// Enabled searches are written before disabled ones. A search with no filename pattern
			// makes the per-search export throw IllegalArgumentException, which stops the document
			// part way through.
			Iterator<ISearch> it = config.getFileSearchSettings();
			while (it.hasNext())
			{
				ISearch search = it.next();
				export(search, true, out);
			}
			it = config.getDisabledFileSearchSettings();
			while (it.hasNext())
			{
				ISearch search = it.next();
				export(search, false, out);
			}
			out.writeln(" </FileSearching>");

			out.writeln(" <Plugins>");
			final Iterator<String> pluginNames = config.pluginNames();
			while(pluginNames.hasNext())
			{
				final String name = pluginNames.next().toString();
				final Map<String, String> params = config.getPluginProperties(name);

				// When the web spider is disabled, Spider_On is set to 0 in the map for the
				// HttpScanner plugin before it is written, so the exported parameters agree with
				// the disableWebSpider attribute.
				if (config.isWebSpiderDisabled() && name.contentEquals("java/HttpScanner"))
				{
					params.put("Spider_On", "0");
				}
				exportPlugin(name, params, out);
			}
			out.writeln(" </Plugins>");
		}

		// For the nested call inside licenseBlob, this flush pushes the plain text into the cipher
		// stream before the outer call reads the buffer.
		out.writeln("</ScanTemplate>");
		out.flush();
	}

	/**
	 * Writes the local and global controls-scan flags as 1/0 enabled attributes inside a
	 * ControlsScan element.
	 */
	private void writeControlsPolicy(final BaseScanTemplate template, final BufferedFormattedWriter out) throws IOException
	{
		out.writeln(" <ControlsScan>");
		out.write("  <localControlsScanEnabled enabled=\"");
		out.write(template.isControlsScanningEnabled() ? "1" : "0");
		out.writeln("\"/>");

		out.write("  <globalControlsScanEnabled enabled=\"");
		out.write(template.isGlobalControlsScanEnabled() ? "1" : "0");
		out.writeln("\"/>");

		out.writeln(" </ControlsScan>");
	}

	/**
	 * Writes one self-closing VulnCategory element per name, escaping each name because it sits in
	 * an attribute.
	 */
	protected void writeVulnCategories(Iterator<String> it, BufferedFormattedWriter out) throws IOException
	{
		while (it.hasNext())
		{
			String cat = (String)it.next();
			out.write("   <VulnCategory name=\"");
			out.writeEscaped(cat);
			out.writeln("\"/>");
		}
	}

	/**
	 * Each Vuln element carries the escaped ID. When m_vckMgr is set, the element gets a body
	 * holding the vulnerability name from m_vulnMgr, or an empty body if that lookup returns null.
	 */
	protected void writeVulns(Iterator<VulnerabilityNaturalID> it, BufferedFormattedWriter out) throws IOException
	{
		while (it.hasNext())
		{
			VulnerabilityNaturalID vulnID = (VulnerabilityNaturalID)it.next();
			out.write("   <Vuln id=\"");
			out.writeEscaped(vulnID.getID());
			if (m_vckMgr == null)
			{
				out.write("\"/>");
			}
			else
			{
				out.write("\">");
				Vulnerability vuln = m_vulnMgr.getVulnerability(vulnID);
				if (vuln != null)
				{
					out.writeEscaped(vuln.getName());
				}
				out.writeln("</Vuln>");
			}
		}
	}

	/**
	 * Writes one self-closing CheckType element per name, escaped like the categories.
	 */
	protected void writeVulnCheckTypes(Iterator<String> it, BufferedFormattedWriter out) throws IOException
	{
		while (it.hasNext())
		{
			String cat = (String)it.next();
			out.write("   <CheckType name=\"");
			out.writeEscaped(cat);
			out.writeln("\"/>");
		}
	}

	/**
	 * With no manager, or when the check ID is unknown, only the id is written. Otherwise the type
	 * attribute is Safe Check or Unsafe Exploit, chosen by isSafe, and the body holds the name of
	 * the check's vulnerability if it is found.
	 */
	protected void writeVulnChecks(Iterator<VulnerabilityCheckID> it, BufferedFormattedWriter out) throws IOException
	{
		while (it.hasNext())
		{
			VulnerabilityCheckID vulnCheckID = (VulnerabilityCheckID)it.next();
			out.write("   <Check id=\"");
			out.writeEscaped(vulnCheckID.getID());
			if (m_vckMgr == null)
			{
				out.write("\"/>");
			}
			else
			{
				VulnerabilityCheck check = m_vckMgr.getVulnerabilityCheck(vulnCheckID);
				if (check == null)
				{
					out.write("\"/>");
				}
				else
				{
					out.write("\" type=\"");
					if (check.isSafe())
					{
						out.write("Safe Check");
					}
					else
					{
						out.write("Unsafe Exploit");
					}
					out.write("\">");
					Vulnerability vuln = m_vulnMgr.getVulnerability(check.getVulnerabilityID());
					if (vuln != null)
					{
						out.writeEscaped(vuln.getName());
					}
					out.writeln("</Check>");
				}
			}
		}
	}

	/**
	 * Each policy gets its own PolicyBenchmark wrapper holding a single Policy, so two policies
	 * from the same benchmark produce two wrappers. The siloID attribute appears only when the
	 * benchmark has a silo ID.
	 */
	protected void writePolicies(Collection<PolicyID> policies, BufferedFormattedWriter out) throws IOException
	{
		for(final PolicyID id : policies)
		{
			final SiloID siloID = id.getPolicyBenchmarkID().getSiloID();

			out.write("   <PolicyBenchmark " + SCOPE_ATTR + "=\"");
			out.writeEscaped(id.getScope().getShortString());
			out.write("\" " + BENCHMARK_ID_ATTR + "=\"");
			out.writeEscaped(id.getPolicyBenchmarkID().getID());
			out.write("\" " + BENCHMARK_VERSION_ATTR + "=\"");
			out.writeEscaped(id.getPolicyBenchmarkID().getVersion());
			if(siloID != null)
			{
				out.write("\" " + SILO_ID_ATTR + "=\"");
				out.writeEscaped(siloID.getID());
			}
			out.writeln("\">");
			out.write("      <Policy " + POLICY_ID_ATTR + "=\"");
			out.writeEscaped(id.getID());
			out.writeln("\"/>");
			out.writeln("   </PolicyBenchmark>");
		}
	}

	/**
	 * Ranges are comma separated, and a range whose ends are equal is written as a single port:
	 * ranges 80-80 and 8000-8080 give 80,8000-8080. An empty iterator writes an empty portList
	 * element.
	 */
	protected void writePortList(Iterator<PortRange> it, BufferedFormattedWriter out) throws IOException
	{
		out.write("<portList>");
		while(it.hasNext())
		{
			PortRange range = it.next();
			int low = range.from();
			int high = range.to();

			out.write(Integer.toString(low));
			if (high != low)
			{
				out.write('-');
				out.write(Integer.toString(high));
			}
			// Checking hasNext after writing a range keeps a comma from following the last one.
			if (it.hasNext())
			{
				out.write(",");
			}
		}
		out.write("</portList>");
	}

	/**
	 * Constraints are collected by kind: a DOS or regex filename constraint sets the pattern and
	 * its type, and size and max-results constraints are kept if present. When several of one kind
	 * appear, the last one wins, so a max-results constraint among the optional constraints
	 * overrides a mandatory one.
	 */
	protected void export(ISearch search, boolean enabled, BufferedFormattedWriter out) throws IOException
	{
		String name = search.getName();
		FilenamePatternConstraint fnc = null;
		FileSizeConstraint sizeC = null;
		MaxResultsConstraint resultsC = null;
		String patternType = null;

		Iterator<ISearchConstraint> cit = search.getMandatoryConstraints().iterator();
		while (cit.hasNext())
		{
			ISearchConstraint sc = cit.next();
			if (sc instanceof DOSFilenamePatternConstraint)
			{
				DOSFilenamePatternConstraint dos = (DOSFilenamePatternConstraint)sc;
				patternType = "dos";
				fnc = dos;
			}
			else if (sc instanceof RegexFilenamePatternConstraint)
			{
				RegexFilenamePatternConstraint regex = (RegexFilenamePatternConstraint)sc;
				patternType = "regex";
				fnc = regex;
			}
			else if (sc instanceof MaxResultsConstraint)
			{
				resultsC = (MaxResultsConstraint)sc;
			}
			else if (sc instanceof FileSizeConstraint)
			{
				sizeC = (FileSizeConstraint)sc;
			}
		}
		// Only MaxResultsConstraint is read from the optional constraints; other optional kinds
		// are ignored.
		cit = search.getOptionalConstraints().iterator();
		while (cit.hasNext())
		{
			ISearchConstraint sc = cit.next();
			if (sc instanceof MaxResultsConstraint)
			{
				resultsC = (MaxResultsConstraint)sc;
			}
		}

		// A search without a filename pattern cannot be exported
		if (fnc == null)
		{
			throw new IllegalArgumentException("Invalid search: " + search.toString());
		}

		out.write("  <fileFilter patternType=\"");
		out.writeEscaped(patternType);
		out.write("\" enabled=\"");
		out.write(enabled ? "1" : "0");
		out.write("\" name=\"");
		out.writeEscaped(name);
		// Size type 1 writes gte, type 2 writes lte, and any other value writes eq; e.g. type 2
		// with size 1024 gives fileSizeOperator lte and fileSizeLimit 1024.
		if (sizeC != null)
		{
			out.write("\" fileSizeOperator=\"");
			int type = sizeC.getType();
			if (type == 1)
			{
				out.write("gte");
			}
			else if (type == 2)
			{
				out.write("lte");
			}
			else
			{
				out.write("eq");
			}
			out.write("\" fileSizeLimit=\"");
			out.write(Long.toString(sizeC.getSize()));
		}
		// The matchLimit attribute is written only when a max-results constraint was found among
		// either constraint list.
		if (resultsC != null)
		{
			out.write("\" matchLimit=\"");
			out.write(Integer.toString(resultsC.getMaxResults()));
		}
		out.write("\">");
		// The pattern text goes into the element body, escaped, after all the attributes.
		out.writeEscaped(fnc.getStringPattern());
		out.writeln("</fileFilter>");
	}

	/**
	 * Writes a Plugin element with one param per key, in the map's iteration order. A null map
	 * writes an empty Plugin, and a null value writes an empty param.
	 */
	protected void exportPlugin(final String name, final Map<String, String> params, final BufferedFormattedWriter out) throws IOException
	{
		out.write("  <Plugin name=\"");
		out.writeEscaped(name);
		out.writeln("\">");
		if (params != null)
		{
			Iterator<String> keys = params.keySet().iterator();
			while (keys.hasNext())
			{
				String keyName = keys.next().toString();
				out.write("   <param name=\"");
				out.writeEscaped(keyName);
				out.write("\">");
				Object v = params.get(keyName);
				if (v != null)
				{
					out.writeEscaped(v.toString());
				}
				out.writeln("</param>");
			}
		}
		out.writeln("  </Plugin>");
	}
}
