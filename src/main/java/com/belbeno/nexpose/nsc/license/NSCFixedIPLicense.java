/*
 * Checks proposed site targets against a fixed list of address ranges read from the license
 * document. The constructor loads every addressRange element into an array once.
 * permitSiteManagement then requires that no host names are given and that each new range fits
 * inside one allowed range.
 */
package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.license.ISiteManagerLicense;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-alone (internal) NSC license for use when file based license verification is required and
 * fixed set of address ranges must be provided for license compliance checks.
 * 
 */
public final class NSCFixedIPLicense extends NSCLicense implements ISiteManagerLicense
{

		private AddressRange<IPAddress>[] allowedRanges;

		public NSCFixedIPLicense (Document d, File licenseFile) throws LicenseException
		{
				super(d, licenseFile);

				try
				{
						XmlTreeWalker w = new XmlTreeWalker(d);
						Element e = null;
						List<AddressRange<IPAddress>> rangeList = new ArrayList<AddressRange<IPAddress>>();

						// addressRange elements are read in document order. A missing to element
						// makes a single-address range from the from value alone.
						for (e = w.getNextElement("addressRange"); e != null; e = w.getNextElement("addressRange"))
						{
								IAddress from = NetUtils.parseAddress(1, w.getElementData("from", false));
								String toString = w.getElementData("to", false);
								IAddress to = ((toString == null) ? from : NetUtils.parseAddress(1, toString));
								rangeList.add(new AddressRange(from, to));
						}
						allowedRanges = new AddressRange[rangeList.size()];
						rangeList.toArray(allowedRanges);
				}
				catch (InvalidAddressException e)
				{
						// Any unparsable address rejects the whole license, and the cause is not
						// kept.
						throw new LicenseException("invalid license file.");
				}
		}

		@Override
		public boolean permitSiteManagement (int siteId, String[] hosts, AddressRange<IPAddress>[] newRanges)
		{
				// Host names are not covered by address ranges, so any name refuses the request;
				// null and empty arrays both get past this test.
				if (hosts != null && hosts.length > 0) // never return true if any host-names are provided
				{
						return false;
				}
				for (int i = 0; i < newRanges.length; i++)
				{
						boolean foundContainingRange = false;
						for (int j = 0; j < allowedRanges.length; j++)
						{
								if (allowedRanges[j].contains(newRanges[i]))
								{
										foundContainingRange = true;
										break;
								}
						}
						// One uncovered range refuses the whole request.
						if (!foundContainingRange)
						{
								return false;
						}
				}
				return true;
		}
}
