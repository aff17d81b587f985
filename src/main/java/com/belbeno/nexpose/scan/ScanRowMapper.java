/*
 * Turns each row of a scan query result into a BaseScan. The constructor hands the base mapper a
 * table that pairs each sortable property name with its result-set column. processRow reads
 * columns by their SQL names and calls a setter only when a value is present, so absent columns
 * leave the BaseScan's own defaults in place. Engine name and username fall back to "N/A", and a
 * missing scan name is built from the start time.
 */
package com.belbeno.nexpose.scan;

import com.google.common.base.Strings;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.column.ColumnMapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Row mapper for {@link BaseScan} objects.
 */
public class ScanRowMapper extends SortablePaginatedRowMapper<BaseScan> {
    
    public static final String DEFAULT_SORT_COLUMN = "endTime";
    
    /**
     * Combines the column and direction into "endTime:DESC", so the newest finished scans come
     * first.
     */
    public static final String DEFAULT_SORT_PREFERENCE = DEFAULT_SORT_COLUMN + ":DESC";

    public ScanRowMapper() {
        // Both "id" and "scanID" resolve to scan_id, so either property name sorts by the same
        // column.
        super(new ColumnMapping[]{
                map("id").to("scan_id"),
                map("scanID").to("scan_id"),
                
                map("startTime").to("start_time"),
                map("endTime").to("end_time"),
                map("startedByCD").to("started_by_cd"),
                map("status").to("status"),
                map("liveHosts").to("live_hosts"),
                map("riskScore").to("riskscore"),
                map("vulnModerateCount").to("vcnt_mod"),
                map("vulnSevereCount").to("vcnt_sev"),
                map("vulnCriticalCount").to("vcnt_crit"),
                map("vulnerabilityCount").to("vulnerabilities"),
                map("duration").to("duration"),
                map("activeDuration").to("active_duration"),
                map("reason").to("reason"),
                map("scanEngine").to("seng_name"),
                map("engineID").to("seng_id"),
                map("siteID").to("site_id"),
                map("siteName").to("site_name"),
                map("scanName").to("scan_name"),
                map("username").to("username")
        });
    }
    
    @Override
    public BaseScan processRow(ResultSet rs) throws SQLException {
    	BaseScan scan = new BaseScan();
        scan.setScanID(new ScanID(getLong(rs, "scan_id")));

        // Only the first character is kept; a null or empty value leaves the field unset.
        String startedByCDStr = getString(rs, "started_by_cd");
        if(!Strings.isNullOrEmpty(startedByCDStr)){
        	scan.setStartedByCD(startedByCDStr.charAt(0));
        }

        // Only the first character is kept, for example "C" becomes 'C'.
        // ScanStatus.convertScanStatus maps the same letters, such as 'C' to success and 'U' to
        // running.
        String statusStr = getString(rs, "status");
        if(statusStr != null){
        	scan.setStatus(statusStr.charAt(0));
        }
        
        // Kept in a local variable because the scan-name fallback below reuses it.
        Long startTime = getTimeStamp(rs, "start_time");
        if(startTime != null){
        	scan.setStartTime(startTime);
        }
        
        Long endTime = getTimeStamp(rs, "end_time");
        if(endTime != null){
        	scan.setEndTime(endTime);
        }
        
        Long duration = getLong(rs, "duration");
        if(duration != null){
        	scan.setDuration(duration);
        }
        
        Long activeDuration = getLong(rs, "active_duration");
        if(activeDuration != null){
        	scan.setActiveDuration(activeDuration);
        }

        String reason = getString(rs, "reason");
        if(reason != null){
        	scan.setReason(reason);
        }
        
        Integer liveHosts = getInt(rs, "live_hosts");
        if(liveHosts != null){
        	scan.setLiveHosts(liveHosts);
        }
        
        Float riskScore = getFloat(rs, "riskscore");
        if(riskScore != null){
        	scan.setRiskScore(riskScore);
        }
        
        Integer modCount = getInt(rs, "vcnt_mod");
        if(modCount != null){
        	scan.setVulnModerateCount(modCount);
        }
        
        Integer sevCount = getInt(rs, "vcnt_sev");
        if(sevCount != null){
        	scan.setVulnSevereCount(sevCount);
        }
        
        Integer critCount = getInt(rs, "vcnt_crit");
        if(critCount != null){
        	scan.setVulnCriticalCount(critCount);
        }
        
        Integer vulnsCount = getInt(rs, "vulnerabilities");
        if(vulnsCount != null){
        	scan.setVulnerabilityCount(vulnsCount);
        }
        
        // A null name stores the placeholder "N/A" rather than leaving the field empty.
        String engineName = getString(rs, "engine_name");
        if(engineName != null){
        	scan.setScanEngineName(engineName);
        }else{
        	scan.setScanEngineName("N/A");
        }
        
        //This is the default format for scan names
        String scanName = getString(rs, "scan_name");
        // Both null and empty names fall through. If start_time is also null, no name is set.
        if(scanName != null && !scanName.isEmpty()){
        	scan.setScanName(scanName);
        }else if(startTime != null){
        	// The pattern gives an abbreviated weekday, two-digit day, abbreviated month,
        	// four-digit year and a 12-hour time with an AM/PM marker, in the default locale and
        	// time zone. A new instance per row means no formatter is shared between calls.
        	SimpleDateFormat s = new SimpleDateFormat("E dd MMM yyyy hh:mm a");
        	scan.setScanName(s.format(new Date(startTime.longValue())));
        }
        
        String username = getString(rs, "username");
        // Null and empty usernames both become "N/A", unlike site_name, which is set only when
        // non-null.
        if(username != null && !username.isEmpty()){
        	scan.setUsername(username);
        }else{
        	scan.setUsername("N/A");
        }
               
        Integer engineId = getInt(rs, "seng_id");
        if (engineId != null) {
        	// The numeric engine id is wrapped with the SILO tenancy scope.
        	scan.setScanEngineID(new EngineID(MultiTenancyScope.SILO, engineId.intValue()));
        }
        
        Integer siteId = getInt(rs, "site_id");
        if (siteId != null) {
        	scan.setSiteID(new SiteID(siteId));
        }
        
        String siteName = getString(rs, "site_name");
        if (siteName != null) {
        	scan.setSiteName(siteName);
        }
        
        // total_engines has no entry in the constructor's mapping. It is read only when the query
        // returns that column with a value.
        Long totalEngines = getLong(rs, "total_engines");
        if (totalEngines != null){
        	scan.setTotalEngines(totalEngines);
        }
        
        return scan;
    }

}
