package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.license.ISiteManagerLicense;
import com.belbeno.nexpose.site.Site;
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
 * Node-limited Nexpose Security Console license.
 */
public final class NSCNodeLimitedLicense extends NSCLicense implements ISiteManagerLicense
{
	// maximum number of nodes for this license
	private int maxNodes;

	/**
	 * Builds a license based on the given XML document.
	 * 
	 * @param license
	 *            The license file to use for building this license.
	 * @throws LicenseException
	 *             When there's an error reading from the given license file.
	 */
    public NSCNodeLimitedLicense(Document license, File file) throws LicenseException
	{
        super(license, file);
		XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(license);

        String MP$LICENSE_FILE_TAG_NODES = "nodes";

		// read the nodes quota
        String data = xmlTreeWalker.getElementData(MP$LICENSE_FILE_TAG_NODES);

		// A missing or empty nodes element rejects the license.
		if (data == null || data.length() == 0)
		{
			throw new LicenseException("invalid license file.");
		}

		// interpret the number of nodes
		try
		{
			this.maxNodes = Integer.parseInt(data);
		}
		catch (NumberFormatException e)
		{
			// Non-numeric values and values outside the int range are rejected alike.
			throw new LicenseException("invalid license file.");
		}
	}

	/**
	 * Checks whether a site to be created will not violate the license's node limit.
	 * <p>
	 * It does this by counting the number of hosts in the database and adding the given hosts.
	 * 
	 * @param siteId
	 *            The Id of the site in question.
	 * @param additionalHosts
	 *            The host names being added to the site; may be <code>null</code>.
	 * @param additionalRanges
	 *            The IP ranges being added to the site.
	 * @return <code>true</code> if the site can be added. <code>false</code> if doing so would exceed the node limit.
	 */
	@Override
	public boolean permitSiteManagement(int siteId, String[] additionalHosts, AddressRange<IPAddress>[] additionalRanges)
	{
		// Only the default silo's tables are counted.
		try (Connection conn = DBManager.getSiloDataSource(SiloID.DEFAULT_SILO_ID).getConnection())
		{
			// hosts and ranges of the other sites, plus the given ones
			SortedList<String> siteHosts = new SortedList<String>(new ArrayList<String>(500));
			List<AddressRange> combinedRanges = new ArrayList<AddressRange>(500);

			String deletionStatus = Site.StatusType.MARKED_FOR_DELETE.getStatus();

			try (Statement stmt = conn.createStatement())
			{
				// The site being saved is excluded so its stored hosts are replaced by the given
				// ones. Since the engine join is outer and no condition tests e, sites on every
				// engine are counted.
				String sitesQuery = "SELECT DISTINCT LOWER(h.hostname) FROM site_hosts h JOIN site_scancfgs sc ON h.site_id = sc.site_id " +
				                    "JOIN scan_configs c ON sc.cfg_id = c.cfg_id JOIN sites s ON h.site_id = s.site_id " +
				                    "LEFT OUTER JOIN scan_engines e ON c.seng_id = e.seng_id AND e.seng_addr <> 'nse.extranet.belbeno.com' " +
				                    "AND e.seng_name <> 'Rapid7 Hosted Scan Engine' " +
				                    "WHERE h.site_id <> " + siteId + " AND COALESCE(s.status, '') <> '" + deletionStatus + "'";
				try (ResultSet rs = stmt.executeQuery(sitesQuery))
				{
					while (rs.next())
					{
						siteHosts.add(rs.getString(1));
					}
				}
				// Given names are lowercased to match the query's LOWER, so a name differing only
				// in case counts once.
				if (additionalHosts != null)
				{
					for (int i = 0; i < additionalHosts.length; i++)
					{
						String h = additionalHosts[i].toLowerCase();
						// add only hosts that are not counted yet
						if (!siteHosts.contains(h))
						{
							siteHosts.add(h);
						}
					}
				}
				// add the given ranges to the current ranges list
				for (int i = 0; i < additionalRanges.length; i++)
				{
					combinedRanges.add(additionalRanges[i]);
				}

				// add ranges that are from other sites
				String siteIpRangesQuery = "SELECT HOST(r.ip_start), HOST(r.ip_end) FROM site_ip_ranges r " +
				                           "JOIN site_scancfgs sc ON r.site_id = sc.site_id JOIN scan_configs c ON sc.cfg_id = c.cfg_id " +
				                           "JOIN sites s ON r.site_id = s.site_id " +
				                           "LEFT OUTER JOIN scan_engines e ON c.seng_id = e.seng_id AND e.seng_addr <> 'nse.extranet.belbeno.com' " +
				                           "AND e.seng_name <> 'Rapid7 Hosted Scan Engine' " +
				                           "WHERE r.site_id <> " + siteId + " AND COALESCE(s.status, '') <> '" + deletionStatus + "'";
				try (ResultSet rs = stmt.executeQuery(siteIpRangesQuery))
				{
					while (rs.next())
					{
						IPAddress startAddr;
						IPAddress endAddr;

						String startAddrString = rs.getString(1);
						String endAddrString = rs.getString(2);
						startAddr = new IPAddress(startAddrString);
						// wasNull refers to ip_end, just read; a NULL end means a single address.
						endAddr = (!rs.wasNull())
								  ? new IPAddress(endAddrString)
								  : startAddr;

						combinedRanges.add(new AddressRange<IAddress>(startAddr, endAddr));
					}
				}

				// determine the number of nodes the site would add
				BigInteger nodesResultingFromAdd = BigInteger.valueOf(siteHosts.size());

				// The total is distinct names plus addresses in the consolidated ranges; equal to
				// maxNodes still passes. Example: maxNodes 256 with 2 names and one 256-address
				// range gives 258, which is refused.
				List<AddressRange> consolidated = (List<AddressRange>) (List) AddressRange.consolidateRanges(combinedRanges, Collections.emptyList());

				for (AddressRange range : consolidated) {
					nodesResultingFromAdd = nodesResultingFromAdd.add(range.getAddressCount());
				}
				// check if the number of nodes is within the node limit
				return nodesResultingFromAdd.compareTo(BigInteger.valueOf(this.maxNodes)) <= 0;
			}
		}
		catch (SQLException ex)
		{
			// This method declares no checked exceptions, so failures are rethrown unchecked.
			throw new RuntimeException("Datastore error.", ex);
		}
		catch (InvalidAddressException ex)
		{
			throw new RuntimeException("Invalid IP address.", ex);
		}
	}
}
