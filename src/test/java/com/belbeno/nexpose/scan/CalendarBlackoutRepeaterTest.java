package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.scheduler.DailyRepeater;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A site blackout as the scan calendar shows it.
 */
class CalendarBlackoutRepeaterTest
{
	/**
	 * The same blackout of a site, read before and after the site was renamed, is one blackout in a
	 * hash set.
	 */
	@Test
	void sameBlackoutUnderAnotherSiteNameIsOneInASet()
	{
		DailyRepeater daily = new DailyRepeater(Calendar.getInstance(), 1);
		Set<CalendarBlackoutRepeater> blackouts = new HashSet<>();
		blackouts.add(new CalendarBlackoutRepeater(new BlackoutRepeater(daily), new SiteID(7), "Servers"));
		blackouts.add(new CalendarBlackoutRepeater(new BlackoutRepeater(daily), new SiteID(7), "Data centre servers"));
		assertEquals(1, blackouts.size());
	}
}
