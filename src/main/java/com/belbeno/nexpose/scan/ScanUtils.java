package com.belbeno.nexpose.scan;

import com.belbeno.assessment.plugin.net.PortScanList;
import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.PortRange;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a scan template makes a scan probe: the ports of service discovery, and the
 * vulnerabilities and policies that it assesses.
 */
public class ScanUtils
{
	/** The file of the extension directory that lists the default TCP ports. */
	public static final String DEFAULT_TCP_PORTS_FILE = "default-tcp-ports.txt";

	/** The file of the extension directory that lists the default UDP ports. */
	public static final String DEFAULT_UDP_PORTS_FILE = "default-udp-ports.txt";

	/** The port scan modes of a template, as ScanTemplateExporter writes them. */
	private static final int DEFAULT_PORT_SCAN = 1;
	private static final int FULL_PORT_SCAN = 2;

	private ScanUtils()
	{
	}

	/**
	 * @return The default TCP ports, as a list such as "22,80,8000-8080".
	 * @throws IOException if the list in the extension directory cannot be read.
	 */
	public static String getDefaultTCPPorts(File extensionDir) throws IOException
	{
		return readPortList(new File(extensionDir, DEFAULT_TCP_PORTS_FILE));
	}

	/**
	 * @return The default UDP ports, as a list such as "53,161".
	 * @throws IOException if the list in the extension directory cannot be read.
	 */
	public static String getDefaultUDPPorts(File extensionDir) throws IOException
	{
		return readPortList(new File(extensionDir, DEFAULT_UDP_PORTS_FILE));
	}

	/**
	 * The ports that service discovery probes: every port for a full scan, the default ports for a
	 * default scan, and none else; with the ports of the pings and the template's additional ports,
	 * less its excluded ports.
	 *
	 * @param mode The port scan mode: 0 none, 1 default, 2 full, 3 custom.
	 * @param pingPorts The ports that pings go to, or null.
	 */
	public static PortScanList getServiceDiscoveryPortScanList(int mode, int[] pingPorts, Iterator<PortRange> morePorts, String defaultPorts,
		Iterator<PortRange> excludedPorts)
	{
		List<String> included = new ArrayList<>();
		if (mode == FULL_PORT_SCAN)
			included.add(new PortRange(1, 65535).toString());
		else if (mode == DEFAULT_PORT_SCAN && defaultPorts != null && !defaultPorts.trim().isEmpty())
			included.add(defaultPorts.trim());
		if (pingPorts != null)
		{
			for (int port : pingPorts)
				included.add(Integer.toString(port));
		}
		while (morePorts != null && morePorts.hasNext())
			included.add(morePorts.next().toString());
		List<String> excluded = new ArrayList<>();
		while (excludedPorts != null && excludedPorts.hasNext())
			excluded.add(excludedPorts.next().toString());
		return new PortScanList(String.join(",", included), String.join(",", excluded));
	}

	/**
	 * @return The vulnerabilities that a scan with the template assesses, or null for all of them.
	 */
	public static Collection<VulnerabilityNaturalID> getVulnerabilitiesInContext(BaseScanTemplate scanTemplate)
	{
		if (scanTemplate.isVulnScanDisabled())
			return Collections.emptySet();
		if (!scanTemplate.disableAllVulns())
			return null;
		Set<VulnerabilityNaturalID> vulnerabilities = new LinkedHashSet<>();
		scanTemplate.getEnabledVulnerabilities().forEachRemaining(vulnerabilities::add);
		return vulnerabilities;
	}

	/**
	 * @return The policies that a scan with the template assesses.
	 */
	public static Collection<PolicyNaturalID> getPoliciesInContext(BaseScanTemplate scanTemplate)
	{
		Set<PolicyNaturalID> policies = new LinkedHashSet<>();
		if (scanTemplate.isPolicyScanDisabled())
			return policies;
		for (PolicyID policyID : scanTemplate.getEnabledPolicies())
		{
			PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
			policies.add(new PolicyNaturalID(policyID.getScope().getShortString(), benchmarkID.getID(), benchmarkID.getVersion(), policyID.getID()));
		}
		return policies;
	}

	/**
	 * Reads a list of ports, one entry or comma-separated entries a line; a line from '#' on is a
	 * comment.
	 */
	private static String readPortList(File file) throws IOException
	{
		List<String> entries = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			int comment = line.indexOf('#');
			String entry = (comment < 0 ? line : line.substring(0, comment)).trim();
			if (!entry.isEmpty())
				entries.add(entry);
		}
		return String.join(",", entries);
	}
}
