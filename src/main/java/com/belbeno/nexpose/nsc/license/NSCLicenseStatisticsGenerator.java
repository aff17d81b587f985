/*
 * Fills a caller-supplied string map with license statistics: the limits reported by the license
 * manager, and usage figures computed from the database. Usage is gathered by first reading every
 * silo ID over the admin connection, then opening one connection per silo. Each silo runs three
 * counting queries: assets, devices scanned by the hosted engine, and non-hosted engines. It then
 * runs two hostname-and-range passes, hosted and non-hosted, and folds every per-silo result into
 * running totals. Each statement's failure is logged and handled at a different level, so whether
 * a failure skips one figure or all of the usage output depends on where it occurs.
 */
package com.belbeno.nexpose.nsc.license;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.updater.IUpdateStatisticsGenerator;
import com.belbeno.util.SortedList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class generates statistics dealing with license usage.
 */
public class NSCLicenseStatisticsGenerator implements IUpdateStatisticsGenerator {
  /**
   * Keys for the limits taken from the license manager; they are written only when a manager was
   * supplied.
   */
  public static final String STATS_LIC_TOTAL = "nexpose.license.total";
  public static final String STATS_LIC_HOSTED = "nexpose.license.hosted";
  public static final String STATS_LIC_SCANENG = "nexpose.license.scanengines";

  /**
   * Keys for usage counts, each summed across all silos.
   */
  public static final String STATS_LIC_USED_TOTAL = "nexpose.license.used.total";
  public static final String STATS_LIC_USED_HOSTED = "nexpose.license.used.hosted";
  public static final String STATS_LIC_USED_SCANENG = "nexpose.license.used.scanengines";

  /**
   * STATS_LIC_RANGE_TOTAL receives one figure that adds hostnames and range addresses from both
   * the hosted and the non-hosted passes.
   */
  public static final String STATS_LIC_RANGE_TOTAL = "nexpose.license.range.total";
  public static final String STATS_LIC_RANGE_HOSTED = "nexpose.license.range.hosted";

  /**
   * May be null; the limit statistics are then left out, while the database statistics are still
   * computed.
   */
  private final NSCLicenseManager _licMan;

  public NSCLicenseStatisticsGenerator(NSCLicenseManager licMan) {
    super();
    _licMan = licMan;
  }

  /**
   * Generates statistics for the update record
   */
  @Override
  public void generateStatistics(Map<String, String> stats) {

    // A null map ends the call after logging, so nothing is computed.
    if (stats == null) {
      LoggerConstants.DEFAULT_LOGGER.info("No stats to log");
      return;
    }

    // Catches whatever the inner handlers do not, such as a failure to open a connection or to run
    // a hostname query; any usage keys not yet written are then skipped, but entries already put
    // stay in the map.
    try {
      if (_licMan != null) {
        stats.put(STATS_LIC_TOTAL, Long.toString(_licMan.getNodeLimit()));
        stats.put(STATS_LIC_HOSTED, Long.toString(_licMan.getHostedScanEngineNodeLimit()));
        stats.put(STATS_LIC_SCANENG, Long.toString(_licMan.getScanEngineLimit()));
      }

      // Running totals that accumulate over every silo processed below.
      long deviceCount = 0;
      long hostedDeviceCount = 0;
      long engineCount = 0;
      long rangeCount = 0;

      // With no database available, only the limit statistics can have been written.
      if (DBManager.getDB() != null) {
        // Get list of silos to process
        final Set<SiloID> silos = new HashSet<>();
        try (Connection c = DBManager.getAdminConnection()) {
          try (Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT silo_id FROM silos")) {
              while (rs.next()) {
                silos.add(new SiloID(rs.getString("silo_id")));
              }
            }
          }
        }

        // Compute statistics for all silos
        for (final SiloID silo : silos) {
          // One statement per silo is reused for every query below; each result set is closed by
          // its try-with-resources before the next query runs on the same statement.
          try (Connection c = DBManager.getSiloConnection(silo)) {
            try (Statement st = c.createStatement()) {
              // Each count has its own catch, so a failed query only leaves that one counter
              // without this silo's share.
              try {
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM asset")) {
                  if (rs.next()) {
                    deviceCount += rs.getLong(1);
                  }
                }
              } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.warn("Could not determine total live devices: ", e);
              }

              try {
                // A scan engine counts as hosted when its address or its name matches the fixed
                // hosted values; this counts device_synopsis rows from scans whose configuration
                // uses such an engine.
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) "
                        + "FROM device_synopsis d "
                        + "   JOIN nodes n ON d.node_id = n.node_id "
                        + "   JOIN scans s ON n.scan_id = s.scan_id "
                        + "WHERE s.cfg_id IN ("
                        + "   SELECT sc.cfg_id"
                        + "   FROM scan_configs sc "
                        + "      JOIN scan_engines e ON e.seng_id = sc.seng_id AND (e.seng_addr = 'scan-engine.hosted.example'"
                        + " OR e.seng_name = 'Rapid7 Hosted Scan Engine')"
                        + ")")) {
                  if (rs.next()) {
                    hostedDeviceCount += rs.getLong(1);
                  }
                }
              } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.warn("Could not determine live devices scanned by hosted engine", e);
              }

              try {
                // Engines whose address or name is NULL fall out here as well, because a SQL
                // comparison with NULL is not true.
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) " +
                        "FROM scan_engines " +
                        "WHERE seng_addr <> 'scan-engine.hosted.example'"
                        + " AND seng_name <> 'Rapid7 Hosted Scan Engine'")) {
                  if (rs.next()) {
                    engineCount += rs.getLong(1);
                  }
                }
              } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.warn("Could not determine count of non-hosted engines", e);
              }


              // Initialize lists
              final SortedList<String> hostnames = new SortedList<>(new ArrayList<String>(500));
              final List<AddressRange> ranges = new ArrayList<>(500);

              // Iterate over all hostnames
              try (ResultSet rs = st.executeQuery("SELECT DISTINCT LOWER(h.hostname) "
                      + "FROM site_hosts h "
                      + "   JOIN site_scancfgs sc ON h.site_id = sc.site_id "
                      + "   JOIN scan_configs c ON sc.cfg_id = c.cfg_id"
                      + "  JOIN scan_engines e ON c.seng_id = e.seng_id "
                      + "      AND (e.seng_addr = 'scan-engine.hosted.example'"
                      + " OR e.seng_name = 'Rapid7 Hosted Scan Engine')")) {
                while (rs.next()) {
                  String host = rs.getString(1);
                  hostnames.add(host);
                }
              }

              // Iterate over all ranges, protocol dependent
              if (!Postgres.tableExists(st, "site_ip4_ranges")) {
                try (ResultSet rs = st.executeQuery("SELECT HOST(r.ip_start), HOST(r.ip_end) "
                        + "FROM site_ip_ranges r "
                        + "   JOIN site_scancfgs sc ON r.site_id = sc.site_id "
                        + "   JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
                        + "   JOIN scan_engines e ON c.seng_id = e.seng_id "
                        + "      AND (e.seng_addr = 'scan-engine.hosted.example'"
                        + " OR e.seng_name = 'Rapid7 Hosted Scan Engine')")) {
                  while (rs.next()) {
                    final IPAddress startIP = new IPAddress(rs.getString(1));
                    String endText = rs.getString(2);
                    // wasNull refers to the column just read, the end address; a NULL end makes a
                    // single-address range from start to start.
                    final IPAddress endIP = rs.wasNull() ? startIP : new IPAddress(endText);
                    ranges.add(new AddressRange(startIP, endIP));
                  }
                } catch (Exception e) {
                  LoggerConstants.DEFAULT_LOGGER.warn("Could not determine number of asset/host ranges for hosted scanned", e);
                }
              } else {
                try (ResultSet rs = st.executeQuery("SELECT r.ip4_start, r.ip4_end "
                        + "FROM site_ip4_ranges r "
                        + " JOIN site_scancfgs sc ON r.site_id = sc.site_id "
                        + " JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
                        + " JOIN scan_engines e ON c.seng_id = e.seng_id AND (e.seng_addr = "
                        + "'scan-engine.hosted.example'"
                        + " OR e.seng_name = 'Rapid7 Hosted Scan Engine')")) {
                  while(rs.next()) {
                    // getInt yields 0 for a NULL column, so the end value is replaced with start
                    // when wasNull reports the end column as NULL.
                    int start = rs.getInt(1);
                    int end = rs.getInt(2);
                    end = rs.wasNull() ? start : end;
                    // Each packed int is turned back into address bytes before the range is built.
                    ranges.add(new AddressRange(new IPAddress(IPAddress.intToBytes(start)), new IPAddress(IPAddress.intToBytes(end))));
                  }
                } catch (Exception e) {
                  LoggerConstants.DEFAULT_LOGGER.warn("Could not determine number of asset/host ranges for hosted scanned", e);
                }
              }
              // Hosted total is distinct hostnames plus the address counts of the ranges
              // consolidateRanges returns. For example, 3 hostnames and one returned range of 256
              // addresses give 259.
              long count = (long)hostnames.size();
              for (AddressRange ar : AddressRange.consolidateRanges(ranges, Collections.<AddressRange>emptyList())) {
                count += ar.getAddressCount().longValue();
              }
              // The same lists are emptied and reused for the non-hosted pass, while the hosted
              // figure is kept in count.
              hostnames.clear();
              ranges.clear();

              
              // Do a non-hosted assets lookup with the same structure as the hosted assets above
              try (ResultSet rs = st.executeQuery("SELECT DISTINCT LOWER(h.hostname) "
                      + "FROM site_hosts h "
                      + "  JOIN site_scancfgs sc ON h.site_id = sc.site_id "
                      + "  JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
                      + "  LEFT OUTER JOIN scan_engines e ON c.seng_id = e.seng_id "
                      + "WHERE e.seng_id IS NULL OR (e.seng_addr <> 'scan-engine.hosted.example'"
                      + " AND e.seng_name <> 'Rapid7 Hosted Scan Engine')")) {
                while (rs.next()) {
                  String host = rs.getString(1);
                  hostnames.add(host);
                }
              }

              // The schema is checked again with the same rule as the hosted pass.
              if (!Postgres.tableExists(st, "site_ip4_ranges")) {
                try (ResultSet rs = st.executeQuery("SELECT HOST(r.ip_start), HOST(r.ip_end) "
                        + "FROM site_ip_ranges r "
                        + "   JOIN site_scancfgs sc ON r.site_id = sc.site_id "
                        + "   JOIN scan_configs c ON sc.cfg_id = c.cfg_id "
                        + "   LEFT OUTER JOIN scan_engines e ON c.seng_id = e.seng_id "
                        + "WHERE e.seng_id IS NULL OR (e.seng_addr <> 'scan-engine.hosted.example'"
                        + " AND e.seng_name <> 'Rapid7 Hosted Scan Engine')")) {
                  while (rs.next()) {
                    final IPAddress startIP = new IPAddress(rs.getString(1));
                    final String endText = rs.getString(2);
                    final IPAddress endIP = rs.wasNull() ? startIP : new IPAddress(endText);
                    ranges.add(new AddressRange(startIP, endIP));
                  }
                } catch (Exception e) {
                  LoggerConstants.DEFAULT_LOGGER.warn("Could not determine number of asset/host ranges for non-hosted scans", e);
                }
              } else {
                try (ResultSet rs = st.executeQuery("SELECT r.ip4_start, r.ip4_end"
                        + " FROM site_ip4_ranges r"
                        + " JOIN site_scancfgs sc ON r.site_id = sc.site_id"
                        + " JOIN scan_configs c ON sc.cfg_id = c.cfg_id"
                        + " LEFT OUTER JOIN scan_engines e ON c.seng_id = e.seng_id"
                        + " WHERE e.seng_id IS NULL OR (e.seng_addr <> 'scan-engine.hosted.example'"
                        + " AND e.seng_name <> 'Rapid7 Hosted Scan Engine')")) {
                  while(rs.next()) {
                    int start = rs.getInt(1);
                    int end = rs.getInt(2);
                    end = rs.wasNull() ? start : end;
                    ranges.add(new AddressRange(new IPAddress(IPAddress.intToBytes(start)), new IPAddress(IPAddress.intToBytes(end))));
                  }
                } catch (Exception e) {
                  LoggerConstants.DEFAULT_LOGGER.warn("Could not determine number of asset/host ranges for non-hosted scans", e);
                }
              }

              // Hosted and non-hosted results are added separately, so a hostname or address found
              // in both passes is counted twice; ranges are only consolidated within one pass.
              count += hostnames.size();
              for (AddressRange ar : AddressRange.consolidateRanges(ranges, Collections.<AddressRange>emptyList())) {
                count += ar.getAddressCount().longValue();
              }
              // This silo's hosted and non-hosted totals go into the single cross-silo range
              // figure.
              rangeCount += count;
            }
          }
        }
        // All four usage keys are written together even if some per-query counts failed; a failed
        // count simply lacks that silo's share.
        stats.put(STATS_LIC_USED_TOTAL, Long.toString(deviceCount));
        stats.put(STATS_LIC_USED_HOSTED, Long.toString(hostedDeviceCount));
        stats.put(STATS_LIC_USED_SCANENG, Long.toString(engineCount));
        stats.put(STATS_LIC_RANGE_TOTAL, Long.toString(rangeCount));
      }
    } catch (Exception e) {
      // The exception is logged and swallowed, so the caller sees no error, only a map that may
      // lack some keys.
      LoggerConstants.DEFAULT_LOGGER.warn("Could not get statistics", e);
    }

  }

}
