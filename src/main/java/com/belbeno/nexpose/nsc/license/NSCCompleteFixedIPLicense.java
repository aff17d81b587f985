package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.license.IHostedSiteManagerLicense;
import com.belbeno.nexpose.license.ISiteManagerLicense;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * File based Complete (extranet) NSC license for use when Hosted Site Management is required
 * and fixed list of valid IP address ranges need to be passed to the NSC to verify scan target compliance.
 * 
 */
public final class NSCCompleteFixedIPLicense extends NSCLicense implements IHostedSiteManagerLicense, ISiteManagerLicense
{

		/**
		 * Internal ranges back permitSiteManagement and hosted ranges back
		 * permitHostedSiteManagement. Both are fixed once the constructor finishes.
		 */
		private AddressRange<IPAddress>[] internalRanges;
		private AddressRange<IPAddress>[] hostedRanges;

		public NSCCompleteFixedIPLicense (Document d, File licenseFile) throws LicenseException
		{
				super(d, licenseFile);

				try
				{
						XmlTreeWalker w = new XmlTreeWalker(d);
						List<AddressRange<IPAddress>> internalRangeList = new ArrayList<AddressRange<IPAddress>>();
						loadRanges(w, internalRangeList, "internalAddressRange");
						internalRanges = new AddressRange[internalRangeList.size()];
						internalRangeList.toArray(internalRanges);

						// Rewinds the walker to the root so the hosted search starts from the top
						// instead of continuing where the internal search stopped.
						w.setCurrent(d.getDocumentElement());
						List<AddressRange<IPAddress>> hostedRangeList = new ArrayList<AddressRange<IPAddress>>();
						loadRanges(w, hostedRangeList, "hostedAddressRange");
						hostedRanges = new AddressRange[hostedRangeList.size()];
						hostedRangeList.toArray(hostedRanges);
				}
				catch (InvalidAddressException e)
				{
						// One bad address in either list rejects the whole license, and the parse
						// error is not kept as the cause.
						throw new LicenseException("invalid license file.");
				}
		}

		@Override
		public boolean permitHostedSiteManagement (int siteId, String[] hosts, AddressRange<IPAddress>[] newRanges)
		{
				return isCovered(siteId, hosts, newRanges, hostedRanges);
		}

		@Override
		public boolean permitSiteManagement (int siteId, String[] hosts, AddressRange<IPAddress>[] newRanges)
		{
				return isCovered(siteId, hosts, newRanges, internalRanges);
		}

		/**
		 * Helper method for reading the address ranges of the given element name from the license file.
		 * 
		 * @param w A parser <code>XmlTreeWalker</code>
		 * @param list The list the parsed address ranges are added to
		 * @param element The name of the range elements to read
		 * @throws InvalidAddressException If an address range in the XML holds an invalid address
		 */
		private void loadRanges (XmlTreeWalker w, List<AddressRange<IPAddress>> list, String element) throws InvalidAddressException
		{
				Element node = null;

				for (node = w.getNextElement(element); node != null; node = w.getNextElement(element))
				{
						// A range with no "to" element covers the single "from" address.
						IAddress from = NetUtils.parseAddress(1, w.getElementData("from", false));
						String toString = w.getElementData("to", false);
						IAddress to = ((toString == null) ? from : NetUtils.parseAddress(1, toString));
						list.add(new AddressRange(from, to));
				}
		}

		/**
		 * Helper method checking that no host names are given and that every new range lies within one of the valid ranges
		 * @param siteId valid site Id of the site to check
		 * @param hostNames valid host-names to check
		 * @param newRanges valid ranges to check
		 * @param validRanges the ranges permitted by the license
		 * @return true, if succeeded
		 */
		private boolean isCovered (int siteId, String[] hostNames, AddressRange<IPAddress>[] newRanges, AddressRange<IPAddress>[] validRanges)
		{
				// never return true if any host-names are provided
				if (hostNames != null && hostNames.length > 0)
				{
						return false;
				}
				// Each new range must lie inside one single license range; coverage pieced
				// together from two neighbouring ranges is not accepted. An empty newRanges
				// passes, and an empty license list rejects any range.
				for (AddressRange<IPAddress> addrRange : newRanges)
				{
						boolean foundContainingRange = false;
						for (AddressRange<IPAddress> validRange : validRanges)
						{
								if (validRange.contains(addrRange))
								{
										foundContainingRange = true;
										break;
								}
						}
						if (!foundContainingRange)
						{
								return false;
						}
				}
				return true;
		}
}
