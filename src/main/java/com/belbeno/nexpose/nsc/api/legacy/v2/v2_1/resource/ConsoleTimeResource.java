package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The time zone of the console: its UTC offset (such as "+0100") and its ID.
 */
public class ConsoleTimeResource
{
	private final String m_timeZoneOffset;
	private final String m_timeZoneID;

	public ConsoleTimeResource(String timeZoneOffset, String timeZoneID)
	{
		m_timeZoneOffset = timeZoneOffset;
		m_timeZoneID = timeZoneID;
	}

	@JsonProperty("time_zone_offset")
	public String getTimeZoneOffset()
	{
		return m_timeZoneOffset;
	}

	@JsonProperty("time_zone_id")
	public String getTimeZoneID()
	{
		return m_timeZoneID;
	}
}
