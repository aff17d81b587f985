/*
 * Translates scan blackout windows between API resources and scheduler Blackout and Repeater
 * objects. Outbound, each repeater of a Blackout becomes one ScanBlackoutResource with a duration
 * in whole minutes and a start date shifted so that its wall-clock time in the repeater's zone
 * reads as UTC. Repeat settings are included only when the repeater has a positive interval.
 * Inbound, each resource becomes a BlackoutRepeater whose calendar rebuilds that wall-clock time
 * in the requested zone, or GMT when none is given, which undoes the outbound shift.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatBlackoutSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanBlackoutResource;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Converts between blackout configurations and their scan blackout
 * resources.
 */
public class BlackoutConfigurationAssembler
{

    /**
     * One minute in milliseconds; resources express durations in minutes and repeaters in
     * milliseconds.
     */
    private static final long MINUTE = 60l * 1000l;
    private static final int  ZERO   = 0;
    private static final String GMT = "GMT";

    /**
     * Creates a list of BlackoutsResources for a given Blackout config. Each
     * repeater within the config gets converted to a Repeat Blackout
     * Resource.
     *
     * @param config
     *            The blackout configuration to convert for API response
     * @return The created list of BlackoutResources
     */
    public Collection<ScanBlackoutResource> toResource(final Blackout config,
            final HttpServletRequest httpServletRequest)
    {
        Contracts.nonNullValue(config, "blackout");
        Contracts.nonNullValue(httpServletRequest, "http request");
        final List<ScanBlackoutResource> blackoutResources = new ArrayList<ScanBlackoutResource>();
        // Produces one resource per repeater in iterator order, so a blackout with no repeaters
        // gives an empty list.
        final Iterator<Repeater> iterator = config.getRepeaters();
        while (iterator.hasNext())
        {
            final Repeater repeaterItem = iterator.next();
            blackoutResources.add(toResource(repeaterItem));
        }
        return blackoutResources;
    }

    /**
     * Converts a list of BlackoutResource into a Blackout. Each BlackoutResource
     * gets converted to a Repeat with the Blackout.
     *
     * @param blackoutResources
     *            The blackouts to convert
     * @return The Blackout configuration
     */
    public Blackout toBlackout(final Collection<ScanBlackoutResource> blackoutResources)
    {
        final Blackout blackout = new Blackout();
        // A null collection yields an empty Blackout rather than an error.
        if (blackoutResources != null)
        {
            for (final ScanBlackoutResource resource : blackoutResources)
            {
                blackout.addRepeater(toRepeater(resource));
            }
        }
        return blackout;
    }

    public BlackoutRepeater toRepeater(final ScanBlackoutResource blackoutResource)
    {
        Contracts.nonNullValue(blackoutResource, "scan blackout resource");

        Calendar calendar;
        TimeZone zone = TimeZone.getTimeZone(GMT);
        // Without a timezone, the start millis are taken as a plain instant, and both the calendar
        // and the stored zone are GMT.
        if (blackoutResource.getTimezone() == null)
        {
            calendar = new GregorianCalendar(zone);
            final Date startDate = new Date(blackoutResource.getStartDate());
            calendar.setTime(startDate);
        }
        else
        {
            // With a timezone, the start millis are read in GMT only to extract wall-clock fields,
            // which are then rebuilt as the same wall-clock time in the requested zone. A start of
            // 09:00 GMT with zone America/New_York becomes 09:00 New York time, which is 14:00 UTC
            // while that zone is at UTC-5.
            final DateTime startDate = new DateTime(blackoutResource.getStartDate(), DateTimeZone.forTimeZone(zone));
            // TimeZone.getTimeZone returns GMT for an unrecognized ID, so an unknown zone name
            // ends up as GMT here and in the ID stored on the repeater.
            zone = TimeZone.getTimeZone(blackoutResource.getTimezone());
            calendar = buildCalendar(zone, startDate);
        }

        final BlackoutRepeater blackoutRepeater = buildBlackoutRepeater(blackoutResource, calendar);
        // The zone ID is stored on the repeater because convertResourceDateToUTC and buildResource
        // read it back when converting outward.
        blackoutRepeater.setTimezoneID(new TimezoneID(zone.getID()));
        return blackoutRepeater;
    }

    /**
     * Transforms a repeater entity object into an representation resource.
     *
     * @param repeater
     *            The repeater to map
     * @return The mapped resource
     */
    public ScanBlackoutResource toResource(final Repeater repeater)
    {
        // The casts below require a BlackoutRepeater; any other Repeater type throws
        // ClassCastException.
        Contracts.nonNullValue(repeater, "scan blackout");
        final ScanBlackoutResource resource = new ScanBlackoutResource();
        resource.setEnabled(repeater.isEnabled());
        final long duration = repeater.getMaxExecutionMS();
        // Integer division truncates to whole minutes, so 90,000 ms gives 1; anything under 60,000
        // ms, zero included, is reported as a null duration.
        if (duration >= MINUTE)
        {
            resource.setDuration((int) (duration / MINUTE));
        }
        else
        {
            resource.setDuration(null);
        }
        convertResourceDateToUTC((BlackoutRepeater)repeater, resource);
        buildResource((BlackoutRepeater)repeater, resource);
        return resource;
    }

    private void buildResource(final BlackoutRepeater blackoutRepeater, final ScanBlackoutResource resource)
    {

        final RepeatBlackoutSettingsResource repeatBlackoutSettings = new RepeatBlackoutSettingsResource();

        final Repeater repeater = blackoutRepeater.getRepeater();
        // Repeat settings are attached only for a positive interval; otherwise the resource
        // carries none, which toRepeater reads back as a daily repeater with interval zero.
        if (repeater.getInterval() > 0)
        {
            addIntervals(resource, repeatBlackoutSettings, repeater);
        }

        resource.setTimezone(blackoutRepeater.getTimezoneID().toString());
        resource.setScanBlackoutID(blackoutRepeater.getBlackoutID());
    }

    /**
     * Copies year, month, day, hour, minute and second from startDate into the target zone and
     * clears milliseconds, so sub-second parts of the input are dropped; Joda months and Month.of
     * both run from 1 to 12, so no shift is needed.
     */
    private Calendar buildCalendar (final TimeZone timeZone, final DateTime startDate)
    {
        final Month month = Month.of(startDate.getMonthOfYear());
        final LocalDate localDate = LocalDate.of(startDate.getYear(), month, startDate.getDayOfMonth());
        final LocalTime localTime = LocalTime.of(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute());
        final ZonedDateTime zonedTime = ZonedDateTime.of(localDate, localTime, ZoneId.of(timeZone.getID()));
        final Calendar calendar = GregorianCalendar.from(zonedTime);
        calendar.set(Calendar.MILLISECOND, ZERO);
        return calendar;
    }

    private BlackoutRepeater buildBlackoutRepeater(final ScanBlackoutResource blackoutResource, final Calendar calendar)
    {
        final RepeatBlackoutSettingsResource repeatBlackoutSettings = blackoutResource.getRepeatBlackoutSettings();
        Repeater repeaterItem;
        // Absent repeat settings give a daily repeater with interval zero, which is the same shape
        // that buildResource reports as having no settings.
        if (repeatBlackoutSettings != null)
        {
            final ScheduleType scheduleType = ScheduleType.parse(repeatBlackoutSettings.getType());
            repeaterItem = scheduleType.getRepeater(calendar, null, repeatBlackoutSettings.getInterval());
        }
        else
        {
            repeaterItem = ScheduleType.DAILY.getRepeater(calendar, null, ZERO);
        }

        if (blackoutResource.getDuration() != null)
        {
            // MINUTE is a long, so the product is computed in long arithmetic; 90 minutes gives
            // 5,400,000 ms with no int overflow.
            repeaterItem.setMaxExecutionMS(blackoutResource.getDuration() * MINUTE);
        }
        repeaterItem.setEnabled(blackoutResource.isEnabled());
        return new BlackoutRepeater(repeaterItem);
    }

    private void convertResourceDateToUTC(final BlackoutRepeater blackoutRepeater, final ScanBlackoutResource resource)
    {
        // Adding the zone's offset turns the UTC instant into a value whose UTC fields equal the
        // local wall-clock time: 09:00 in a UTC-5 zone is 14:00 UTC, and adding −5 h gives 09:00
        // UTC. The offset is taken at the start instant, so any daylight saving in effect at that
        // moment is included.
        final TimeZone timeZone = TimeZone.getTimeZone(blackoutRepeater.getTimezoneID().toString());
        final int offset = timeZone.getOffset(blackoutRepeater.getStartTime().getTimeInMillis());
        final Calendar startTime = blackoutRepeater.getStartTime();
        startTime.setTimeZone(timeZone);
        startTime.add(Calendar.MILLISECOND, offset);
        resource.setStartDate(startTime.getTime().getTime());
    }

    private void addIntervals(final ScanBlackoutResource resource,
            final RepeatBlackoutSettingsResource repeatBlackoutSettings, final Repeater repeater)
    {
        // The interval is copied unchanged, and the type is reported as the parse string of the
        // ScheduleType found from the repeater's schedule code.
        repeatBlackoutSettings.setInterval(repeater.getInterval());
        repeatBlackoutSettings.setType(ScheduleType.parseCode(repeater.getScheduleType()).getParseString());
        resource.setRepeatBlackoutSettings(repeatBlackoutSettings);
    }
}
