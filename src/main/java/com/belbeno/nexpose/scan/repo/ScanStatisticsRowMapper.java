/*
 * Maps one result row to a ScanStatistics. Start and end timestamps become epoch milliseconds,
 * three groups of ten numbered counters are read into arrays, and the running flag and status both
 * come from converting the status string.
 */
package com.belbeno.nexpose.scan.repo;

import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ScanStatisticsRowMapper extends BaseRowMapper<ScanStatistics>
{
	@Override
	protected ScanStatistics processRow(ResultSet rs) throws SQLException
	{
		// A NULL start_time, and likewise a NULL end_time below, is reported as -1 instead of a
		// time.
		long lStartTime = -1;
		Timestamp tStartTime = rs.getTimestamp("start_time");
		if(tStartTime != null)
		{
			lStartTime = tStartTime.getTime();
		}

		long lEndTime = -1;
		Timestamp tEndTime = rs.getTimestamp("end_time");
		if(tEndTime != null)
		{
			lEndTime = tEndTime.getTime();
		}

		String sScanStatus = rs.getString("status");

		String sReason = rs.getString("reason");

		// Columns are numbered from 1, so ve_1 to ve_10 fill indices 0 to 9; the vv_ and vp_ loops
		// work the same way.
		int veCount[] = new int[10];
		for(int i = 0; i < veCount.length; ++i)
		{
			veCount[i] = rs.getInt(String.format("ve_%d", i + 1));
		}

		int vvCount[] = new int[10];
		for(int i = 0; i < vvCount.length; ++i)
		{
			vvCount[i] = rs.getInt(String.format("vv_%d", i + 1));
		}

		int vpCount[] = new int[10];
		for(int i = 0; i < vpCount.length; ++i)
		{
			vpCount[i] = rs.getInt(String.format("vp_%d", i + 1));
		}

		int iLiveHosts = rs.getInt("live_hosts");

		boolean bDistributedComplete = rs.getBoolean("distributed");

		// Both the running flag and the status value passed on are taken from this one converted
		// ScanStatus.
		final ScanStatus scanStatus = ScanStatus.convertScanStatus(sScanStatus);

		boolean bRunning = scanStatus.isRunning();

		// Figures this row does not supply are passed as the fixed values -1 or 0.
		return new ScanStatistics(bRunning, bDistributedComplete, scanStatus.getStatus(), lStartTime, lEndTime, sReason, -1, -1, -1, iLiveHosts, 0, 0, 0, 0, -1, -1, -1, veCount, vvCount, vpCount, 0, 0, 0, 0, 0, 0);
	}

}
