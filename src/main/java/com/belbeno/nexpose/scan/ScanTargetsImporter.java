/*
 * Builds a ScanTargets from parsed XML: a range element's from and to attributes become an address
 * range, host text becomes a DNS name, and cidr text becomes a range through NetUtils. Each parse
 * failure is reported as a SAXParseException carrying m_locator. reset must run before any
 * handler, because it creates the container the handlers add to.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class is responsible for parsing and extracting the scan target ranges.
 */
public class ScanTargetsImporter extends SAXReflectImporter {
	/**
	 * Null until reset runs; each reset replaces it with a new empty instance, so a result fetched
	 * earlier keeps its contents.
	 */
	protected ScanTargets m_scanTargets;

	/**
	 * Gets the parsed scan targets
	 * @return The scan targets
	 */
	public ScanTargets getScanTargets() {
		return m_scanTargets;
	}

	/**
	 * Reset the importer to the default values
	 */
	public void reset() {
		super.reset();

		m_scanTargets = new ScanTargets();
	}

	public final void start_range(Attributes attributes) throws SAXException {
		IPAddress fromAddress = null;
		IPAddress toAddress = null;

		// Read the from address
		String fromAttr = attributes.getValue("from");

		try {
			if (fromAttr != null && fromAttr.length() != 0) {
				fromAddress = new IPAddress(fromAttr);
			}
			else {
				// Not caught by the catch below, since it is not an InvalidAddressException.
				throw new SAXParseException("The range from address must be specified", m_locator);
			}
		}
		catch (InvalidAddressException x) {
			throw new SAXParseException("The range from address is invalid", m_locator);
		}

		// Read the to address
		String toAttr = attributes.getValue("to");
		toAddress = fromAddress;

		try {
			if (toAttr != null && toAttr.length() != 0) {
				toAddress = new IPAddress(toAttr);
			}
		}
		catch (InvalidAddressException x) {
			throw new SAXParseException("The range to address is invalid", m_locator);
		}

		// Add the new range
		m_scanTargets.add(fromAddress, toAddress);
	}

	public final void data_host(String data) throws SAXException {
		DNSName hostName = null;

		try {
			// ScanTargets.add skips a name already present, so repeated host elements leave one
			// entry.
			hostName = new DNSName(data);
		}
		catch (InvalidAddressException x) {
			throw new SAXParseException("Invalid host name", m_locator);
		}

		// Add the host
		m_scanTargets.add(hostName);
	}

	public final void data_cidr(String data) throws SAXException {
		try {
			// Failing this check and failing to parse both report the same message.
			if (NetUtils.isValidCIDR(data)) {
				m_scanTargets.add(NetUtils.parseCIDR(data));
			}
			else {
				throw new SAXParseException("Invalid CIDR address", m_locator);
			}
		}
		catch (InvalidAddressException x) {
			throw new SAXParseException("Invalid CIDR address", m_locator);
		}
	}
}
