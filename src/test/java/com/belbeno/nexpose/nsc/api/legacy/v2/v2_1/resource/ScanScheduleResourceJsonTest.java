package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A scan schedule as the site API reads and writes it in JSON: its dates in the compact ISO form,
 * with or without a zone offset, and its repeat settings.
 */
class ScanScheduleResourceJsonTest {

    private final ObjectMapper m_mapper = new ObjectMapper();

    @Test
    void readsPostedScheduleAndWritesItBack() throws Exception {
        ScanScheduleResource schedule = m_mapper.readValue("{\"start_date\":\"20201231T235959.123+0100\","
                + "\"maximum_scan_duration\":60,\"scan_template_id\":\"full-audit\","
                + "\"repeat_scan\":{\"type\":\"weekly\",\"interval\":2,\"on_repeat\":\"restart-scan\"}}",
                ScanScheduleResource.class);

        Date start = Date.from(OffsetDateTime.parse("2020-12-31T23:59:59.123+01:00").toInstant());
        assertEquals(start, schedule.getStartDate());
        assertEquals(Integer.valueOf(60), schedule.getMaxScanDuration());
        assertEquals("weekly", schedule.getRepeatScanSettings().getType());
        assertEquals(2, schedule.getRepeatScanSettings().getInterval());
        assertEquals("restart-scan", schedule.getRepeatScanSettings().getRepeatBehavior());

        JsonNode written = m_mapper.readTree(m_mapper.writeValueAsString(schedule));
        ScanScheduleResource again = m_mapper.readValue(
                "{\"start_date\":\"" + written.get("start_date").asText() + "\"}", ScanScheduleResource.class);
        assertEquals(start, again.getStartDate());
    }

    @Test
    void readsDatesWithoutOffsetInLocalTimeAndRefusesOthers() throws Exception {
        ScanScheduleResource local = m_mapper.readValue("{\"not_valid_after_date\":\"20210102T030405006\"}",
                ScanScheduleResource.class);
        Date expected = Date.from(LocalDateTime.of(2021, 1, 2, 3, 4, 5, 6_000_000).atZone(ZoneId.systemDefault()).toInstant());
        assertEquals(expected, local.getNotValidAfterDate());

        assertThrows(Exception.class,
                () -> m_mapper.readValue("{\"start_date\":\"2021-01-02 03:04\"}", ScanScheduleResource.class));
    }
}
