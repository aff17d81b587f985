package com.belbeno.nexpose.nsc.license;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.license.LicenseException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.ISiloLicense;
import com.belbeno.nexpose.license.ISiloSiteLicense;
import com.belbeno.nexpose.site.Site;
import com.belbeno.util.SortedList;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Licensed Nexpose Security Console, MT enabled.
 */
public class NSCMultiTenantOptionalLicense extends NSCLicense implements ISiloLicense, ISiloSiteLicense
{

	// maximum number of internal nodes for the license
	private int m_maxInternalNodes;

	// maximum number of hosted nodes for the license
	private int m_maxHostedNodes;

	/**
	 * Reads the internal and hosted node limits from the license document.
	 * 
	 * @param document
	 *            The license document.
	 * @param file
	 *            The file that was loaded.
	 * @throws LicenseException
	 *             When a node limit is missing or not a number.
	 */
	public NSCMultiTenantOptionalLicense(Document document, File file) throws LicenseException
	{
		super(document, file);

		XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(document);

		String MP$LICENSE_FILE_TAG_INTERNAL_NODES = "internalNodes";

		String MP$LICENSE_FILE_TAG_NODES = "nodes";
		String MP$LICENSE_FILE_TAG_HOSTED_NODES = "hostedNodes";

		// depending on license subtype, read the internal nodes quota
		String sData = xmlTreeWalker.getElementData(MP$LICENSE_FILE_TAG_INTERNAL_NODES);
		String nodesData = xmlTreeWalker.getElementData(MP$LICENSE_FILE_TAG_NODES);
		String hostedNodesData = xmlTreeWalker.getElementData(MP$LICENSE_FILE_TAG_HOSTED_NODES);

		try
		{
			// The internalNodes element takes precedence; nodes is read only when internalNodes is
			// missing or empty. An empty element counts as missing.
			if (sData != null && !sData.isEmpty())
			{
				m_maxInternalNodes = Integer.parseInt(sData);
			}
			else if (nodesData != null && !nodesData.isEmpty())
			{
				m_maxInternalNodes = Integer.parseInt(nodesData);
			}
			else
			{
				throw new LicenseException("Invalid license file.");
			}

			// A hosted limit is always required, so a license carrying only an internal count is
			// rejected.
			if (hostedNodesData != null && !hostedNodesData.isEmpty())
			{
				m_maxHostedNodes = Integer.parseInt(hostedNodesData);
			}
			else
			{
				throw new LicenseException("Invalid license file.");
			}
		}
		catch (NumberFormatException e)
		{
			// A non-numeric value, or one outside the int range such as 3000000000, is rejected
			// with the same message as a missing one.
			throw new LicenseException("Invalid license file.");
		}
	}

	/**
	 * Test if a Silo may be saved to the database, given the license
	 * allowances, current usage, and the proposed Silo.
	 * 
	 * @param silo
	 *            Silo to test
	 * @return true if the license allows this Silo to be saved.
	 */
	@Override
	public boolean permitSiloSave(Silo silo) throws SQLException
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try
		{
			conn = DBManager.getAdminConnection();
			// The cast requires the silo's ID value to be a String.
			String siloId = (String) silo.getID().getID();

			// Getting the new value from the Silo, not the database
			int siloMaxInternal = silo.getMaxAssets();

			// ----- Internal Assets reservation -----
			pstmt = conn.prepareStatement("SELECT SUM(lic_max_assets) FROM silos WHERE silo_id <> ?");
			// The silo being saved is excluded so its stored allowance is replaced by the proposed
			// one rather than counted twice. Example: limit 1000, other silos 700, this silo
			// stored 200 and proposing 300 gives 700 + 300 = 1000, which is allowed.
			pstmt.setString(1, siloId);
			result = pstmt.executeQuery();
			// With no other silos SUM yields a single NULL row, which getLong reads as 0. The
			// total is a long so many silo allowances cannot overflow an int; reaching the limit
			// exactly is allowed.
			long internalTotal = 0;
			if (result.next())
			{
				internalTotal = result.getLong(1);
			}

			// Make sure there is available inventory for internal assets
			if ((internalTotal + siloMaxInternal) > m_maxInternalNodes)
			{
				// Only the internal allowance is checked; hosted allowances are not summed here.
				return false;
			}

		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
			if (pstmt != null)
			{
				pstmt.close();
			}
			if (conn != null)
			{
				conn.close();
			}
		}

		return true;
	}

	@Override
	public boolean permitSiloSiteManagement(SiloID siloId, int siteId, String[] hostnames, AddressRange<IPAddress>[] ranges, boolean hosted, boolean create)
	{
		boolean withinLimit = false;

		int internalLimit = 0;
		int hostedLimit = 0;

		String siloIdString = (String) siloId.getID();
		// The escaped schema name is spliced into both query templates as {0}.
		String siloSchemaName = Postgres.escapeName(new SiloSchema(siloId).getName());
		int systemAssets = 0;
		try (Connection conn = DBManager.getAdminConnection())
		{
			// With multi-tenancy the limits come from the silo's own row; if that row is absent
			// both stay 0 and only a site with no hosts and no addresses passes. Otherwise the
			// license-wide limits apply.
			if (FeatureSet.getFeatureSet().isMultiTenantSupported())
			{
				ResultSet siloResults = null;
				PreparedStatement siloQuery = conn.prepareStatement("SELECT lic_max_assets, lic_max_hosted_assets FROM silos WHERE silo_id = ?");
				siloQuery.setString(1, siloIdString);

				try
				{
					siloResults = siloQuery.executeQuery();
					if (siloResults.next())
					{
						internalLimit = siloResults.getInt(1);
						hostedLimit = siloResults.getInt(2);
					}
				}
				finally
				{
					if (siloResults != null)
					{
						siloResults.close();
					}
					if (siloQuery != null)
					{
						siloQuery.close();
					}
				}
			}
			else
			{
				internalLimit = m_maxInternalNodes;
				hostedLimit = m_maxHostedNodes;
			}
			String deletionStatus = Site.StatusType.MARKED_FOR_DELETE.getStatus();

			// Get unique hosts added by sites that have the Rapid7 hosted and are not in a marked for deletion status.
			String hostnameQuery = "SELECT DISTINCT LOWER(sh.hostname) FROM {0}.site_hosts sh" + " JOIN {0}.site_scancfgs sc ON sh.site_id = sc.site_id"
			                       + " JOIN {0}.scan_configs c ON sc.cfg_id = c.cfg_id JOIN {0}.sites s ON sh.site_id = s.site_id" + " WHERE sh.site_id <> {1} AND " +
			                       "COALESCE(s.status, '''') <> ''"
			                       + deletionStatus
			                       + "'' AND c.seng_id {2} (SELECT e.seng_id FROM {0}.SILO_SCAN_ENGINES e WHERE e.seng_addr = ''nse.extranet.belbeno.com''" + " AND " +
			                       "e.seng_name = ''Rapid7 Hosted Scan Engine''"
			                       + " UNION SELECT e.seng_id FROM NXGLOBAL.GLOBAL_SCAN_ENGINES e WHERE e.seng_addr = ''nse.extranet.belbeno.com''" +
			                       " AND e.seng_name = ''Rapid7 Hosted Scan Engine'')";

			// Get unique Address Ranges added by sites that are not in a marked for deletion status.
			String rangeQuery = "SELECT HOST(sr.ip_start), HOST(sr.ip_end) FROM {0}.site_ip_ranges sr" + " JOIN {0}.site_scancfgs sc ON sr.site_id = sc.site_id" +
			                    " JOIN {0}.sites s ON sr.site_id = s.site_id JOIN {0}.scan_configs c ON sc.cfg_id = c.cfg_id" + " WHERE sr.site_id <> {1} AND " +
			                    "COALESCE(s.status, '''') <> ''"
			                    + deletionStatus
			                    + "'' AND c.seng_id {2} (SELECT e.seng_id FROM {0}.SILO_SCAN_ENGINES e WHERE e.seng_addr = ''nse.extranet.belbeno.com''" + " AND e" +
			                    ".seng_name = ''Rapid7 Hosted Scan Engine''"
			                    + " UNION SELECT e.seng_id FROM NXGLOBAL.GLOBAL_SCAN_ENGINES e WHERE e.seng_addr = ''nse.extranet.belbeno.com''" +
			                    " AND e.seng_name = ''Rapid7 Hosted Scan Engine'')";

			// Passed as a string because MessageFormat would group an int argument, turning 1234
			// into "1,234" inside the SQL.
			String siteIdString = Integer.toString(siteId);

			String formattedHostnameQuery;
			String formattedRangeQuery;
			int licenseMax;

			// If the Site is using rapid7 hosted scan engines check the hosted license otherwise use the internal
			// license.
			if (hosted)
			{
				// MessageFormat turns each doubled quote in the templates into one, so ''''
				// becomes the SQL empty string ''. {2} is IN for sites on the hosted engine and
				// NOT IN for all others, so each kind is counted only against its own limit.
				formattedHostnameQuery = MessageFormat.format(hostnameQuery.toString(), siloSchemaName, siteIdString, "IN");
				formattedRangeQuery = MessageFormat.format(rangeQuery.toString(), siloSchemaName, siteIdString, "IN");
				licenseMax = hostedLimit;
			}
			else
			{
				formattedHostnameQuery = MessageFormat.format(hostnameQuery.toString(), siloSchemaName, siteIdString, "NOT IN");
				formattedRangeQuery = MessageFormat.format(rangeQuery.toString(), siloSchemaName, siteIdString, "NOT IN");
				licenseMax = internalLimit;
			}

			// false if the Silo would have more hosts than the max allowed.
			withinLimit = isWithinSiloLimit(formattedHostnameQuery, formattedRangeQuery, hostnames, ranges, licenseMax, conn);

		}
		catch (SQLException e)
		{
			// This method declares no checked exceptions, so database failures are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}

		return withinLimit;
	}

	/**
	 * Counts distinct lowercased hostnames plus the addresses of the consolidated ranges, from
	 * other non-deleted sites and the given ones; true only when the total does not exceed
	 * licenseMax. A hostname and an address for the same machine are counted separately.
	 */
	private boolean isWithinSiloLimit(String hostnameQuery, String rangeQuery, String[] hostnames, AddressRange<IPAddress>[] ranges, int licenseMax, Connection conn)
			throws SQLException
	{
		BigInteger nodesInSite = BigInteger.ZERO;

		// Add the number of Sites added by Sites.
		SortedList<String> siteHosts = new SortedList<String>(new ArrayList<String>());

		// Add postgres ArrayLists to the overall List.
		List<AddressRange> addressRangeList = new ArrayList<AddressRange>();

		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(hostnameQuery);

			while (rs.next())
			{
				siteHosts.add(rs.getString(1));
			}

			// Check for possibility of duplicates.
			if (hostnames != null)
			{
				// The query already lowercases and removes duplicates, so given names are
				// lowercased before the contains check to match.
				for (String siteHostName : hostnames)
				{
					// Add any unique hosts add them to the list.
					String h = siteHostName.toLowerCase();
					if (!siteHosts.contains(h))
					{
						siteHosts.add(h);
					}
				}
			}

			// Add single Address ranges to the array of prexisting addresses.
			if (ranges != null)
			{
				for (AddressRange<IPAddress> siteRanges : ranges)
				{
					addressRangeList.add(siteRanges);
				}
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{

			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				stmt.close();
			}
		}

		try
		{
			stmt = conn.createStatement();

			rs = stmt.executeQuery(rangeQuery);

			while (rs.next())
			{
				IPAddress startAddr;
				IPAddress endAddr;

				startAddr = new IPAddress(rs.getString(1));
				String endAddrString = rs.getString(2);
				// wasNull reports on ip_end, the column just read, so it must directly follow
				// getString(2). A NULL end means a single-address range.
				endAddr = (!rs.wasNull()) ? new IPAddress(endAddrString) : startAddr;

				addressRangeList.add(new AddressRange<IAddress>(startAddr, endAddr));
			}

			// Get the number of Hosts added by the Site.
			nodesInSite = BigInteger.valueOf(siteHosts.size());

			// Consolidate the ranges to eliminate any possible overlaps.

			List<AddressRange> consolidated = (List<AddressRange>) (List) AddressRange.consolidateRanges(addressRangeList, Collections.emptyList());

			// Add up the number of hosts in all the Address ranges.
			for (AddressRange range : consolidated)
			{
				// Counts are BigInteger so large range sizes cannot overflow. Example: 3 hostnames
				// plus consolidated ranges of 254 and 1 addresses give 258.
				nodesInSite = nodesInSite.add(range.getAddressCount());
			}

			LoggerConstants.DEFAULT_LOGGER.debug("Saving site will result in " + nodesInSite + " assets; maximum is " + licenseMax);

			// Check if the number of Nodes added is less or equal to the licensed total.

			if (nodesInSite.compareTo(BigInteger.valueOf(licenseMax)) <= 0)
			{
				// Reaching the limit exactly is allowed.
				return true;
			}

		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidAddressException ec)
		{
			throw new RuntimeException(ec);
		}
		finally
		{

			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				stmt.close();
			}
		}
		// Reached only when the total exceeds licenseMax.
		return false;
	}
}
