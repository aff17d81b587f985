/*
 * Reads a hosted-node limit from the descriptor's nodes element and decides whether a site may be
 * managed on hosted scan engines. It compares the number of hosted nodes with that limit. Hosted
 * names and IP ranges already stored for other sites are read from the database and combined with
 * the candidate site's names and ranges. Each distinct lower-cased host name counts as one node,
 * and the combined ranges are consolidated before their address counts are added. The base
 * constructor runs first, so the scan engine limit is parsed before the node limit.
 */
package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.license.IHostedSiteManagerLicense;
import com.belbeno.util.SortedList;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Implementation of a license that limits hosted site manager
 * usage to a certain number of nodes.
 */
public final class NSCHostedNodeLimitedLicense
  extends NSCLicense
  implements IHostedSiteManagerLicense
{

	/**
	 * The limit on the number of nodes an installation can manage.
	 * Read by name via reflection in NSCLicenseManager.
	 */
	private int H;

	/** Connection used for verifying permitted uniqueness. */
	private Connection m_connection;

	/**
	 * Instantiates given a license descriptor.
	 *
	 * @param	licenseDoc		license descriptor.
	 * @param	keyFile			For internal use only.
	 *
	 * @throws	LicenseException	if the descriptor is invalid.
	 */
	public NSCHostedNodeLimitedLicense(Document licenseDoc, File keyFile)
	throws LicenseException {
		super(licenseDoc, keyFile);

		// The nodes element is required; a missing or empty value is rejected the same way as a
		// non-numeric one.
		XmlTreeWalker walker       = new XmlTreeWalker(licenseDoc);
		String        strNodeLimit = walker.getElementData("nodes");

		if (strNodeLimit == null || strNodeLimit.length() == 0) {
			throw new LicenseException("invalid license file.");
		}
		try {
			// Values outside the int range, such as 3000000000, throw NumberFormatException and
			// are wrapped below.
			H = Integer.parseInt(strNodeLimit);
		}
		catch (NumberFormatException e) {
			throw new LicenseException("invalid license file.", e);
		}
	}


	/**
	 * @see com.belbeno.nexpose.license.IHostedSiteManagerLicense#permitHostedSiteManagement(int, String[], com.belbeno.net.AddressRange<com.belbeno.net.IPAddress>[])
	 */
	@Override
	public boolean permitHostedSiteManagement(int siteID, String[] names, AddressRange<IPAddress>[] ranges) {

		try {
			try (Connection con = DBManager.getSiloDataSource(SiloID.DEFAULT_SILO_ID).getConnection()) {

				/* Collect distinct named hosts that are hosted, explicitly. */
				SortedList names_in = new SortedList(new ArrayList(500));

				/* Collect hosted ranges. */
				List<AddressRange<IPAddress>> ranges_in = new ArrayList<>(500);

				// Both queries share one statement, and the first result set is closed by its own
				// try block before the second query runs.
				try (Statement stmt = m_connection.createStatement()) {
					// Only rows tied to the matching hosted scan engine count, and rows of siteID
					// itself are excluded so that the names passed in replace that site's stored
					// hosts instead of being counted twice.
					try (ResultSet resultSet = stmt.executeQuery(
							"SELECT DISTINCT LOWER(h.hostname) FROM site_hosts h"
							+ " JOIN site_scancfgs sc ON h.site_id = sc.site_id"
							+ " JOIN scan_configs c ON sc.cfg_id = c.cfg_id"
							+ " JOIN scan_engines e ON c.seng_id = e.seng_id AND (e.seng_addr = 'nse.extranet.belbeno.com' OR e.seng_name = 'Rapid7 Hosted Scan Engine')"
							+ " WHERE h.site_id <> " + siteID)
					) {
						while (resultSet.next()) {
							names_in.add(resultSet.getString(1));
						}
					}

					// Lower-casing matches LOWER in the query, so "Host.A" and "host.a" count as
					// one node, and the contains check keeps the list distinct.
					if (names != null) {
						for (int i = 0; i < names.length; i++) {
							String n = names[i].toLowerCase();

							if (!names_in.contains(n)) {
								names_in.add(n);
							}
						}
					}

					// ranges is read without a null check, so callers pass an array, which may be
					// empty.
					for (int i = 0; i < ranges.length; i++) {
						ranges_in.add(ranges[i]);
					}

					try (ResultSet resultSet = stmt.executeQuery(
							"SELECT HOST(r.ip_start), HOST(r.ip_end) FROM site_ip_ranges r"
							+ " JOIN site_scancfgs sc ON r.site_id = sc.site_id"
							+ " JOIN scan_configs c ON sc.cfg_id = c.cfg_id"
							+ " JOIN scan_engines e ON c.seng_id = e.seng_id AND (e.seng_addr = 'nse.extranet.belbeno.com' OR e.seng_name = 'Rapid7 Hosted Scan Engine')"
							+ " WHERE r.site_id <> " + siteID)
					) {
						while (resultSet.next()) {
							IPAddress fromAddress = new IPAddress(resultSet.getString(1));
							IPAddress toAddress = null;
							String toString = resultSet.getString(2);

							// wasNull refers to the last column read, the end address; a null end
							// stores a single-address range from the start address to itself.
							if (resultSet.wasNull()) {
								toAddress = fromAddress;
							} else {
								toAddress = new IPAddress(toString);
							}

							ranges_in.add(new AddressRange((IAddress) fromAddress, (IAddress) toAddress));
						}
					}
				}

				// The total is kept as a BigInteger because each range's address count is added
				// with BigInteger.add.
				BigInteger nodeCount = BigInteger.valueOf(names_in.size());

				List<AddressRange<IPAddress>> ranges_out =
						(List<AddressRange<IPAddress>>) (List) AddressRange.consolidateRanges(ranges_in, Collections.emptyList());
				for (AddressRange<IPAddress> r : ranges_out) {
					nodeCount = nodeCount.add(r.getAddressCount());
				}

				// Reaching the limit exactly is allowed: with H of 100, 60 names plus 40 addresses
				// gives 100, and the method returns true.
				return nodeCount.compareTo(BigInteger.valueOf(H)) <= 0;
			}
		} catch (SQLException e) {
			// Checked failures become unchecked exceptions; NSCLicenseManager.permitScanStart
			// catches them and moves on to the next license.
			throw new RuntimeException("Datastore error.", e);
		} catch (InvalidAddressException e) {
			throw new RuntimeException("Invalid IP address.", e);
		}
	}
}
