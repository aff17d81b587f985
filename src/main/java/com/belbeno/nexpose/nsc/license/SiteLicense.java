package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.license.IScanLicense;
import com.belbeno.nexpose.license.ISiteManagerLicense;
import com.belbeno.nexpose.license.NexposeLicense;
import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents limiting addresses which may be scanned and added to sites only
 * for licensing Nexpose
 * <p>
 * It does not impose a restriction on the number of hosts, but it restricts
 * which ranges of IP addresses may be scanned.
 * <p/>
 * address ranges in the license file:
 * 
 * <pre>
 *      &lt;addressRange&gt;&lt;from&gt;...&lt;/from&gt;&lt;to&gt;...&lt;/to&gt;&lt;/addressRange&gt;
 *      &lt;addressRange&gt;&lt;from&gt;...&lt;/from&gt;&lt;/addressRange&gt;
 *      ... more ranges  
 * </pre>
 * 
 * @see com.belbeno.nexpose.site.Site
 * @see com.belbeno.nexpose.scan.RunnableScanConfig
 */
public final class SiteLicense extends NexposeLicense implements IScanLicense, ISiteManagerLicense
{
	/** IP address ranges that the license applies to */
	private AddressRange<IPAddress>[] m_siteAddresses;

	/**
	 * Builds a license based on the given XML document.
	 * 
	 * @param license
	 *            The xml file with the license specified.
	 * @param file
	 *            The file that was loaded.
	 * @throws LicenseException
	 *             When there's an error reading from the given license file.
	 */
	@SuppressWarnings("unchecked")
	public SiteLicense(Document license, File file) throws LicenseException
	{
        super(license, file);

		try
		{
			XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(license);
			AddressRange<IPAddress> addressRange;

			List<AddressRange<IPAddress>> addressRanges = new ArrayList<AddressRange<IPAddress>>();

			// A license without addressRange elements leaves the array empty, so every site range
			// and scanned address is refused; only empty targets pass.
			Element e = xmlTreeWalker.getNextElement("addressRange");
			while (e != null)
			{
				IAddress startAddress = NetUtils.parseAddress(1, xmlTreeWalker.getElementData("from", false));
				IAddress endAddress;

				// a range without an end is a single address
				String swp = xmlTreeWalker.getElementData("to", false);
				// Without a to element the range covers the from address alone.
				if (swp == null)
				{
					endAddress = startAddress;
				}
				else
				{
					endAddress = NetUtils.parseAddress(1, swp);
				}

				addressRange = new AddressRange(startAddress, endAddress);
				addressRanges.add(addressRange);
				e = xmlTreeWalker.getNextElement("addressRange");
			}

			int s = addressRanges.size();
			m_siteAddresses = new AddressRange[s];
			addressRanges.toArray(m_siteAddresses);
		}
		catch (InvalidAddressException e)
		{
			// One unparseable address rejects the whole license.
			throw new LicenseException("invalid license file.");
		}
	}

	/**
	 * Checks whether a scan start will violate a license restriction imposed by this license.
	 * <p>
	 * The method returns <code>true</code> when all of the scan configuration addresses are enclosed by the
	 * site-related IP address range.
	 * @param scanConfig
	 *            The configuration to use for the scan submission.
	 * @return <code>true</code> if the scan may be started. <code>false</code> if the scan violates a restriction.
	 */
	@Override
	public boolean permitScanStart(RunnableScanConfig<?> scanConfig)
	{
		// Each included range must lie wholly inside a single licensed range; one spanning two
		// adjacent licensed ranges is refused. The first miss ends the check.
		Iterator<?> includedAddresses = scanConfig.includedAddressRanges();
		AddressRange<IPAddress> includedRange;
		boolean startScan, found;

		startScan = true;
		// for each included address range, check whether any of the site address ranges enclose it
		while (startScan && includedAddresses.hasNext())
		{
			includedRange = (AddressRange<IPAddress>) includedAddresses.next();

			found = false;
			for (int addrIndex = 0; !found && addrIndex < m_siteAddresses.length; addrIndex++)
			{
				if (m_siteAddresses[addrIndex].contains(includedRange))
				{
					found = true;
				}
			}

			if (!found)
			{
				startScan = false;
			}
		}

		// for each included DNS name, check whether it resolves to an included IP address
		Iterator<?> includedDNSNames = scanConfig.includedNamedHosts();
		DNSName name;
		InetAddress inetAddress;
		IPAddress address;

		while (startScan && includedDNSNames.hasNext())
		{
			try
			{
				name = (DNSName) includedDNSNames.next();
				// Names are resolved through DNS at scan start, and only the one address returned
				// is checked.
				inetAddress = InetAddress.getByName(name.toString());
				address = new IPAddress(inetAddress);

				found = false;
				for (int addrIndex = 0; !found && addrIndex < m_siteAddresses.length; addrIndex++)
				{
					if (m_siteAddresses[addrIndex].contains((IAddress) address))
					{
						found = true;
					}
				}

				if (!found)
				{
					startScan = false;
				}
			}
			catch (UnknownHostException e)
			{
				// A name that cannot be resolved refuses the scan.
				startScan = false;
			}
		}

		return startScan;
	}

	/**
	 * Checks whether a site to be created will not violate the license's addresses limit.
	 * <p>
	 * It makes sure that every one of the given IP ranges is enclosed by any one of the site IP ranges.
	 * <p>
	 * Also makes sure the hosts array is either null or empty.
	 * 
	 * @param siteID
	 *            The Id of the site in question.
	 * @param hosts
	 *            The hosts being added to the site.
	 * @param ranges
	 *            The IP ranges being added to the site.
	 * @return <code>true</code> if the site can be added. <code>false</code> if it has hosts or a range outside the
	 *         licensed ranges.
	 */
	@Override
	public boolean permitSiteManagement(int siteID, String[] hosts, AddressRange<IPAddress>[] ranges)
	{
		// Any hostname refuses the site. Ranges must not be null; an empty range array passes.
		if (hosts != null && hosts.length > 0)
		{
			return false;
		}

		boolean result = true;
		boolean found;
		// As with scans, each range must lie wholly inside one licensed range, and the first miss
		// ends the loop.
		for (int rangeIndex = 0; result && rangeIndex < ranges.length; rangeIndex++)
		{
			found = false;
			for (int siteIndex = 0; !found && siteIndex < m_siteAddresses.length; siteIndex++)
			{
				if (m_siteAddresses[siteIndex].contains(ranges[rangeIndex]))
				{
					found = true;
				}
			}

			if (!found)
			{
				result = false;
			}
		}

		return result;
	}
}
