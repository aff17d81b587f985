package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The date range of a risk trend report, as its sections read it in the report's time zone.
 */
class RiskTrendPropertiesTest
{
	/**
	 * A custom start date read twice in a zone other than the console's is the same date both
	 * times, and the stored date is kept.
	 */
	@Test
	void customStartDateReadsTheSameEachTime()
	{
		TimeZone zone = TimeZone.getTimeZone(TimeZone.getDefault().getRawOffset() == 0 ? "GMT+05:00" : "GMT");
		RiskTrendProperties properties = new RiskTrendProperties();
		properties.setDateRangeOption(RiskTrendProperties.DateRangeOption.CUSTOM_START_DATE);
		properties.setTrendStartDate(1767225600000L);
		Date first = properties.getStartDate(zone);
		assertEquals(first, properties.getStartDate(zone));
		assertEquals(1767225600000L, properties.getTrendStartDate());
	}
}
