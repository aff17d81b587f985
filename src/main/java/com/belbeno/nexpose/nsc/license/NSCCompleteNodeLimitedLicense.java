/*
 * Decides whether a site's hosts and IP ranges fit within the node limits read from the license
 * document, with one limit for internal site management and one for hosted. Each permit method
 * opens a connection to the default silo's datastore and gathers the distinct host names and IP
 * ranges of every other site, joined through its scan configurations to scan engines. It then adds
 * the caller's proposed hosts and ranges, merges overlapping ranges and compares the total node
 * count with the matching limit. The two methods differ only in the engine join and the limit they
 * use.
 */
package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.license.IHostedSiteManagerLicense;
import com.belbeno.nexpose.license.ISiteManagerLicense;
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
 * Node limited Complete (extranet) NSC license for use when Hosted Site Management is required.
 * 
 */
public final class NSCCompleteNodeLimitedLicense extends NSCLicense implements IHostedSiteManagerLicense, ISiteManagerLicense
{

		/**
		 * Bound used by permitSiteManagement, parsed from the internalNodes element; a node is one
		 * distinct host name or one address.
		 */
		private int internalNodeLimit;
		/**
		 * Bound used by permitHostedSiteManagement, parsed from the hostedNodes element.
		 */
		private int hostedNodeLimit;

		public NSCCompleteNodeLimitedLicense (Document d, File licenseFile) throws LicenseException
		{
				super(d, licenseFile);

				XmlTreeWalker w = new XmlTreeWalker(d);
				String str = w.getElementData("internalNodes");
				// A missing or empty element rejects the license before any parsing, so both
				// limits are set on every constructed instance.
				if (str == null || str.isEmpty())
				{
						throw new LicenseException("invalid license file.");
				}
				String str2 = w.getElementData("hostedNodes");
				if (str2 == null || str2.isEmpty())
				{
						throw new LicenseException("invalid license file.");
				}

				try
				{
						// parseInt accepts a sign, so "-1" is stored and every later check fails,
						// because a count is never negative; text such as "abc", or a value above
						// Integer.MAX_VALUE, lands in the catch instead.
						internalNodeLimit = Integer.parseInt(str);
						hostedNodeLimit = Integer.parseInt(str2);
				}
				catch (NumberFormatException ex)
				{
						throw new LicenseException("invalid license file.");
				}
		}

		@Override
		public boolean permitHostedSiteManagement (int siteId, String[] hosts, AddressRange<IPAddress>[] newRanges)
		{
				boolean result = false;

				// The default silo's datastore is queried whatever silo the caller belongs to.
				try (Connection conn = DBManager.getSiloDataSource(SiloID.DEFAULT_SILO_ID).getConnection())
				{
						List<String> hostnames = new SortedList(new ArrayList<String>(500));
						List<AddressRange<IPAddress>> ranges = new ArrayList<AddressRange<IPAddress>>(500);

						try (Statement stmt = conn.createStatement())
						{
								// Only sites whose scan configurations use the hosted engine,
								// matched by a fixed address or name, count here. siteId is
								// excluded so that the site being changed is counted from the
								// hosts and newRanges passed in, not from its stored values.
								try (ResultSet rs = stmt.executeQuery("SELECT DISTINCT LOWER(h.hostname) FROM site_hosts h "
										+ "JOIN site_scancfgs sc ON h.site_id = sc.site_id " + "JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
										+ "JOIN scan_engines e ON c.seng_id = e.seng_id AND (e.seng_addr = 'nse.extranet.belbeno.com' OR e.seng_name = 'Rapid7 Hosted Scan Engine') "
										+ "WHERE h.site_id <> " + siteId))
								{
										while (rs.next())
										{
												hostnames.add(rs.getString(1));
										}
								}

								// hosts may be null. Names are lowercased to match LOWER() in the
								// query, so "Web1" and "web1" count as one node.
								if (hosts != null)
								{
										for (String host : hosts)
										{
												host = host.toLowerCase();
												if (!hostnames.contains(host))
												{
														hostnames.add(host);
												}
										}
								}

								// newRanges must be non-null. Its ranges are added even when they
								// overlap stored ones, because the consolidation below merges
								// overlaps before counting.
								for (AddressRange<IPAddress> ar : newRanges)
								{
										ranges.add(ar);
								}

								try (ResultSet rs = stmt.executeQuery("SELECT HOST(r.ip_start), HOST(r.ip_end) FROM site_ip_ranges r "
										+ "JOIN site_scancfgs sc ON r.site_id = sc.site_id " + "JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
										+ "JOIN scan_engines e ON c.seng_id = e.seng_id AND (e.seng_addr = 'nse.extranet.belbeno.com' OR e.seng_name = 'Rapid7 Hosted Scan Engine') "
										+ "WHERE r.site_id <> " + siteId))
								{
										while (rs.next())
										{
												IPAddress startAddress = new IPAddress(rs.getString(1));
												String endAddressString = rs.getString(2);
												IPAddress endAddress = null;
												// wasNull refers to the last column read, ip_end; a
												// NULL end becomes a single-address range.
												if (rs.wasNull())
												{
														endAddress = startAddress;
												}
												else
												{
														endAddress = new IPAddress(endAddressString);
												}
												ranges.add(new AddressRange<IPAddress>(startAddress, endAddress));
										}
								}

								// Consolidate overlapping ranges before counting addresses.
								ranges = AddressRange.consolidateRanges(ranges, Collections.<AddressRange<IPAddress>>emptyList());

								// BigInteger holds range sizes that can exceed a long, such as
								// large IPv6 ranges.
								BigInteger numHosts = BigInteger.valueOf(hostnames.size());
								for (AddressRange<IPAddress> range : ranges)
								{
										numHosts = numHosts.add(range.getAddressCount());
								}

								// Example: 3 host names plus ranges that merge into one range of
								// 20 addresses give 23, so a limit of 25 permits and a limit of 22
								// refuses. A total equal to the limit is permitted.
								result = (numHosts.compareTo(BigInteger.valueOf(hostedNodeLimit)) <= 0);
						}
				}
				catch (SQLException e)
				{
						// Datastore and address failures surface as unchecked exceptions, so an
						// error never yields a false result.
						throw new RuntimeException("Datastore error.", e);
				}
				catch (InvalidAddressException e)
				{
						throw new RuntimeException("Invalid IP address.", e);
				}

				return result;
		}

		@Override
		public boolean permitSiteManagement (int siteId, String[] hosts, AddressRange<IPAddress>[] newRanges)
		{
				boolean result = false;

				try (Connection conn = DBManager.getSiloDataSource(SiloID.DEFAULT_SILO_ID).getConnection())
				{
						List<String> hostnames = new SortedList(new ArrayList<String>(500));
						List<AddressRange<IPAddress>> ranges = new ArrayList<AddressRange<IPAddress>>(500);

						try (Statement stmt = conn.createStatement())
						{
								// Same counting as the hosted check, except that the engine join
								// is an outer join on engines whose address and name differ from
								// the hosted engine's, and the bound is internalNodeLimit.
								try (ResultSet rs = stmt.executeQuery("SELECT DISTINCT LOWER(h.hostname) FROM site_hosts h "
										+ "JOIN site_scancfgs sc ON h.site_id = sc.site_id " + "JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
										+ "LEFT OUTER JOIN scan_engines e ON c.seng_id = e.seng_id AND e.seng_addr <> 'nse.extranet.belbeno.com' AND e.seng_name <> 'Rapid7 Hosted Scan Engine' "
										+ "WHERE h.site_id <> " + siteId))
								{
										while (rs.next())
										{
												hostnames.add(rs.getString(1));
										}
								}

								if (hosts != null)
								{
										for (String host : hosts)
										{
												host = host.toLowerCase();
												if (!hostnames.contains(host))
												{
														hostnames.add(host);
												}
										}
								}

								for (AddressRange<IPAddress> ar : newRanges)
								{
										ranges.add(ar);
								}

								try (ResultSet rs = stmt.executeQuery("SELECT HOST(r.ip_start), HOST(r.ip_end) FROM site_ip_ranges r "
										+ "JOIN site_scancfgs sc ON r.site_id = sc.site_id " + "JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
										+ "LEFT OUTER JOIN scan_engines e ON c.seng_id = e.seng_id AND e.seng_addr <> 'nse.extranet.belbeno.com' AND e.seng_name <> 'Rapid7 Hosted Scan Engine' "
										+ "WHERE r.site_id <> " + siteId))
								{
										while (rs.next())
										{
												IPAddress startAddress = new IPAddress(rs.getString(1));
												String endAddressString = rs.getString(2);
												IPAddress endAddress = null;
												if (rs.wasNull())
												{
														endAddress = startAddress;
												}
												else
												{
														endAddress = new IPAddress(endAddressString);
												}
												ranges.add(new AddressRange<IPAddress>(startAddress, endAddress));
										}
								}

								// Consolidate overlapping ranges before counting addresses.
								ranges = AddressRange.consolidateRanges(ranges, Collections.<AddressRange<IPAddress>>emptyList());

								BigInteger numHosts = BigInteger.valueOf(hostnames.size());
								for (AddressRange<IPAddress> range : ranges)
								{
										numHosts = numHosts.add(range.getAddressCount());
								}

								result = (numHosts.compareTo(BigInteger.valueOf(internalNodeLimit)) <= 0);
						}
				}
				catch (SQLException e)
				{
						throw new RuntimeException("Datastore error.", e);
				}
				catch (InvalidAddressException e)
				{
						throw new RuntimeException("Invalid IP address.", e);
				}

				return result;
		}
}
