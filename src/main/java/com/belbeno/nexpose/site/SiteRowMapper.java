package com.belbeno.nexpose.site;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * RowMapper used to map db row to Site
 *
 */
public class SiteRowMapper extends SortablePaginatedRowMapper<Site> {
  /**
   * For example, siteID, site_id and name all resolve to site_id or site_name.
   */
  public SiteRowMapper() {
    // several columns are mapped under more than one alias
    super(
          //@formatter:off
        map("siteID").to("site_id"),
        map("site_id").to("site_id"),

        map("siteName").to("site_name"),
        map("site_name").to("site_name"),

        map("devices").to("devices"),

        map("vulnCount").to("vuln_count"),
        map("vuln_count").to("vuln_count"),

        map("vcnt_crit").to("vcnt_crit"),
        map("vcnt_sev").to("vcnt_sev"),
        map("vcnt_mod").to("vcnt_mod"),

        map("riskscore").to("riskscore"),

        map("end_time").to("scan_end_time"),
        map("dev_id").to("dev_id"),
        map("name").to("site_name"),
        map("assetCount").to("devices"),
        map("totalVulns").to("vuln_count"),
        map("riskScore").to("riskscore"),
        map("type").to("type")
        //@formatter:on
    );
  }

  @Override
  public Site processRow(ResultSet rs) throws SQLException {
    // site_id and site_name are read unconditionally, so a query lacking either column throws
    // SQLException.
    SiteID id = new SiteID(rs.getInt("site_id"));
    Site result = new Site();
    result.setID(id);
    result.setName(rs.getString("site_name"));
    result.setTag(getString(rs, "site_tag"));

    // Optional columns are read only when the query returned them, so one mapper serves queries of
    // different shapes.
    if (m_resultSetColumns.contains("riskfactor")) {
      result.setRiskFactor(rs.getFloat("riskfactor"));
    }

    // A null risk score skips the setter and leaves the Site's own default.
    if (getDouble(rs, "riskscore") != null) {
      result.setRiskScore(getDouble(rs, "riskscore"));
    }

    // A null count skips the setter rather than storing 0.
    Integer devices = getInt(rs, "devices");
    if (devices != null) {
      result.setAssetCount(devices);
    }

    Integer crits = getInt(rs, "vcnt_crit");
    if (crits != null) {
      result.setCriticalVulns(crits);
    }

    Integer sevs = getInt(rs, "vcnt_sev");
    if (sevs != null) {
      result.setSevereVulns(sevs);
    }

    Integer mods = getInt(rs, "vcnt_mod");
    if (mods != null) {
      result.setModerateVulns(mods);
    }

    // disc_status below overrides this status when non-null, so the order of the two steps decides
    // which wins.
    if (m_resultSetColumns.contains("status")) {
      result.setStatus(Site.StatusType.getStatusType(rs.getString("status")));
    }

    // Falls back to the start time when the last scan has no end time.
    if (m_resultSetColumns.contains("end_time") && m_resultSetColumns.contains("start_time")) {
      long endTime = getTimeStamp(rs, "end_time");
      // -1 marks a missing timestamp; with both times missing, -1 is stored as the last scan date.
      if (endTime == -1) {
        endTime = getTimeStamp(rs, "start_time");
      }
      result.setLastScanDate(endTime);
    }

    if (m_resultSetColumns.contains("last_scan_id")) {
      result.setLastScanID(extractScanID(rs, "last_scan_id"));
    }

    if (m_resultSetColumns.contains("last_scan_type")) {
      result.setLastScanType(scanTypeFromDb(getString(rs, "last_scan_type")));
    }

    if (m_resultSetColumns.contains("active_scan_id")) {
      result.setActiveScanID(extractScanID(rs, "active_scan_id"));
    }

    if (m_resultSetColumns.contains("active_scan_type")) {
      result.setActiveScanType(scanTypeFromDb(getString(rs, "active_scan_type")));
    }

    if (m_resultSetColumns.contains("status")) {
      // Only status "P" marks the active scan paused; any other value or null sets it to false.
      result.setActiveScanPaused("P".equals(getString(rs, "status")));
    }

    if (m_resultSetColumns.contains("riskscore_ts") && getTimeStamp(rs, "riskscore_ts") != -1) {
      result.setRiskScoreTS(getTimeStamp(rs, "riskscore_ts"));
    }

    if (m_resultSetColumns.contains("disc_status")) {
      String ds = getString(rs, "disc_status");
      if (ds != null) {
        result.setStatus(Site.StatusType.getStatusType(ds));
      }
    }

    if (m_resultSetColumns.contains("scan_engine_name")) {
      result.setEngineName(getString(rs, "scan_engine_name"));
    }

    if (m_resultSetColumns.contains("scan_engine_type")) {
      String et = getString(rs, "scan_engine_type");
      if (et != null) {
        result.setEngineType(ScanEngineType.getScanEngineType(et));
      }
    }

    if (m_resultSetColumns.contains("type")) {
      result.setSiteType(Site.SiteType.getSiteType(rs.getString("type")));
    }
    return result;
  }

  /**
   * Extracts a {@link ScanID} from a given {@link ResultSet}.
   * 
   * @param rs
   *          The {@link ResultSet} from which to extract the {@link ScanID}.
   * @param label
   *          The property name from which to extract the traditional numeric
   *          ScanID value.
   * @return The extracted {@link ScanID} value or {@code null}.
   * @throws SQLException
   *           Thrown if the property values cannot be extracted.
   */
  private ScanID extractScanID(ResultSet rs, String label)
      throws SQLException {
    Long id = getLong(rs, label);
    // A NULL column gives a null ScanID rather than ID 0.
    return id == null ? null : new ScanID(id);
  }

  /**
   * Attempts to get a scan type from the given value.
   * 
   * @param value
   *          The potential scan type value.
   * @return A {@link ScanType}.
   */
  private ScanType scanTypeFromDb(String value) {
    // Any exception from fromID maps to SCAN_TYPE_UNKNOWN, so one bad value does not fail the
    // whole row.
    try {
      return ScanType.fromID(value);
    } catch (Exception e) {
      return ScanType.SCAN_TYPE_UNKNOWN;
    }
  }
}
