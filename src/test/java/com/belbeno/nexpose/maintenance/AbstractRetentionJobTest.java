package com.belbeno.nexpose.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.assets.AssetRetentionJob;
import com.belbeno.nexpose.report.ReportRetentionJob;
import com.belbeno.nexpose.scan.ScanRetentionJob;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The retention jobs: one of each kind per silo, run daily from midnight.
 */
class AbstractRetentionJobTest
{
	@Test
	void eachKindIsOneJobPerSiloThatRunsAtTheNextMidnight()
	{
		SiloID north = new SiloID("north");
		Set<AbstractRetentionJob> scheduled = new HashSet<>();
		scheduled.add(new AssetRetentionJob(north));
		scheduled.add(new AssetRetentionJob(new SiloID("north")));
		scheduled.add(new AssetRetentionJob(new SiloID("south")));
		scheduled.add(new ScanRetentionJob(north));
		scheduled.add(new ReportRetentionJob(north));
		scheduled.add(new ReportRetentionJob(new SiloID("south")));

		assertEquals(5, scheduled.size());
		assertNotEquals(new AssetRetentionJob(north), new ScanRetentionJob(north));

		long now = System.currentTimeMillis();
		Calendar next = new ScanRetentionJob(north).getSchedule().nextRunTime().getNextRunTime();
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));
		assertEquals(0, next.get(Calendar.SECOND));
		assertTrue(next.getTimeInMillis() > now && next.getTimeInMillis() <= now + 24L * 3600 * 1000, next.getTime().toString());
		Calendar following = new ScanRetentionJob(north).getSchedule().firstRepeater().getNextRunTime(next);
		assertEquals(24L * 3600 * 1000, following.getTimeInMillis() - next.getTimeInMillis());
	}
}
