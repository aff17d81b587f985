/*
 * Registers a deserializer that first reads a flat JSON object into a map of Long, Boolean, String
 * and List<String> values, then builds a Repeater from it. The schedule type, interval, enabled
 * flag and start time produce a base repeater through ScheduleType. Optional keys then decide the
 * result: a "template" key wraps it in a ScanRepeater with name, engine, time zone and targets;
 * otherwise a "timeZone" key wraps it in a BlackoutRepeater; otherwise the base repeater is
 * returned. The module-level helpers parseArray and setScanTargets fill and read that same map.
 */
package com.belbeno.nexpose.nsc.json.schedule;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.nexpose.scan.ScanTargetUtils;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Custom module for Jackson JSON parsing of data for Repeater objects.
 */
public class JacksonRepeaterModule extends SimpleModule {
    public JacksonRepeaterModule() {
        super("r7-repeaterModule", Version.unknownVersion());
        addDeserializer(Repeater.class, new RepeaterJSONDeserializer());
    }

    /**
     * Expects the parser on START_ARRAY and leaves it on END_ARRAY, so the caller's next nextToken
     * moves on to the following field name.
     */
    private void parseArray(JsonParser jp, Map<String, Object> bucket, String name) throws IOException {
        List<String> vals = new ArrayList<>();
        jp.nextToken(); // move past START_ARRAY
        while (jp.getCurrentToken() != JsonToken.END_ARRAY) {
            vals.add(jp.getText());
            jp.nextToken();
        }
        // Null entries are dropped before the list is stored under the field name.
        vals.removeAll(Collections.singleton(null));
        bucket.put(name, vals);
    }

    /**
     * A target key that is absent or holds an empty list makes no setter call, so
     * "includedTargets": [] leaves the scan repeater's hosts as they were.
     */
    private void setScanTargets(Map<String, Object> data, ScanRepeater scanSchedule) {
        List<String> includedTargetsArray = (List<String>) data.get("includedTargets");
        List<String> excludedTargetsArray = (List<String>) data.get("excludedTargets");
        List<String> includedAssetGroupsArray = (List<String>) data.get("includedAssetGroups");
        List<String> excludedAssetGroupsArray = (List<String>) data.get("excludedAssetGroups");

        if (!CollectionUtils.isEmpty(includedTargetsArray)) {
            scanSchedule.setHosts(ScanTargetUtils.buildScanTargets(includedTargetsArray, new ArrayList<>(), false));
        }
        if (!CollectionUtils.isEmpty(excludedTargetsArray)) {
            scanSchedule.setExcludedTargets(ScanTargetUtils.buildScanTargets(excludedTargetsArray, new ArrayList<>(), false));
        }

        if (!CollectionUtils.isEmpty(includedAssetGroupsArray)) {
            scanSchedule.setIncludedAssetGroups(includedAssetGroupsArray);
        }

        if (!CollectionUtils.isEmpty(excludedAssetGroupsArray)) {
            scanSchedule.setExcludedAssetGroups(excludedAssetGroupsArray);
        }
    }

    public class RepeaterJSONDeserializer extends StdDeserializer<Repeater> {
        public RepeaterJSONDeserializer() {
            super(Repeater.class);
        }

        /** {@inheritDoc} */
        @Override
        public Repeater deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {
            Map<String, Object> data = new HashMap<>();

            // Every entry must begin with a field name; the object's own END_OBJECT stops the
            // loop.
            while (p.nextToken() != JsonToken.END_OBJECT) {
                if (p.getCurrentToken() != JsonToken.FIELD_NAME)
                    throw new RuntimeException("The expected token type is not a field name but a " + p.getCurrentToken());
                String fieldName = p.getCurrentName();
                JsonToken nextToken = p.nextToken();
                // Numbers are stored as Long, and the casts below depend on that. JSON null values
                // leave the key absent, so later lookups see them as missing.
                if (nextToken.isScalarValue()) {
                    if (nextToken.isNumeric()) {
                        data.put(fieldName, p.getLongValue());
                    } else if (nextToken == JsonToken.VALUE_FALSE || nextToken == JsonToken.VALUE_TRUE) {
                        data.put(fieldName, p.getBooleanValue());
                    } else if (nextToken == JsonToken.VALUE_STRING) {
                        data.put(fieldName, p.getText());
                    }
                    // Null values do not get added to the data Map.
                } else if (nextToken == JsonToken.START_ARRAY) {
                    parseArray(p, data, fieldName);
                } else {
                    // Nested objects are rejected; only scalars and arrays are accepted as values.
                    throw new RuntimeException("The field name " + fieldName + " is not a scalar type.");
                }
            }

            String scanName = (String) data.get("scanName");
            ScheduleType scheduleType = ScheduleType.parseCode((String) data.get("scheduleType"));
            // "enabled" and "interval" are required: a missing key fails here with a
            // NullPointerException on unboxing, and a string for "interval" fails with a
            // ClassCastException.
            boolean enabled = (boolean) data.get("enabled");
            int interval = ((Long) data.get("interval")).intValue();
            // Defaults to GMT when no "timeZone" key is given; TimeZone.getTimeZone also returns
            // GMT for an ID it does not recognise.
            TimeZone tz = TimeZone.getTimeZone("GMT");
            if (data.get("timeZone") != null) {
                tz = TimeZone.getTimeZone((String) data.get("timeZone"));
            }

            Calendar startCal;
            // String.valueOf of a Long never contains "Z", so epoch numbers go to the else branch;
            // strings go here and are parsed in Joda's basic form yyyyMMdd'T'HHmmss.SSSZ.
            if (String.valueOf(data.get("startTime")).contains("Z")) {
                String x = String.valueOf(data.get("startTime"));
                DateTime dateTime = ISODateTimeFormat.basicDateTime().parseDateTime(x);
                DateTime timeinUTC = new DateTime(dateTime, DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));
                Month month = Month.of(timeinUTC.getMonthOfYear());
                // The UTC wall-clock fields are reinterpreted in tz rather than converted: a start
                // of 12:00:00Z with timeZone "America/New_York" becomes 12:00 New York time, not
                // 07:00.
                startCal = GregorianCalendar.from(ZonedDateTime.of(LocalDate.of(
                        timeinUTC.getYear(), month, timeinUTC.getDayOfMonth()),
                        LocalTime.of(timeinUTC.getHourOfDay(), timeinUTC.getMinuteOfHour(),
                                timeinUTC.getSecondOfMinute()),
                        ZoneId.of(tz.getID())));
                startCal.set(Calendar.MILLISECOND, 0);
            } else {
                // Keeps the epoch instant in a calendar using the JVM's default zone; tz is not
                // applied in this branch.
                Date startDate = new Date((Long) data.get("startTime")); //epoch time (milliseconds) UTC
                startCal = new GregorianCalendar();
                startCal.setTime(startDate);
                startCal.set(Calendar.MILLISECOND, 0);
            }

            // The base repeater comes from the schedule type, so the interval's unit and meaning
            // depend on that type.
            Repeater repeater = scheduleType.getRepeater(startCal, null, interval);
            repeater.setEnabled(enabled); // Set it to what the caller wanted.

            // Assign the timeout only if the timeout key exists.
            Long timeout = (Long) data.get("maxExecutionMS");
            // Without the key, the repeater keeps whatever maximum execution time it already has.
            if (timeout != null) {
                repeater.setMaxExecutionMS(timeout);
            }

            String template = (String) data.get("template");
            EngineID engineID = null;
            if (data.get("engine") != null) {
                // The engine number is narrowed from Long to int with intValue.
                engineID = new EngineID(((Long) data.get("engine")).intValue());
            }
            // Built even when no "timeZone" key was given, in which case it holds "GMT".
            TimezoneID timezoneID = new TimezoneID(tz.getID());
            // A "template" key takes precedence, so a JSON object with both template and timeZone
            // always yields a ScanRepeater.
            if (template != null) {
                ScanRepeater scanRepeater = new ScanRepeater(repeater);
                scanRepeater.setTemplate(template);
                scanRepeater.setTimezoneID(timezoneID);
                scanRepeater.setScanName(scanName);
                scanRepeater.setEngine(engineID);
                String repeatType = (String) data.get("scanWindowEndStatusCode");
                // Only this exact code is recognised; any other value leaves the scan repeater's
                // default end-of-window behaviour.
                if (repeatType != null && repeatType.equals("SCAN_REPEAT_TYPE_CONTINUE")) {
                    scanRepeater.setScanWindowEndStatusCode(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE);
                }
                setScanTargets(data, scanRepeater);
                return scanRepeater;
            } else if (data.get("timeZone") != null) {
                // this is a blackout repeater
                BlackoutRepeater blackoutRepeater = new BlackoutRepeater(repeater);
                // Reached only when timeZone is present and template is absent; the
                // BlackoutRepeater gets the zone but no scan settings.
                blackoutRepeater.setTimezoneID(timezoneID);
                return blackoutRepeater;
            }

            // With neither template nor timeZone, the caller receives the plain repeater from
            // ScheduleType.
            return repeater;
        }
    }
}
