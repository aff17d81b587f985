/*
 * Reads and writes the database rows behind scans: creating and naming scans, reading status,
 * timings, targets and statistics, tracking the sub-scans that engines and engine pools run for
 * one scan, and deleting a scan with everything stored under it. Every method looks up a named SQL
 * statement through getSQL and runs it on m_queryExecutor with named parameters, turning rows into
 * values through row mappers or inline result-set extractors. A few statements take values spliced
 * into the SQL text through vars() or string replacement instead of bound parameters. The only
 * state held here is a static lock that serializes creation of the per-scan policy result tables.
 * Order matters in removeScan, which deletes dependent rows before the scan row, and in
 * updateOfflinePausedMultiEngineSubScanResults, which reads, filters and reduces sub-scan results
 * before writing.
 */
package com.belbeno.nexpose.scan;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.spring.jdbc.query.Variables.vars;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.noParams;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.statistics.StatisticConstants.ScanStatisticTypes;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.dao.AssetIDRowMapper;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.group.dao.AssetGroupIDRowMapper;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.engine.ScanEngineHistoryID;
import com.belbeno.nex.nsc.engine.dao.ScanEngineHistoryIDRowMapper;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.scan.dao.ScanIDRowMapper;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.dao.SiteIDRowMapper;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.repo.query.parameters.PageCriteriaParameterBuilder;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.engine.ScanEngineScanSummary;
import com.belbeno.nexpose.engine.ScanEngineScanSummaryRowMapper;
import com.belbeno.nexpose.policy.PolicyParameterBuilder;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.nexpose.scan.repo.ScanRepositoryException;
import com.belbeno.nexpose.scan.repo.ScanStatisticsRowMapper;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.spring.jdbc.mapper.DateRowMapper;
import com.belbeno.spring.jdbc.mapper.IntegerRowMapper;
import com.belbeno.spring.jdbc.query.Variables;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class ScanRepository
	extends DatabaseRepository<ScanRepository>
{
	/**
	 * Pairs a start and finish date read from Timestamps. Each conversion keeps the same
	 * millisecond value, typed as java.sql.Date, and a null timestamp stays null. The class is an
	 * inner, non-static class, so it can only be created through a ScanRepository instance, as the
	 * row mapper in getLatestDiscoveryScanDateRange does.
	 */
	@Deprecated
	public class DateRange
	{
		private java.sql.Date m_start;
		private java.sql.Date m_finish;

		public DateRange(Timestamp startTime, Timestamp finishTime)
		{
			m_start = startTime == null ? null : new java.sql.Date(startTime.getTime());
			m_finish = finishTime == null ? null : new java.sql.Date(finishTime.getTime());
		}
		
		public java.sql.Date getStartTime()
		{
			return m_start;
		}
		
		public java.sql.Date getFinishTime()
		{
			return m_finish;
		}
	}
	
	/**
	 * Static, so one lock is shared by every ScanRepository in the JVM.
	 * createPolicyResultsPartition holds it while the partition table is created, so two callers
	 * never run that statement at the same time.
	 */
	private static final ReentrantLock ms_policyResultPartitionLock = new ReentrantLock();
	
	/**
	 * Reads the last_scan_time column through the nullable form of the date mapper, so callers
	 * must be ready for a null date.
	 */
	public Date getLastAgentSiteScanTime()
	{
		return m_queryExecutor.query(getSQL("q_lastAgentSiteScanTime"),
				noParams(),
				new DateRowMapper("last_scan_time").nullableObject());
	}

	/**
	 * Inserts a scan row for the config and returns the generated ScanID read back by
	 * ScanIDRowMapper. The scan type is stored by its numeric ID under the startedBy parameter.
	 */
	public ScanID newScan(ScanConfigID scanConfigID, ScanType scanType,
                          String scanName)
	{
		return m_queryExecutor.insert(getSQL("q_newScan"),
				params().set("scanConfigID", scanConfigID.getConfigID())
					.set("startedBy", scanType.getID())
					.set("scanName", scanName),
				new ScanIDRowMapper());
	}

	public String getScanStatus(ScanID scanID)
	{
		return m_queryExecutor.getString(getSQL("q_getScanStatus"),
				params().set("scanID", scanID));
	}
	
	/**
	 * The SCAN_TYPE_ALL case picks a statement with no type filter, yet scanType is bound in both
	 * cases, so either statement can be given the same parameters. The first row returned is taken
	 * as the last scan, so the statement's ordering decides which scan that is; no rows gives
	 * null.
	 */
	public ScanID getLastScanID(ScanType type, SiteID si)
	{
		Objects.requireNonNull(type, "The scan type parameter cannot be null");
		Objects.requireNonNull(si, "The site id parameter cannot be null");
		String q;
		
		if(type.equals(ScanType.SCAN_TYPE_ALL)){
			q = getSQL("q_lastScanForSiteID");
		}else{
			q = getSQL("q_lastScanForSiteIDAndScanType");
		}
				
		List<ScanID> res = m_queryExecutor.query(q, 
				params().set("scanType", type.getID())
				.set("siteID", si),
				new ScanIDRowMapper());
		if(res.isEmpty())
			return null;
		else
		{
			return res.get(0);
		}
	}

	/**
	 * nonNullValue rejects a null scan ID before any query runs; the other single-scan lookups
	 * below use the same guard.
	 */
	public List<String> getScannedHosts(ScanID scanID)
	{
		return m_queryExecutor.queryForList(getSQL("q_scannedHosts"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				String.class);
	}

	/**
	 * Parses each ip column into an IPAddress. One unparsable value aborts the whole list: the
	 * checked InvalidAddressException is wrapped in a RuntimeException, because extractData can
	 * only declare SQLException and DataAccessException.
	 */
	public List<IPAddress> getScannedIPs(ScanID scanID)
	{
		Objects.requireNonNull(scanID, "The scan ID parameter cannot be null");

		ResultSetExtractor<List<IPAddress>> extractor = new ResultSetExtractor<List<IPAddress>>()
		{
			@Override
			public List<IPAddress> extractData(ResultSet rs)
					throws SQLException, DataAccessException
			{
				List<IPAddress> ranges = new ArrayList<IPAddress>();
				try
				{
					while (rs.next())
					{
						ranges.add(new IPAddress(rs.getString("ip")));
					}
				}
				catch (InvalidAddressException iae)
				{
					throw new RuntimeException(iae); // Translate to unchecked exception
				}
				return ranges;
			}
		};

		return m_queryExecutor.query(getSQL("q_scannedIPs"),
				params().set("scanID", scanID),
				extractor);
	}

	public List<Pair<IPAddress, IPAddress>> getScanIPTargets(ScanID scanID)
	{
		Objects.requireNonNull(scanID, "The scan ID parameter cannot be null");

		return m_queryExecutor.query(getSQL("q_scannedIPTargets"),
				params().set("scanID", scanID),
				new ResultSetExtractor<List<Pair<IPAddress, IPAddress>>>()
				{
					@Override
					public List<Pair<IPAddress, IPAddress>> extractData(ResultSet rs)
							throws SQLException, DataAccessException
					{
						List<Pair<IPAddress, IPAddress>> ranges = new ArrayList<>();
						try
						{
							while (rs.next())
							{
								IPAddress start = new IPAddress(rs.getString("ip_start"));
								String endStr = rs.getString("ip_end");
								if (endStr == null)
								{
									ranges.add(new Pair<>(start, null)); // Occurs when ip_end is null
								}
								else
								{
									ranges.add(new Pair<>(start, new IPAddress(endStr)));
								}

							}
						}
						catch (InvalidAddressException iae)
						{
							throw new RuntimeException(iae); // Translate to unchecked exception
						}
						return ranges;
					}
				});
	}

	public List<String> getScanHostTargets(ScanID scanID)
	{
		return m_queryExecutor.queryForList(getSQL("q_scannedHostTargets"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				String.class);
	}

	public List<AssetGroupID> getScanAssetGroupsAsTargets(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_scannedAssetGroupsAsTargets"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new AssetGroupIDRowMapper());
	}

	public List<AssetGroupID> getScanExcludedAssetGroups(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_scannedExcludedAssetGroups"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new AssetGroupIDRowMapper());
	}

	/**
	 * Builds three entries from three separate queries: the total scan count, the web scan count
	 * and the time of the last completed scan in epoch milliseconds.
	 */
	public Map<ScanStatisticTypes, Long> getStatistics()
	{
		Map<ScanStatisticTypes, Long> statistics = new HashMap<ScanStatisticTypes, Long>();
		Long scanCount = m_queryExecutor.queryForObject(getSQL("q_getScanCount"), 
				noParams(),
				Long.class);
		statistics.put(ScanStatisticTypes.SCAN_COUNT, scanCount);
		
		Long webScanCount = m_queryExecutor.queryForObject(getSQL("q_getWebScanCount"), 
				noParams(),
				Long.class);
		statistics.put(ScanStatisticTypes.WEB_SCAN_COUNT, webScanCount);
		
		SqlRowSet result = m_queryExecutor.queryForRowSet(getSQL("q_getLastScanCompleteTime"),
				noParams());
		// The call to next() runs first and short-circuits, so an empty result never reads
		// end_time. Both an empty result and a null end_time leave ts null, which turns into -1
		// for LAST_SCAN_TIME below.
		Timestamp ts = result.next() && result.getTimestamp("end_time") != null ? result.getTimestamp("end_time") : null;
		statistics.put(ScanStatisticTypes.LAST_SCAN_TIME, ts != null ? ts.getTime() : -1);
		
		
		return statistics;
	}

	public List<BaseScan> getScans(SiteID siteID) 
	{
		return m_queryExecutor.query(getSQL("q_scansForSiteID"),
				params().set("siteID", nonNullValue(siteID, "site ID")), 
				new ScanRowMapper());
	}

	/**
	 * Runs the same q_activeScans statement as getActiveScans(SiteID), with allSites true and a
	 * null site ID so rows from every site come back. Rows are grouped into one list per site_id,
	 * each list in the order its rows arrive.
	 */
	public Map<Integer, List<BaseScan>> getActiveScans(UserID userID)
	{
		return m_queryExecutor.query(getSQL("q_activeScans"),
			params()
			.set("userID", m_userIDProvider)
			.set("allSites", true)
			.set("siteID", (SiteID) null),
			new ResultSetExtractor<Map<Integer, List<BaseScan>>>()
			{
				@Override
				public Map<Integer, List<BaseScan>> extractData(ResultSet rs)
				throws SQLException, DataAccessException
				{          
					Map<Integer, List<BaseScan>> map = new HashMap<>();
					ScanRowMapper scanMapper = new ScanRowMapper();
					int rowNum = 0;
					while (rs.next())
					{
						// site_id is read first, then the whole row goes to ScanRowMapper. rowNum
						// counts across all sites, not within each site's list.
						Integer siteId = rs.getInt("site_id");
						List<BaseScan> scans;
						if (map.containsKey(siteId))
						{
							scans = map.get(siteId);
						}
						else
						{
							scans = new ArrayList<>();
							map.put(siteId, scans);
						}

						BaseScan scan = scanMapper.mapRow(rs, rowNum++);
						scans.add(scan);
					}

					return map;

				}
			});
	}

	/**
	 * Computes the duration in milliseconds from column 1 (start) and column 2 (end) of the first
	 * row. With no row or a null start the result is -1. A null end counts up to the current
	 * clock, so a scan still running reports its elapsed time. For example, a start of 1000 and an
	 * end of 4500 give 3500.
	 */
	public long getScanDuration(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_startTimeForScanID"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new ResultSetExtractor<Long>()
				{
					@Override
					public Long extractData(ResultSet rs)
							throws SQLException, DataAccessException
					{
						long scanDuration = -1;
						
						if (rs.next())
						{
							// get start time
							Timestamp startTime = rs.getTimestamp(1);
							if (rs.wasNull() || startTime == null)
							{
								return scanDuration;
							}

							long sTime = startTime.getTime();
							long eTime;

							// get end time
							Timestamp endTime = rs.getTimestamp(2);
							if (rs.wasNull() || endTime == null)
							{
								eTime = System.currentTimeMillis();
							}
							else
							{
								eTime = endTime.getTime();
							}

							// calculate duration
							scanDuration = eTime - sTime;
						}
						return scanDuration;
					}
				});
	}

	/**
	 * Null or empty input returns the immutable empty map without a query. Otherwise the IDs are
	 * unwrapped to longs for a collection parameter, and the rows are grouped into a set of scan
	 * IDs per site. Scans that no row matches are simply absent.
	 */
	public Map<SiteID, Set<ScanID>> getSiteIDsForScanIDs(Set<ScanID> scanIDs)
	{
		if (scanIDs == null || scanIDs.isEmpty())
		{
			return Collections.emptyMap();
		}

		ArrayList<Long> scanIDList = new ArrayList<>();
		for (ScanID scanID : scanIDs)
		{
			scanIDList.add(scanID.getID());
		}

		return m_queryExecutor.query(getSQL("q_siteIDsForScans"),
				Parameters.params().setCollection("scanIDs", scanIDList),
				new ResultSetExtractor<Map<SiteID, Set<ScanID>>>()
				{
					@Override
					public Map<SiteID, Set<ScanID>> extractData(ResultSet rs)
							throws SQLException, DataAccessException
					{
						Map<SiteID, Set<ScanID>> siteIDMap = new HashMap<>();
						while (rs.next())
						{
							SiteID siteID = new SiteID(rs.getInt("site_id"));
							if (!siteIDMap.containsKey(siteID))
							{
								siteIDMap.put(siteID, new HashSet<>());
							}
							Set<ScanID> set = siteIDMap.get(siteID);
							ScanID scanID = new ScanID(rs.getLong("scan_id"));
							set.add(scanID);
						}
						return siteIDMap;
					}
				});
	}

	/**
	 * Builds one ScanStatistics per returned scan. Only times, status, reason, live hosts, the
	 * distributed flag and the three ten-slot count arrays come from the row. Every other figure
	 * is filled with -1 or 0, so consumers of this map must not read those fields as real counts.
	 */
	public Map<ScanID, ScanStatistics> siteScanStatistics(SiteID siteID)
	{
		return m_queryExecutor.query(getSQL("q_gatherSiteScanStatistics"),
				params().set("siteID", nonNullValue(siteID, "site ID")),

				// anonymous inner ResultSetExtractor, yay for java syntax!!
				new ResultSetExtractor<Map<ScanID, ScanStatistics>>()
				{
					@Override
					@SuppressWarnings("boxing") // ignore warnings about auto boxing
												// and unboxing because it will NPE if
												// fails
					public Map<ScanID, ScanStatistics> extractData(ResultSet rs)
							throws SQLException, DataAccessException
					{
						Map<ScanID, ScanStatistics> results = new HashMap<>();
						while (rs.next())
						{
							// collect the data
							long startTime = -1;
							// A null start_time or end_time leaves the value -1, which is the same
							// "unknown time" marker that getStatistics uses.
							Timestamp ts = rs.getTimestamp("start_time");
							if (ts != null)
							{
								startTime = ts.getTime();
							}

							long endTime = -1;
							ts = rs.getTimestamp("end_time");
							if (ts != null)
							{
								endTime = ts.getTime();
							}

							String status = rs.getString("status");
							String reason = rs.getString("reason");

							// Slot i reads the column with suffix i + 1, so index 0 comes from
							// ve_1 and index 9 from ve_10. getInt returns 0 for an SQL NULL, so a
							// missing count reads as zero. The vv_ and vp_ arrays below are filled
							// the same way.
							int[] controlCount = new int[10];
							for (int i = 0; i < 10; i++)
							{
								controlCount[i] = rs
										.getInt(String.format("ve_%d", (i + 1)));
							}

							int[] vuln_reverse_index = new int[10];
							for (int i = 0; i < 10; i++)
							{
								vuln_reverse_index[i] = rs
										.getInt(String.format("vv_%d", (i + 1)));
							}

							int[] vuln_status_count = new int[10];
							for (int i = 0; i < 10; i++)
							{
								vuln_status_count[i] = rs
										.getInt(String.format("vp_%d", (i + 1)));
							}

							int liveHosts = rs.getInt("live_hosts");
							boolean distributed = rs.getBoolean("distributed");

							// The status string is converted once and supplies both the running
							// flag and the status byte handed to ScanStatistics.
							ScanStatus scanstatus = ScanStatus
									.convertScanStatus(status);
							boolean running = scanstatus.isRunning();

							// setup the object
							ScanStatistics stats = new ScanStatistics(running,
									distributed, scanstatus.getStatus(), startTime, endTime,
									reason,
									-1, // Total Assets
									-1, // Vulnerable Assets
									-1, // Reported Vulnerabilities
									liveHosts, // Live Hosts
									0, // Off-line Hosts
									0, // Total Services
									0, // Total Applications
									0, // Scan Progress
									-1, // Num Scanned!!
									-1, // Max Scan
									-1, // Scan Timeout
									controlCount,
									vuln_reverse_index,
									vuln_status_count,
									0,
									0,
									0,
									0, // policyTotal
									0, // policyFail
									0); // severityTotal

							// add to result map
							results.put(new ScanID(rs.getLong("scan_id")), stats);
						}
						return results;
					}
				});
	}

	public Collection<ScanID> getScanIDs(UserID userID)
	{
		return m_queryExecutor.query(getSQL("q_getScanIDsForUser"), 
				params().set("userID", nonNullValue(userID, "user ID")),
				new ScanIDRowMapper());
	}

	/**
	 * Null or empty input throws IllegalArgumentException rather than running a query with an
	 * empty collection. Each NodeID is unwrapped to its long for the collection parameter.
	 */
	public Collection<ScanID> getScanIDs(Collection<NodeID> nodeIds)
	{
		if (nodeIds == null || nodeIds.isEmpty())
		{
			throw new IllegalArgumentException("The node IDs is null");
		}
		else
		{
			List<Long> nodeIdsLong = new ArrayList<>();
			for (NodeID nodeId : nodeIds)
			{
				nodeIdsLong.add(nodeId.getID());
			}

			return m_queryExecutor.query(getSQL("q_getScanIDsForNodes"),
					params().setCollection("nodeIDs", nodeIdsLong),
					new ScanIDRowMapper());
		}
	}

	/**
	 * nonNullValue guards the first use of id, so a null policy fails there before the later calls
	 * dereference it. The benchmark's version and the policy's scope short string are bound as
	 * separate parameters.
	 */
	public Collection<ScanID> getScanIDs(PolicyID id)
	{
		return m_queryExecutor.query(getSQL("q_getScanIDsForPolicy"),
				params()
    				.set("benchmarkName", nonNullValue(id, "policy ID").getPolicyBenchmarkID())
    				.set("benchmarkVersion", id.getPolicyBenchmarkID().getVersion())
    				.set("policyName", id)
    				.set("scope", id.getScope().getShortString()),
				new ScanIDRowMapper());
	}

	/**
	 * Only the first row is used. An empty result gives null rather than a range of nulls.
	 */
	public DateRange getLatestDiscoveryScanDateRange(long devConfigID)
	{
		List<DateRange> dates = m_queryExecutor.query(getSQL("q_getLatestDiscoveryScanDateRange"),
				params().set("configID", devConfigID),
				new RowMapper<DateRange>()
				{
					@Override
					public DateRange mapRow(ResultSet rs, int rowNum) throws SQLException
					{
						// setup the object
						return new DateRange(rs.getTimestamp("start_time"), 
								rs.getTimestamp("end_time"));
					}
				});
		if (dates == null || dates.size() == 0)
		{
			return null;
		}

		return dates.get(0);
	}

	/**
	 * Returns the first mapped row, or null when the statement finds nothing.
	 */
	public BaseScan getScan(ScanID scanID)
	{
		List<BaseScan> scans = m_queryExecutor.query(getSQL("q_getScan"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new ScanRowMapper());

		if (scans == null || scans.size() == 0)
		{
			return null;
		}

		return scans.get(0);
	}

	/**
	 * Returns a new mutable HashMap keyed by each mapped scan's own ID. Requested IDs with no row
	 * are simply absent, and null or empty input returns an empty map without a query.
	 */
	public Map<ScanID, BaseScan> getScans(Set<ScanID> scanIDs)
	{
		HashMap<ScanID, BaseScan> map = new HashMap<>();
		if (scanIDs == null || scanIDs.isEmpty())
		{
			return map;
		}

		ArrayList<Long> scanIDList = new ArrayList<>();
		for (ScanID scanID : scanIDs)
		{
			scanIDList.add(scanID.getID());
		}
		List<BaseScan> scans = m_queryExecutor.query(getSQL("q_getScans"),
				params().setCollection("scanIDs", nonNullValue(scanIDList, "scan IDs")),
				new ScanRowMapper());
		for (BaseScan scan : scans)
		{
			map.put(scan.getScanID(), scan);
		}

		return map;
	}

	/**
	 * Updates the vulnerability statistics of the given scan.
	 *
	 * @param scanID the scan to update
	 */
	public void updateScanVulnerabilityStatistics(ScanID scanID)
	{
		// Runs the statement through query with VOID_EXTRACTOR, so any rows it returns are
		// discarded and nothing is returned to the caller.
		m_queryExecutor.query(getSQL("q_upsertScanVulnStatistics"),
				params().set("scanID", scanID), VOID_EXTRACTOR);
	}

	/**
	 * Each of these running-scan lookups collects its IDs into a Set through extractSet, so
	 * duplicate rows collapse into one entry.
	 */
	public Set<ScanID> getRunningLocalScans()
	{
		return m_queryExecutor.query(getSQL("q_getRunningLocalScans"), noParams(),
				new ScanIDRowMapper().extractSet());
	}
	
	public Set<ScanID> getRunningPooledScans()
	{
		return m_queryExecutor.query(getSQL("q_getRunningPooledScans"), noParams(),
				new ScanIDRowMapper().extractSet());
	}

	public Set<ScanID> getAllRunningScans()
	{
		return m_queryExecutor.query(getSQL("q_getAllRunningScans"), noParams(),
				new ScanIDRowMapper().extractSet());
	}

	/**
	 * The boolean comes straight from the statement; the same single-parameter pattern serves
	 * isScanPaused below.
	 */
	public boolean isScanRunning(ScanID scanId)
	{
		return m_queryExecutor.getBoolean(getSQL("q_isScanRunning"), params().set("scanID", scanId));
	}

	public boolean isScanPaused(ScanID scanId)
	{
		return m_queryExecutor.getBoolean(getSQL("q_isScanPaused"), params().set("scanID", scanId));
	}

	public List<ScanID> getInconsistentDispatchedScans()
	{
		return m_queryExecutor.query(getSQL("q_getInconsistentDispatchedScans"), noParams(),
                new ScanIDRowMapper());
	}

	public Set<ScanID> getScansWithoutSynopsis()
	{
		return m_queryExecutor.query(getSQL("q_getScansWithoutSynopsis"), noParams(),
				new ScanIDRowMapper().extractSet());
	}

	/**
	 * Runs its statement through query with VOID_EXTRACTOR, like
	 * updateScanVulnerabilityStatistics, and returns nothing.
	 */
	public void updateScanSynopsis(ScanID scanID)
	{
		m_queryExecutor.query(getSQL("q_upsertScanSynopsis"),
				Parameters.params().set("scanID", scanID), VOID_EXTRACTOR);
	}

	/**
	 * The scan IDs are spliced into the SQL text through vars() rather than bound as parameters.
	 * The guard above means a null or empty set returns without running a statement.
	 */
	public void setScansToAborted(Set<ScanID> scans)
	{
		if (scans == null || scans.isEmpty())
		{
			return;
		}
		m_queryExecutor.update(getSQL("q_setScansToAborted", vars().set("scanIDs", scans)), noParams());
	}

	/**
	 * The scan ID is bound as a parameter; any timestamp value is left to the statement itself.
	 */
	public void setScanToAbortedWithCurrentTimestamp(ScanID scanID)
	{
		m_queryExecutor.update(getSQL("q_setScanToAbortedWithCurrentTimestamp"), params().set("scanID", scanID));
	}

	/**
	 * A null scan ID returns silently. The failure reason is bound as given, null included.
	 */
	public void setScanToFailed(ScanID scanID, String failureReason)
	{
		if (scanID == null)
		{
			return;
		}
		m_queryExecutor.update(getSQL("q_setScanToFailed"), 
				params()
					.set("scanID", scanID)
					.set("reason", failureReason));
	}

	/**
	 * Returns the included targets first and the excluded ones second. IP ranges and host names
	 * come from two separate queries, and the included column decides the side: 1 means included,
	 * any other value excluded.
	 */
	@SuppressWarnings("boxing")
	public Pair<ScanTargets, ScanTargets> getScanTargets(ScanID scanID)
			throws ScanRepositoryException
	{
		Objects.requireNonNull(scanID, "The scanID parameter cannot be null");

		// INCLUDED INDEX = 0, EXCLUDED INDEX = 1
		ScanTargets included = new ScanTargets();
		ScanTargets excluded = new ScanTargets();

		Parameters params = Parameters.params().set("scanID", scanID);

		// IP targets - got to be broken, cause IP range targets have a from and
		// to ip, while
		// dns names don't
		SqlRowSet rs = m_queryExecutor.queryForRowSet(getSQL("q_allScannedIPTargets"), params);

		try
		{
			while (rs.next())
			{
				IPAddress from = new IPAddress(rs.getString("from"));
				String toIP = rs.getString("to");
				// A null "to" address makes a single-address range from..from, so every IP target
				// is a closed range.
				IPAddress to = toIP == null ? from : new IPAddress(toIP);

				if (rs.getInt("included") == 1)
				{
					included.add(new AddressRange<IPAddress>(from, to));
				}
				else
				{
					excluded.add(new AddressRange<IPAddress>(from, to));
				}
			}

			// dns targets
			rs = m_queryExecutor.queryForRowSet(getSQL("q_allScannedHostTargets"), params);

			while (rs.next())
			{
				if (rs.getInt("included") == 1)
				{
					// Host names are trimmed before being wrapped, so padded values stored in the
					// column still match. A null hostname would fail on trim.
					included.add(new DNSName(rs.getString("hostname").trim()));
				}
				else
				{
					excluded.add(new DNSName(rs.getString("hostname").trim()));
				}
			}
		}
		catch (InvalidAddressException iae)
		{
			throw new ScanRepositoryException(iae);
		}

		return new Pair<ScanTargets, ScanTargets>(included, excluded);
	}

	/**
	 * Deletes a scan and everything stored under it. A null ID is a no-op. The policy result
	 * overrides and the per-scan policy result table are handled first, then the grouped deletes
	 * run with attribute and member rows placed before the rows they hang off, and the scan row
	 * goes last. New tables should be slotted into this sequence in the same way.
	 */
	public void removeScan(ScanID scanID)
	{
		if (scanID == null)
		{
			return;
		}
			
		// policy result overrides
		String policyScanTable = getPolicyCheckResultTableName(scanID);
		try
		{
			// The per-scan table name is substituted for the first "$policyScanTable" placeholder
			// in the SQL text; the dollar sign is escaped because replaceFirst treats its pattern
			// as a regular expression. A failure here is only logged at info level, so removal
			// goes on.
			m_queryExecutor.update(getSQL("q_delPolicyResultOverride").replaceFirst("\\$policyScanTable", policyScanTable), noParams());
		}
		catch (Exception e)
		{
			LoggerConstants.DEFAULT_LOGGER.info("Unable to delete policy result overrides from scan {}", scanID, e);
		}
		
		// Unlike the override delete above, this drop is not wrapped in a try block, so any
		// exception it throws ends removeScan before the row deletes below run.
		m_queryExecutor.update(getSQL("q_dropPolicyResultTable").replaceFirst("\\$policyScanTable", policyScanTable), noParams());

		Parameters params = Parameters.params().set("scanID", scanID);

		m_queryExecutor.update(getSQL("q_delDevNodes"), params);
		m_queryExecutor.update(getSQL("q_delNodeSynopsis"), params);

		// endpoint is in a fancy subconfig. be sure to delete that
		m_queryExecutor.update(getSQL("q_delEpTests"), params);
		m_queryExecutor.update(getSQL("q_delEpCfg"), params);
		m_queryExecutor.update(getSQL("q_delEpFp"), params);

		// web child
		m_queryExecutor.update(getSQL("q_delWebPages"), params);
		m_queryExecutor.update(getSQL("q_delEpWebs"), params);

		// user child
		m_queryExecutor.update(getSQL("q_delEpUserAttr"), params);
		m_queryExecutor.update(getSQL("q_delEpUser"), params);

		// group child
		m_queryExecutor.update(getSQL("q_delEpGroupAttr"), params);
		m_queryExecutor.update(getSQL("q_delEpGroupMembers"), params);
		m_queryExecutor.update(getSQL("q_delEpGroup"), params);

		// database children
		m_queryExecutor.update(getSQL("q_delEpDb"), params);

		// end file, misc...
		m_queryExecutor.update(getSQL("q_delNodeEp"), params);
		m_queryExecutor.update(getSQL("q_delNodePolEval"), params);
		m_queryExecutor.update(getSQL("q_delNodeTests"), params);

		// files all child
		m_queryExecutor.update(getSQL("q_delNodeFileAttr"), params);
		m_queryExecutor.update(getSQL("q_delNodeFile"), params);

		// now just list as normal
		m_queryExecutor.update(getSQL("q_delNodeOS"), params);
		m_queryExecutor.update(getSQL("q_delNodeSW"), params);
		m_queryExecutor.update(getSQL("q_delNodeName"), params);
		m_queryExecutor.update(getSQL("q_delNodeAddrIp"), params);
		m_queryExecutor.update(getSQL("q_delNodeAddrMac"), params);

		// user all child
		m_queryExecutor.update(getSQL("q_delNodeUserAttr"), params);
		m_queryExecutor.update(getSQL("q_delNodeUser"), params);

		// group all child
		m_queryExecutor.update(getSQL("q_delNodeGroupAttr"), params);
		m_queryExecutor.update(getSQL("q_delNodeGroupMembers"), params);
		m_queryExecutor.update(getSQL("q_delNodeGroup"), params);

		// db child
		m_queryExecutor.update(getSQL("q_delNodeDb"), params);

		// clear out the nodes
		m_queryExecutor.update(getSQL("q_delNodes"), params);

		// clear out summary information
		m_queryExecutor.update(getSQL("q_delScanSynopsis"), params);
		m_queryExecutor.update(getSQL("q_delScanVulnStats"), params);

		// delete the targets
		m_queryExecutor.update(getSQL("q_delScanIPRanges"), params);
		m_queryExecutor.update(getSQL("q_delScanHosts"), params);
		m_queryExecutor.update(getSQL("q_delScanExclIPRanges"), params);
		m_queryExecutor.update(getSQL("q_delScanExclHosts"), params);

		// clear out the adhoc scan
		m_queryExecutor.update(getSQL("q_delAdhocScanDetails"), params);
		m_queryExecutor.update(getSQL("q_delReportConfigurationsWithScanScope"), params);
		
		// actually delete the scan
		m_queryExecutor.update(getSQL("q_delScan"), params);		
	}

	/**
	 * A null date returns an empty set without a query. Otherwise the date is passed as a
	 * Timestamp with the same millisecond value.
	 */
	public Set<ScanID> getScansCompletedBefore(Date date)
	{
		if (date == null)
		{
			return Collections.emptySet();
		}
		return m_queryExecutor.query(getSQL("q_getScansCompletedBeforeDate"),
				params().set("date", new Timestamp(date.getTime())),
				new ScanIDRowMapper().extractSet());
	}

	/**
	 * Same contract as getScansCompletedBefore, but runs the site-scan statement.
	 */
	public Set<ScanID> getSiteScansCompletedBefore(Date date)
	{
		if (date == null)
		{
			return Collections.emptySet();
		}
		return m_queryExecutor.query(getSQL("q_getSiteScansCompletedBeforeDate"),
				params().set("date", new Timestamp(date.getTime())),
				new ScanIDRowMapper().extractSet());
	}

	/**
	 * Fix the inconsistent scans by correcting their status.
	 *
	 * @param scanIDs the scans to fix
	 */
	public void fixInconsistentScans(Set<ScanID> scanIDs)
	{
		// As in setScansToAborted, the IDs go into the SQL text through vars(), and a null or
		// empty set skips the statement entirely.
		if (scanIDs != null && !scanIDs.isEmpty())
		{
			m_queryExecutor.update(getSQL("q_fixInconsistentScans", vars().set("scanIDs", scanIDs)),
					Parameters.noParams());
		}
	}

	/**
	 * Get the start and end times of all scans in the database.
	 *
	 * @return A map of ScanID to Scan start and finish time pairs.
	 */
	public Map<ScanID, Pair<Long, Long>> getScanStartEndTime()
	{
		// Builds a map from each scan ID to its start and end times in epoch milliseconds. Both
		// timestamps are dereferenced, so every row must carry a start_time and an end_time.
		return m_queryExecutor.query(getSQL("q_getScanStartEndTime"),
				noParams(), new ResultSetExtractor<Map<ScanID, Pair<Long, Long>>>()
				{
					@Override
					public Map<ScanID, Pair<Long, Long>> extractData(ResultSet rs)
							throws SQLException, DataAccessException
					{
						Map<ScanID, Pair<Long, Long>> result = new HashMap<>();
						while (rs.next())
						{
							Long id = rs.getLong("scan_id");
							ScanID scanId = new ScanID(id);
							Timestamp startotime = rs.getTimestamp("start_time");
							Timestamp endtime = rs.getTimestamp("end_time");
							result.put(scanId, new Pair<>(startotime.getTime(), endtime.getTime()));
						}
						return result;
					}
				});
	}

	public boolean hasPolicyResults(ScanID scanID)
	{
		return m_queryExecutor.getBoolean(getSQL("q_hasPolicyScanResults"), params().set("scanID", scanID));
	}

	/**
	 * Builds the per-scan policy result table name from ScanID's string form, so a scan whose ID
	 * prints as 42 maps to silo_cp_result_scan_42. removeScan, createPolicyResultsPartition and
	 * isPolicyScan all rely on this one naming rule.
	 */
	public static String getPolicyCheckResultTableName(ScanID scanID)
	{
		return "silo_cp_result_scan_" + scanID;
	}

	/**
	 * The table name, scan ID and silo ID are spliced into the SQL text rather than bound, so the
	 * silo ID goes through Postgres.escapeSQLString first. The lock is released in the finally
	 * block, so a failing statement still frees it for the next caller.
	 */
	public void createPolicyResultsPartition(ScanID scanID)
	{
		String policyTableName = getPolicyCheckResultTableName(scanID);
		ms_policyResultPartitionLock.lock();

		try 
		{
			m_queryExecutor.update(getSQL("q_createPolicyCheckResultPartition",
					Variables.vars()
					.set("policyResultTable", policyTableName)
					.set("scanID", scanID.getID())
					.set("siloID", Postgres.escapeSQLString(m_siloIDProvider.getID().getID()))),
					Parameters.noParams());
		} 
		finally 
		{
			ms_policyResultPartitionLock.unlock();
		}
	}

	/**
	 * Builds one parameter set per policy enabled in the config's scan template and sends them all
	 * in a single batch. A template with no enabled policies passes an empty list to batchUpdate.
	 */
	public void storeEnabledPolicies(ScanID scanID, ScanConfig scanConfig)
	{
		List<Parameters> params = new ArrayList<>();
		
		for(PolicyID policyID : scanConfig.getScanTemplate().getEnabledPolicies())
		{
			params.add(Parameters.params()
					.set("scanID", scanID)
					.set("policyScope", policyID.getScope().getShortString())
					.set("policyName", policyID.getID())
					.set("benchmarkName", policyID.getPolicyBenchmarkID().getID())
					.set("benhmarkVersion", policyID.getPolicyBenchmarkID().getVersion()));
		}
		m_queryExecutor.batchUpdate(getSQL("q_storeEnabledPolicies"), params);
	}

	/**
	 * Returns the site's latest scan through the nullable mapper. siteID is not guarded here,
	 * unlike getMostRecentScanID.
	 */
	public BaseScan getLatestScan(SiteID siteID)
	{
		return m_queryExecutor.query(getSQL("q_getLatestScanForSite"),
				params().set("siteID", siteID),
				new ScanRowMapper().nullableObject());
	}

	/**
	 * Get the scan for the passed scanID, or null if none exists.
	 */
	public BaseScan getScanForScanID(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_getScanForScanID"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new ScanRowMapper().nullableObject());
	}
	
	public ScanID getMostRecentScanID(SiteID siteID)
	{
		return m_queryExecutor.query(getSQL("q_getMostRecentScanID"),
				params().set("siteID", nonNullValue(siteID, "site ID")),
				new ScanIDRowMapper().nullableObject());
	}

	/**
	 * Both setters bind the time as a raw long; converting it to a timestamp is left to the
	 * statement.
	 */
	public void setScanEndTime(ScanID scanID, long endtime)
	{
		m_queryExecutor.update(getSQL("q_setScanEndTime"),
				params().set("scanID", nonNullValue(scanID, "scan ID"))
					.set("endTime", endtime));
	}

	public void setScanStartTime(ScanID scanID, long starttime)
	{
		m_queryExecutor.update(getSQL("q_setScanStartTime"),
				params().set("scanID", nonNullValue(scanID, "scan ID"))
					.set("startTime", starttime));
	}

	/**
	 * The status is bound as a single character, the same form getCharStatus produces elsewhere in
	 * this class.
	 */
	public void setScanStatus(ScanID scanID, char status)
	{
		m_queryExecutor.update(getSQL("q_setScanStatus"),
				params().set("scanID", nonNullValue(scanID, "scan ID"))
					.set("status", status));
	}

    /**
     * Looks up a count for the per-scan policy table name and reads row_count from the first row.
     * A null count or a count of 0 means the scan is not a policy scan.
     */
    public boolean isPolicyScan(ScanID scanID)
    {
		Integer row_count = m_queryExecutor.query(getSQL("q_isPolicyScan"),
				params().set("policyTableName", getPolicyCheckResultTableName(nonNullValue(scanID, "scan ID"))),
				new IntegerRowMapper("row_count")).get(0);
		return row_count != null && row_count.intValue() > 0;
    }
    
	@SuppressWarnings("boxing")
	public ScanStatistics getScanStatistics(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_gatherScanStatistics"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new ScanStatisticsRowMapper().nullableObject());
	}
	
    /**
     * Uses the same q_activeScans statement as the per-user overload, but with allSites false and
     * a required site ID, returning a flat list.
     */
    public List<BaseScan> getActiveScans(SiteID siteID)
    {
    	return m_queryExecutor.query(getSQL("q_activeScans"),
    			params()
    				.set("userID", m_userIDProvider)
    				.set("allSites", false)
    				.set("siteID", nonNullValue(siteID, "site ID")),
    			new ScanRowMapper());
    }
    
    /**
     * A null siteID switches the statement to all sites. The same rowMapper is handed to getSQL
     * and to the query, and the total for the Page is read from it only after the query has run,
     * so that order must stay.
     */
    public Page<BaseScan> getCompletedScans(SiteID siteID, PageCriteria criteria)
	{
		boolean allSites = (siteID == null);
		ScanRowMapper rowMapper = new ScanRowMapper();
		List<BaseScan> scans = m_queryExecutor.query(
				getSQL("q_completedScansForSiteID", criteria, rowMapper),
				PageCriteriaParameterBuilder.parameters(criteria)
					.set("allsites", allSites)
					.set("siteID", siteID)
					.set("userID", m_userIDProvider),
				rowMapper);
		return new Page<>(rowMapper.getTotalPaginationCount(), scans, criteria);
	}

	/**
	 * Returns a Spring Data page of every scan: allsites and allengines are both true, with a null
	 * site and a null engine.
	 */
	public org.springframework.data.domain.Page<BaseScan> getAllScans(Pageable pageCriteria)
	{
		return m_queryExecutor.queryForPage(getSQL("q_allScans", pageCriteria, new ScanRowMapper()),
				params()
					.set(pageCriteria)
					.set("allsites", true)
					.set("allengines", true)
					.set("siteID", (SiteID) null)
					.set("userID", m_userIDProvider)
					.set("scanEngineID", (EngineID) null),
				pageCriteria, new ScanRowMapper());
	}

	/**
	 * Same statement as getAllScans, but allengines is false and the engine ID is bound, so only
	 * that engine's scans come back.
	 */
	public org.springframework.data.domain.Page<BaseScan> getAllScansForEngineID(EngineID engineID, Pageable pageCriteria)
	{
		return m_queryExecutor.queryForPage(getSQL("q_allScans", pageCriteria, new ScanRowMapper()),
				params()
					.set(pageCriteria)
					.set("allsites", true)
					.set("allengines", false)
					.set("siteID", (SiteID) null)
					.set("userID", m_userIDProvider)
					.set("scanEngineID", engineID),
				pageCriteria, new ScanRowMapper());
	}

    /**
     * A null site returns an empty page for the criteria without touching the database. Otherwise
     * the total comes from the row mapper after the query, as in getCompletedScans.
     */
    public Page<BaseScan> getScansForSiteID(SiteID siteID, PageCriteria criteria)
    {
		if(siteID == null)
		{
			return Page.emptyPage(criteria);
		}
		ScanRowMapper rowMapper = new ScanRowMapper();
		List<BaseScan> scans = m_queryExecutor.query(
				getSQL("q_getScansForSiteID", criteria, rowMapper),
				PageCriteriaParameterBuilder.parameters(criteria).set("siteID", siteID),
				rowMapper);
		return new Page<>(rowMapper.getTotalPaginationCount(), scans, criteria);
    }

	/**
	 * Inserts the link between the scan and the engine's history row and returns the generated
	 * ScanEngineHistoryID.
	 */
	public ScanEngineHistoryID linkScanToHistoricalScanEngine(int engineID, ScanID scanID)
	{
		return m_queryExecutor.insert(getSQL("q_linkScanToHistoricalEngine"),
				params()
					.set("scanID", nonNullValue(scanID, "scan ID"))
					.set("engineID", engineID),
				new ScanEngineHistoryIDRowMapper());
	}
	/**
	 * Both IDs are required; the nullable mapper returns null when no history row links them.
	 */
	public ScanEngineHistoryID getScanEngineHistoryID(EngineID engineID, ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_getScanEngineHistoryID"),
				params()
					.set("scanID", nonNullValue(scanID, "scan ID"))
					.set("engineID", nonNullValue(engineID, "engine ID")),
				new ScanEngineHistoryIDRowMapper().nullableObject());
	}

	/**
	 * 
	 * @param scanID unified ScanID, and not remote ScanID
	 * @return null if no entry exists, the remote scan ID otherwise
	 */
	public Long getRemoteScanIDForScanPriorToMultiEngine(ScanID scanID)
	{
		try
		{
			// The cast picks the parameter setter for TypeSafeLongID. An empty result is turned
			// into null, as the javadoc promises.
			return m_queryExecutor.getLong(getSQL("q_getRemoteScanIDForScanPriorToMultiEngine"), 
					params()
						.set("scanID", (TypeSafeLongID)scanID)
				);
		}
		catch(EmptyResultDataAccessException erdae)
		{
			return null;
		}
	}

	/**
	 * Returns the count as an int; the scan ID is required.
	 */
	public int getAssetCountForScan(ScanID scanID)
	{
		return m_queryExecutor.getInteger(getSQL("q_getAssetCountForScan"),
				params().set("scanID", nonNullValue(scanID, "scan ID")));
	}

	public Set<AssetID> getAssetsForScan(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetsForScan"), 
				params().set("scanID", nonNullValue(scanID, "scan ID")), 
				new AssetIDRowMapper().extractSet());
	}

	/**
	 * Returns null through the nullable mapper when the scan has no site row.
	 */
	public SiteID getSiteForScan(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_getSiteForScan"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new SiteIDRowMapper().nullableObject());
	}
	
	/**
	 * Both the reason and the scan ID are required; a null for either fails before the update
	 * runs.
	 */
	public void updateScheduledScanPauseReason(ScanID scanID, String reason)
	{
		m_queryExecutor.update(getSQL("q_updateScheduledScanPauseReason"),
				params()
					.set("reason", nonNullValue(reason, "reason"))
					.set("scanID", nonNullValue(scanID, "scan ID")));
	}

	/**
	 * Writes one sub-scan result keyed by scan, engine and remote scan ID. Existence is probed
	 * first: the EmptyResultDataAccessException of the probe selects an insert, otherwise the
	 * existing row is updated. Both paths convert the status byte to its character form and store
	 * a null reason as an empty string.
	 */
	public void updateMultiEngineSubScanResult(ScanID scanID, EngineSubScanID multiEngineSubScanID, byte status, String reason)
	{
		try
		{
			m_queryExecutor.queryForObject(getSQL("q_getMultiEngineSubScanResultStatus"), params()
					.set("scanID", scanID.getID())
					.set("engineID", multiEngineSubScanID.getEngineID().getID())
					.set("remoteScanID", multiEngineSubScanID.getScanID().getID()),
					String.class);
		}
		catch (EmptyResultDataAccessException e)
		{
			// no row exists so we can insert
			ScanIDRowMapper rowMapper = new ScanIDRowMapper();
			ScanStatus statusConverted = ScanStatus.fromByte(status);
			m_queryExecutor.insert(getSQL("q_insertMultiEngineSubScanResult"), params()
					.set("scanID", scanID.getID())
					.set("engineID", multiEngineSubScanID.getEngineID().getID())
					.set("remoteScanID", multiEngineSubScanID.getScanID().getID())
					.set("status", statusConverted.getCharStatus())
					.set("reason", reason == null ? "" : reason),
					rowMapper);
			return;
		}

		ScanStatus statusConverted = ScanStatus.fromByte(status);
		m_queryExecutor.update(getSQL("q_updateMultiEngineSubScanResult"), params()
				.set("scanID", scanID.getID())
				.set("engineID", multiEngineSubScanID.getEngineID().getID())
				.set("remoteScanID", multiEngineSubScanID.getScanID().getID())
				.set("status", statusConverted.getCharStatus())
				.set("reason", reason == null ? "" : reason));
	}

	/**
	 * Returns 0 both when no row exists and when the stored status is null; otherwise the stored
	 * string is converted back to its status byte.
	 */
	public byte getMultiEngineSubScanResultStatus(ScanID scanID, EngineSubScanID multiEngineSubScanID)
	{
		String string = null;
		try
		{
			string = m_queryExecutor.getString(getSQL("q_getMultiEngineSubScanResultStatus"), params()
					.set("scanID", scanID.getID())
					.set("engineID", multiEngineSubScanID.getEngineID().getID())
					.set("remoteScanID", multiEngineSubScanID.getScanID().getID()));
		}
		catch (EmptyResultDataAccessException e)
		{
			return 0;
		}

		if (string == null)
		{
			return 0;
		}

		return ScanStatus.convertScanStatus(string).getStatus();
	}

	/**
	 * An empty stored reason is returned as null, which undoes the empty string that the write
	 * paths store for a null reason.
	 */
	public String getMultiEngineSubScanFinishReason(ScanID scanID, EngineSubScanID multiEngineSubScanID)
	{
		String string = m_queryExecutor.getString(getSQL("q_getMultiEngineSubScanResultReason"), 
				Parameters.params()
					.set("scanID", scanID.getID())
					.set("engineID", multiEngineSubScanID.getEngineID().getID())
					.set("remoteScanID", multiEngineSubScanID.getScanID().getID()));
		
		if(string.isEmpty())
		{
			return null;
		}
		else
		{
			return string;
		}
	}

	/**
	 * Maps each remote sub-scan to its status byte. Every EngineID is built with SILO scope,
	 * whatever scope the engine row may have.
	 */
	public Map<EngineSubScanID, Byte> getMultiEngineSubScanResultStatusForScan(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_getMultiEngineSubScanResultStatusForScan"), params()
				.set("scanID", scanID.getID()),
				new ResultSetExtractor<Map<EngineSubScanID, Byte>>()
				{
					@Override
					public Map<EngineSubScanID, Byte> extractData(ResultSet resultSet) throws SQLException, DataAccessException
					{
						HashMap<EngineSubScanID, Byte> map = new HashMap<>();
						while (resultSet.next())
						{
							Long scanId = resultSet.getLong("remote_scan_id");
							ScanID remoteScanID = new ScanID(scanId);
							Long engindeId = resultSet.getLong("seng_id");
							EngineID engineID = new EngineID(MultiTenancyScope.SILO, engindeId.intValue());
							byte status = ScanStatus.convertScanStatus(resultSet.getString("status")).getStatus();
							map.put(new EngineSubScanID(engineID, remoteScanID), status);
						}
						return map;
					}
				});
	}

	/**
	 * Sub-scans whose stored reason is empty are left out of the map, so a missing key means no
	 * reason was recorded.
	 */
	public Map<EngineSubScanID, String> getMultiEngineSubScanResultReasonForScan(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_getMultiEngineSubScanResultReasonForScan"), params()
				.set("scanID", scanID),
				new ResultSetExtractor<Map<EngineSubScanID, String>>()
				{
					@Override
					public Map<EngineSubScanID, String> extractData(ResultSet resultSet) throws SQLException, DataAccessException
					{
						HashMap<EngineSubScanID, String> map = new HashMap<>();
						while (resultSet.next())
						{
							Long scanId = resultSet.getLong("remote_scan_id");
							ScanID remoteScanID = new ScanID(scanId);
							Long engindeId = resultSet.getLong("seng_id");
							EngineID engineID = new EngineID(MultiTenancyScope.SILO, engindeId.intValue());
							String reason = resultSet.getString("reason");
							EngineSubScanID subScanID = new EngineSubScanID(engineID, remoteScanID);
							if(!reason.isEmpty())
							{
								map.put(subScanID, reason);
							}
						}
						return map;
					}
				});
	}


	/**
	 * Updates all paused sub scan results of the scan to the status and finish reason of the given context.
	 *
	 * @param scanContext the context of the scan
	 */
	public void updateOfflinePausedMultiEngineSubScanResults(INexposeScanContext scanContext)
	{
		String reason = scanContext.getFinishReason();
		ScanID scanID = scanContext.getScanID();
		ScanStatus status = ScanStatus.fromByte(scanContext.getStatus());
		Map<EngineSubScanID, Byte> results = getMultiEngineSubScanResultStatusForScan(scanID);

		//retain only paused results
		Iterator<Map.Entry<EngineSubScanID, Byte>> iterator = results.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<EngineSubScanID, Byte> next = iterator.next();
			// Entries whose status differs from the paused status are removed through the
			// iterator, which is how the map is changed safely while it is walked.
			if(!next.getValue().equals(ScanStatus.STATUS_PAUSED.getStatus()))
				iterator.remove();
		}

		//find only latest paused subscans, to cover the case that one paused, then paused again.
		Set<EngineSubScanID> latestEngineSubScanIDs = findLatestEngineSubScanIDs(results.keySet());
		for(EngineSubScanID subscanID : latestEngineSubScanIDs)
		{
			int updated = m_queryExecutor.update(getSQL("q_updateMultiEngineSubScanResult"), params()
					.set("scanID", scanID.getID())
					.set("remoteScanID", subscanID.getScanID().getID())
					.set("engineID", subscanID.getEngineID().getID())
					.set("status", status.getCharStatus())
					.set("reason", reason == null ? "" : reason));
			// A zero row count means no stored result matched the engine and remote scan ID; it is
			// logged as a warning and the loop goes on.
			if(updated == 0)
			{
				//no result was updated, suggesting incorrect data
				LoggerConstants.DEFAULT_LOGGER.warn("{}: No matching sub scan result found for engine {} and "
						+ "remote scan ID {} when attempting to update the status.", scanID, subscanID.getEngineID(), subscanID.getScanID());
			}
		}
	}

	/**
	 * For a set of engine sub scan IDs, find one entry per engine ID, with the
	 * largest remote scan ID. The given set is emptied.
	 * 
	 * @param engineSubScanIDs the sub scan IDs to reduce
	 * @return the sub scan IDs with the largest remote scan ID of each engine
	 */
	public static Set<EngineSubScanID> findLatestEngineSubScanIDs(Set<EngineSubScanID> engineSubScanIDs)
	{
		// Each outer pass takes the engine of the first element the iterator meets, removes every
		// entry of that engine from the input, and keeps the largest remote scan ID seen. For
		// example, {(E1,5),(E2,3),(E1,9)} yields {(E1,9),(E2,3)} after two passes, with the input
		// left empty.
		Set<EngineSubScanID> resultSubScanIDs = new HashSet<>();
		while(!engineSubScanIDs.isEmpty())
		{
			// An engine ID of -1 marks that no engine has been chosen yet in this pass; the first
			// element met replaces it.
			EngineID lastEngineID = new EngineID(MultiTenancyScope.SILO, -1);
			long largest = -1L;
			Iterator<EngineSubScanID> iterator = engineSubScanIDs.iterator();
			while(iterator.hasNext())
			{
				EngineSubScanID next = iterator.next();
				if(lastEngineID.getID() == -1)
				{
					lastEngineID = next.getEngineID();
					largest = next.getScanID().getID();
				}
				else if(lastEngineID.equals(next.getEngineID()))
				{
					if (largest <= next.getScanID().getID()) {
						largest = next.getScanID().getID();
					}
				}
				else
				{
					// Entries of other engines stay in the set for a later outer pass.
					continue; //skip
				}

				// Removing consumed entries is what shrinks the set, so the outer loop ends once
				// every engine has been handled.
				iterator.remove();
			}
			
			resultSubScanIDs.add(new EngineSubScanID(lastEngineID, new ScanID(largest)));
		}

		return resultSubScanIDs;
	}

	/**
	 * A null scan ID returns an empty page without a query. The single ID is passed as a
	 * one-element array parameter, and the total is read from the mapper after the query.
	 */
	public Page<ScanEngineScanSummary> getScanEngineSummaryForScan(ScanID scanID, PageCriteria criteria)
	{
		if(scanID == null)
		{
			return Page.emptyPage(criteria);
		}
		ScanEngineScanSummaryRowMapper mapper = new ScanEngineScanSummaryRowMapper();
		List<ScanEngineScanSummary> summaries = m_queryExecutor.query(getSQL("q_getScanEngineSummaryForScan", criteria, mapper),
				PageCriteriaParameterBuilder.parameters(criteria).setArray("scanIDs", Arrays.asList(scanID)),
				mapper);
				
		return new Page<>(mapper.getTotalPaginationCount(), summaries, criteria);
	}
	
	/**
	 * Reuses the paged summary statement with a PageCriteria built from Integer.MAX_VALUE and 0,
	 * and returns the mapped rows as a plain list with no total. A null scan ID returns an empty
	 * list.
	 */
	public List<ScanEngineScanSummary> getScanEngineSummaryListForScan(ScanID scanID)
	{
		if (scanID == null)
		{
			return Collections.emptyList();
		}

		PageCriteria pc = new PageCriteria(Integer.MAX_VALUE, 0L);
		ScanEngineScanSummaryRowMapper rowMapper = new ScanEngineScanSummaryRowMapper();
		
		return m_queryExecutor.query(getSQL("q_getScanEngineSummaryForScan", pc, rowMapper),
				PageCriteriaParameterBuilder.parameters(pc).setArray("scanIDs", Arrays.asList(scanID)),
				rowMapper);
	}
	
	/**
	 * Insert the given remote scan into the set of associated
	 * remote scans for a pool scan.
	 * 
	 * @param poolScanID
	 * @param poolEngineID
	 * @param engineSubScanID the remote engine and remote scan ID
	 */
	public void insertEnginePoolRemoteScanID(ScanID poolScanID, EngineID poolEngineID, EngineSubScanID engineSubScanID)
	{
		// The lookup is keyed by pool scan, pool engine and remote engine, not by remote scan ID.
		// So each remote engine holds at most one remote scan per pool scan, and a later call
		// replaces the stored remote scan ID instead of adding a second row.
		if (getEnginePoolRemoteScanID(poolScanID, poolEngineID, engineSubScanID.getEngineID()) == null)
		{
			m_queryExecutor.insert(getSQL("q_insertEnginePoolRemoteScanID"), 
					params()
						.set("scanID", poolScanID.getID())
						.set("poolEngineID", poolEngineID)
						.set("remoteScanID", engineSubScanID.getScanID())
						.set("remoteEngineID", engineSubScanID.getEngineID()),
					new ScanIDRowMapper());
		}
		else
		{
			m_queryExecutor.update(getSQL("q_updateEnginePoolRemoteScanID"), 
					params()
						.set("scanID", poolScanID.getID())
						.set("poolEngineID", poolEngineID)
						.set("remoteScanID", engineSubScanID.getScanID())
						.set("remoteEngineID", engineSubScanID.getEngineID()));
		}
	}

	/**
	 * Gets the already associated remote scanID for the given parameters.
	 * 
	 * @param poolScanID
	 * @param poolEngineID
	 * @param remoteEngineID
	 * @return the remote scan ID, or null if none is associated
	 */
	public Long getEnginePoolRemoteScanID(ScanID poolScanID, EngineID poolEngineID, EngineID remoteEngineID)
	{
		try
		{
			// An empty result becomes null, which is the signal insertEnginePoolRemoteScanID uses
			// to choose an insert over an update.
			return m_queryExecutor.getLong(getSQL("q_getEnginePoolRemoteScanID"), params()
					.set("scanID", poolScanID)
					.set("poolEngineID", poolEngineID)
					.set("remoteEngineID", remoteEngineID));
		}
		catch(EmptyResultDataAccessException e)
		{
			return null;
		}
	}
	
	/**
	 * Each row adds one EngineSubScanID to the set. Unlike the sub-scan result maps above, the
	 * engine's scope is read from the seng_scope_cd column here instead of being fixed to SILO.
	 */
	public Set<EngineSubScanID> getEnginePoolRemoteScanIDs(ScanID poolScanID, EngineID poolEngineID)
	{
		final Set<EngineSubScanID> results = new HashSet<>();
		try
		{
			m_queryExecutor.query(getSQL("q_getEnginePoolRemoteScanIDsForScan"), params()
					.set("scanID", poolScanID)
					.set("poolEngineID", poolEngineID),
					new RowCallbackHandler()
					{
						@Override
						public void processRow(ResultSet rs) throws SQLException
						{
							long scanID = rs.getLong("remote_scan_id");
							int engineID = rs.getInt("remote_engine_id");
							MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(rs.getString("seng_scope_cd"));
							results.add(new EngineSubScanID(new EngineID(scope, engineID), new ScanID(scanID)));
						}
					});
			return results;
		}
		catch(EmptyResultDataAccessException e)
		{
			return Collections.emptySet();
		}
	}

	/**
	 * Records the template and the engine chosen for a scan started outside a schedule; removeScan
	 * deletes these details again.
	 */
	public void insertAdhocScanDetails(ScanID scanID, BaseScanTemplate baseScanTemplate, int engineIDForScan)
	{
		m_queryExecutor.update(getSQL("q_insertAdhocScanDetails"), 
				params()
					.set("scanID", scanID.getID())
					.set("templateID", baseScanTemplate.getID())
					.set("engineID", engineIDForScan));
	}


	/**
	 * Stores the schedule, site and template behind a scheduled scan, under the statement that
	 * records the scheduled scan's name.
	 */
	public void saveScheduledScanName(ScanID scanID, ScanScheduleID scheduleID, SiteID siteID, ScanTemplateID scanTemplateID)
	{
		m_queryExecutor.update(getSQL("q_recordScheduledScanName"), 
				params()
					.set("scanID", scanID)
					.set("scheduleID", scheduleID)
					.set("siteID", siteID)
					.set("scanTemplateID", scanTemplateID));
	}

	/**
	 * Returns null through the nullable mapper when the scan has no stored details.
	 */
	public AdhocScanDetails getAdhocScanDetails(ScanID scanID)
	{
		return m_queryExecutor.query(getSQL("q_getAdhocScanDetails"),
				params().set("scanID", nonNullValue(scanID, "scan ID")),
				new AdhocDetailsRowMapper().nullableObject());
	}
	
	/**
	 * Looks the scan up by the origin's event ID and returns null when no scan matches.
	 */
	public ScanID getScanIDFromOrigin(DataOrigin origin)
	{
		return m_queryExecutor.query(getSQL("q_getScanIDFromOrigin"),
				params().set("originID", origin.getEventID()),
				new ScanIDRowMapper().nullableObject());
	}

	/**
	 * Binds the scan ID and the user name as given; no argument is checked for null.
	 */
	public void updateScanUsername(ScanID scanID, String user)
	{
		m_queryExecutor.update(getSQL("q_updateUsername"),
				params().set("scanID", scanID).set("username", user));
		
	}
	
	public void updateScanName(ScanID scanID, String scanName)
	{
		m_queryExecutor.update(getSQL("q_updateScanName"),
				params().set("scanID", scanID).set("scanName", scanName));
	}

	/**
	 * Reads the stored name as a plain string; the result comes straight from getString.
	 */
	public String getScanName(ScanID scanID)
	{
		return m_queryExecutor.getString(getSQL("q_getScanName"),
				params().set("scanID", scanID));
	}

	/**
	 * The two getRunningScans overloads select active policy scans by surrogate policy ID or
	 * surrogate benchmark ID; both reject a null argument with a NullPointerException.
	 */
	public Collection<ScanID> getRunningScans(PolicySurrogateID policyID)
	{
		Objects.requireNonNull(policyID, "The policy ID is null.");
		return m_queryExecutor.query(getSQL("q_getActivePolicyScansByPolicy"), 
				params().set("policyUID", policyID), 
				new ScanIDRowMapper());
	}

	public Collection<ScanID> getRunningScans(PolicyBenchmarkSurrogateID benchmarkID)
	{
		Objects.requireNonNull(benchmarkID, "The policy benchmark ID is null.");
		return m_queryExecutor.query(getSQL("q_getActivePolicyScansByBenchmark"), 
				params().set("benchmarkUID", benchmarkID), 
				new ScanIDRowMapper());
	}

	/**
	 * Runs the same q_getScanIDsForPolicy statement as getScanIDs(PolicyID), but with parameters
	 * built by PolicyParameterBuilder instead of set one by one.
	 */
	public Collection<ScanID> getScans(PolicyID policyID)
	{
		Objects.requireNonNull(policyID, "The policy ID is null.");
		return m_queryExecutor.query(getSQL("q_getScanIDsForPolicy"), 
				PolicyParameterBuilder.toParameters(policyID),
				new ScanIDRowMapper());
	}

	public Collection<ScanID> getScans(PolicyBenchmarkID benchmarkID)
	{
		Objects.requireNonNull(benchmarkID, "The policy benchmark ID is null.");
		return m_queryExecutor.query(getSQL("q_getScanIDsForPolicyBenchmark"), 
				PolicyParameterBuilder.toParameters(benchmarkID),
				new ScanIDRowMapper());
	}

	/**
	 * Returns this instance as the concrete ScanRepository type that the base class's generic
	 * parameter names.
	 */
	@Override
	protected ScanRepository self()
	{
		return this;
	}
}
