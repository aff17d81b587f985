/*
 * Holds the hosted address ranges from the license and checks proposed hosted-site targets against
 * them. The constructor reads each addressRange element into an array once.
 * permitHostedSiteManagement refuses any request that names hosts and otherwise requires each new
 * range to lie wholly inside one stored range.
 */
package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.license.IHostedSiteManagerLicense;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * File based Hosted Only NSC license for use when Hosted Site Management is required
 * and fixed list of valid IP address ranges need to be passed to the NSC to verify scan target compliance.
 * 
 */
public final class NSCHostedFixedIPLicense extends NSCLicense implements IHostedSiteManagerLicense
{

		private AddressRange<IPAddress>[] hostedRanges;

		public NSCHostedFixedIPLicense (Document d, File licenseFile) throws LicenseException
		{
				super(d, licenseFile);

				try
				{
						XmlTreeWalker w = new XmlTreeWalker(d);
						Element e = null;
						List<AddressRange<IPAddress>> rangeList = new ArrayList<AddressRange<IPAddress>>();

						for (e = w.getNextElement("addressRange"); e != null; e = w.getNextElement("addressRange"))
						{
								// Parsed addresses are cast to IPAddress so the stored ranges are
								// typed. A from value with no to value gives a one-address range.
								IPAddress from = (IPAddress) NetUtils.parseAddress(1, w.getElementData("from", false));
								String toString = w.getElementData("to", false);
								IPAddress to = ((toString == null) ? from : (IPAddress) NetUtils.parseAddress(1, toString));
								rangeList.add(new AddressRange<IPAddress>(from, to));
						}
						hostedRanges = new AddressRange[rangeList.size()];
						rangeList.toArray(hostedRanges);
				}
				catch (InvalidAddressException e)
				{
						// Any unparsable address fails the whole license without keeping the
						// cause.
						throw new LicenseException("invalid license file.");
				}
		}

		@Override
		public boolean permitHostedSiteManagement (int siteId, String[] hosts, AddressRange<IPAddress>[] newRanges)
		{
				// Host names cannot be matched against address ranges, so any name refuses the
				// request; null and empty arrays both pass this test.
				if (hosts != null && hosts.length > 0) // never return true if any host-names are provided
				{
						return false;
				}
				// If newRanges is empty the loop is skipped and true is returned. If hostedRanges
				// is empty, any non-empty request is refused.
				for (int i = 0; i < newRanges.length; i++)
				{
						boolean foundContainingRange = false;
						for (int j = 0; j < hostedRanges.length; j++)
						{
								if (hostedRanges[j].contains(newRanges[i]))
								{
										foundContainingRange = true;
										break;
								}
						}
						// A single range not contained in any stored range refuses the whole
						// request, even if every other range fits.
						if (!foundContainingRange)
						{
								return false;
						}
				}
				return true;
		}
}
