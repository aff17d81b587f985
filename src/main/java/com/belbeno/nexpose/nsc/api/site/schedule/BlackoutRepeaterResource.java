/*
 * Converts a blackout window between the REST API and the scheduler's BlackoutRepeater. Getters
 * read the wrapped BlackoutRepeater, turning its calendar times into local date-times in the
 * blackout's own timezone and its millisecond duration into minutes. Setters fill separate request
 * fields, and validation() checks them. assemble() relies on those checks having passed, since it
 * turns the local start date, timezone, type, interval, enabled flag and minute duration into a
 * new Repeater wrapped in a BlackoutRepeater. Getters and setters share no state.
 */
package com.belbeno.nexpose.nsc.api.site.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.util.DisplayTimeZone;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class BlackoutRepeaterResource extends APIComposedResource<BlackoutRepeater>
        implements IAssembler<BlackoutRepeater>, IValidatable<BlackoutRepeaterResource> {

    /**
     * Milliseconds per minute, used to convert the API's minute-based duration to and from the
     * repeater's millisecond maximum execution time; 90 minutes becomes 5,400,000 ms.
     */
    private static long ONE_MINUTE = 60000;
    /**
     * Request fields stay null until set; the boxed types let validation tell a missing value
     * apart from zero or false.
     */
    private LocalDateTime m_startDate;
    private String m_timezone;
    private String m_type;
    private Integer m_interval;
    private Boolean m_enabled;
    private Long m_duration;

    public BlackoutRepeaterResource() {
    }

    public BlackoutRepeaterResource(BlackoutRepeater blackout) {
        super(blackout);
    }

    @JsonProperty("enabled")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public boolean isEnabled() {
        return m_object.isEnabled();
    }

    public BlackoutRepeaterResource setEnabled(boolean enabled) {
        m_enabled = enabled;
        return this;
    }

    @JsonProperty("timezone")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public TimezoneID getTimezone() {
        return m_object.getTimezoneID();
    }

    public BlackoutRepeaterResource setTimezone(String timezone) {
        m_timezone = timezone;
        return this;
    }

    @JsonProperty("type")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ScheduleType getType() {
        return ScheduleType.parseCode(m_object.getRepeater().getScheduleType());
    }

    public BlackoutRepeaterResource setType(String type) {
        m_type = type;
        return this;
    }

    @JsonProperty("interval")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getInterval() {
        return m_object.getInterval();
    }

    public BlackoutRepeaterResource setInterval(int interval) {
        m_interval = interval;
        return this;
    }

    @JsonProperty("startDate")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public LocalDateTime getStartDate() {
        // Without a timezone the start date is returned as null. Otherwise the calendar's instant
        // is shown as wall-clock time in the blackout's zone, so a start stored as 14:00 UTC
        // appears as 09:00 for a zone five hours behind.
        if (m_object.getTimezoneID() != null) {
            return LocalDateTime.ofInstant(
                    m_object.getStartTime().getTime().toInstant(),
                    TimeZone.getTimeZone(m_object.getTimezoneID().getID()).toZoneId());
        }
        return null;
    }

    public BlackoutRepeaterResource setStartDate(LocalDateTime startDate) {
        m_startDate = startDate;
        return this;
    }

    @JsonProperty("nextRunTime")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public LocalDateTime getNextRunTime() {
        // Disabled blackouts, as well as ones with no timezone, report no next run time.
        if (m_object.getTimezoneID() != null && m_object.isEnabled()) {
            return LocalDateTime.ofInstant(
                    m_object.getNextRunTime().getTime().toInstant(),
                    TimeZone.getTimeZone(m_object.getTimezoneID().getID()).toZoneId());
        }
        return null;
    }

    @JsonProperty("duration")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public long getDuration() {
        // Integer division drops partial minutes, so 150,000 ms reports as 2.
        return m_object.getMaxExecutionMS() / ONE_MINUTE;
    }

    public BlackoutRepeaterResource setDuration(long duration) {
        m_duration = duration;
        return this;
    }

    @Override
    public BlackoutRepeater assemble() {
        // The start date is read as wall-clock time in the requested zone before becoming a
        // calendar, so the same LocalDateTime yields different instants for different zones. The
        // end argument to getRepeater is passed as null.
        TimeZone tz = TimeZone.getTimeZone(m_timezone);
        GregorianCalendar startDate = GregorianCalendar.from(ZonedDateTime.of(m_startDate, tz.toZoneId()));
        Repeater repeater = ScheduleType.parse(m_type)
                .getRepeater(startDate, null, m_interval);
        // m_enabled and m_duration are unboxed here, so a null in either throws
        // NullPointerException. Validation rejects a null enabled flag, and a null start date
        // would already have failed in ZonedDateTime.of above.
        repeater.setEnabled(m_enabled);
        repeater.setMaxExecutionMS(m_duration * ONE_MINUTE);

        BlackoutRepeater blackoutRepeater = new BlackoutRepeater(repeater);
        blackoutRepeater.setTimezoneID(new TimezoneID(m_timezone));

        return blackoutRepeater;
    }

    @Override
    public Validation<BlackoutRepeaterResource> validation() {
        // Type and timezone are each checked for presence first, then, only when present, against
        // the ScheduleType values and the DisplayTimeZone set. The last rule runs only when
        // interval and type are both given, and it rejects a one-time blackout whose start has
        // already passed.
        return new Validation<>(this)
                .property("enabled")
                    .value(m_enabled)
                    .isNotNull()
                    .withDefaultMessage()
                .property("startDate")
                    .value(m_startDate)
                    .isNotNull()
                    .withDefaultMessage()
                .property("interval")
                    .value(m_interval)
                    .isNonNegative()
                    .withDefaultMessage()
                .property("duration")
                    .value(m_duration)
                    .isNonNegative()
                    .withDefaultMessage()
                .property("type")
                    .value(m_type)
                    .isNotNull()
                    .withDefaultMessage()
                    .and()
                .when(m_type != null).then(m_type)
                    .isEnum(ScheduleType.class, ScheduleType::parse)
                    .withMessage("site.schedule.type.invalid")
                .property("timezone")
                    .value(m_timezone)
                    .isNotNull()
                    .withDefaultMessage()
                    .and()
                .when(m_timezone != null).then(m_timezone)
                    .not(!getSupportedTimezones().contains(m_timezone))
                    .withMessage("site.schedule.timezone.invalid", m_timezone)
                .and()
                .when(m_interval != null && m_type != null).then(m_interval)
                    .not(isOneTimeScheduledInThePast())
                    .withMessage("scan-config-license.errorcode.adhoc_past_blackout");

    }

    /**
     * Builds a new set of every DisplayTimeZone ID on each call; validation uses it to reject any
     * timezone ID outside that enumeration.
     */
    private Set<String> getSupportedTimezones() {
        DisplayTimeZone[] timezones = DisplayTimeZone.values();
        Set<String> timezoneSet = new HashSet<>(timezones.length);
        for (DisplayTimeZone dtz : timezones) {
            timezoneSet.add(dtz.getTimeZoneID());
        }

        return timezoneSet;
    }

    /**
     * A daily type with interval 0 counts as one-time, with the type compared case-insensitively.
     * The start is compared with the current time in the requested zone, or in the JVM default
     * zone when no timezone was given. Example: type daily, interval 0 and a start one hour before
     * now in that zone returns true, and validation reports the past-blackout error; interval 1
     * returns false.
     */
    private boolean isOneTimeScheduledInThePast() {
        // Evaluated eagerly during validation, so missing values must not be dereferenced
        if (null == m_type || null == m_startDate) {
            return false;
        }
        if(null != m_timezone) {
            TimeZone tz = TimeZone.getTimeZone(m_timezone);
            return null != m_interval && m_interval.intValue() == 0 && m_type.equalsIgnoreCase(ScheduleType.DAILY.getParseString()) && m_startDate.isBefore(LocalDateTime.now(tz.toZoneId()));
        }
        return null != m_interval && m_interval.intValue() == 0 && m_type.equalsIgnoreCase(ScheduleType.DAILY.getParseString()) && m_startDate.isBefore(LocalDateTime.now());
    }
}
