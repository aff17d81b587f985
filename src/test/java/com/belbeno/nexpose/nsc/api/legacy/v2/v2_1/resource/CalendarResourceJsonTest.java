package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A schedule calendar event as the calendar writes it in JSON and reads it back.
 */
class CalendarResourceJsonTest
{
	@Test
	void readsBackTheStartItWrote() throws Exception
	{
		ObjectMapper mapper = new ObjectMapper();
		CalendarResource event = new CalendarResource();
		event.setStartDate(new Date(1609556645678L));
		CalendarResource again = mapper.readValue(mapper.writeValueAsString(event), CalendarResource.class);
		assertEquals(event.getStartDate(), again.getStartDate());
	}
}
