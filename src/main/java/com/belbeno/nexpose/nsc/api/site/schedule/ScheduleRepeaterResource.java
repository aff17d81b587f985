/*
 * Exposes a scan schedule repeater over the API in two directions. Built from a ScanRepeater, its
 * JSON getters read only from the wrapped object (m_object), and the private fields are unused.
 * Filled from a request, the setters store raw values in the fields, validation() checks them, and
 * assemble() builds a new ScanRepeater from them. The setters never write to m_object, so a setter
 * value is never seen by a getter. Run validation before assemble(): assemble() uses m_timezone,
 * m_startDate and m_resumeInstruction without null checks, and a null there would throw.
 */
package com.belbeno.nexpose.nsc.api.site.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.lang.Pair;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.nexpose.scan.ScanTargetUtils;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.util.DisplayTimeZone;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class ScheduleRepeaterResource extends APIComposedResource<ScanRepeater>
    implements IAssembler<ScanRepeater>, IValidatable<ScheduleRepeaterResource>
{
  /**
   * Milliseconds in one minute. The repeater stores its duration in milliseconds, and this
   * resource reads and writes that duration in minutes.
   */
  private static long ONE_MINUTE = 60000;

  private LocalDateTime m_startDate;
  private String m_timezone;
  private String m_type;
  private String m_resumeInstruction;
  private String m_template;
  private Integer m_interval;
  private Boolean m_enabled;
  /**
   * This is a primitive, so it is 0 when the request gives no duration, and the non-negative check
   * then passes. The value is in minutes.
   */
  private long m_duration;
  private String m_name;
  private ScanTargets m_includedTargets = new ScanTargets();
  private ScanTargets m_excludedTargets = new ScanTargets();
  private List<String> m_includedAssetGroups = new ArrayList<>();
  private List<String> m_excludedAssetGroups = new ArrayList<>();
  /**
   * When this is null, assemble() sets no engine on the repeater.
   */
  private Integer m_engine;
  /**
   * Both target setters append to this one list, so bad included and bad excluded entries are
   * reported together under "includedTargets" by validation().
   */
  private List<Pair<Integer, String>> m_invalidAddresses = new ArrayList<>();

  public ScheduleRepeaterResource()
  {
  }

  public ScheduleRepeaterResource(final ScanRepeater repeater)
  {
    super(repeater);
  }

  @JsonProperty("name")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public String getName()
  {
    // The getter reads the wrapped repeater and not m_name, as the other getters here do.
    return m_object.getScanName();
  }

  public ScheduleRepeaterResource setName(final String name)
  {
    m_name = name;
    return this;
  }

  @JsonProperty("includedTargets")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public List<String> getIncludedTargets()
  {
    return m_object.getIncludedTargetStrings();
  }

  public ScheduleRepeaterResource setIncludedTargets(final Set<String> targets)
  {
    // Entries that buildScanTargets rejects are added to m_invalidAddresses instead of failing
    // right away.
    m_includedTargets = ScanTargetUtils.buildScanTargets(targets, m_invalidAddresses, false);
    return this;
  }

  @JsonProperty("includedAssetGroups")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public List<String> getIncludedAssetGroups()
  {
    return m_object.getIncludedAssetGroups();
  }

  public ScheduleRepeaterResource setIncludedAssetGroups(final List<String> includedAssetGroups)
  {
    m_includedAssetGroups = includedAssetGroups;
    return this;
  }

  @JsonProperty("excludedTargets")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public List<String> getExcludedTargets()
  {
    return m_object.getExcludedTargetStrings();
  }

  public ScheduleRepeaterResource setExcludedTargets(final Set<String> excludedTargets)
  {
    m_excludedTargets = ScanTargetUtils.buildScanTargets(excludedTargets, m_invalidAddresses, false);
    return this;
  }

  @JsonProperty("engineID")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public Integer getEngineID()
  {
    // A repeater with no engine assigned is serialized with a null engineID.
    if (m_object.getEngine() != null)
    {
      return m_object.getEngine().getID();
    }
    return null;
  }

  public ScheduleRepeaterResource setEngineID(final Integer engine)
  {
    m_engine = engine;
    return this;
  }

  @JsonProperty("excludedAssetGroups")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public List<String> getExcludedAssetGroups()
  {
    return m_object.getExcludedAssetGroups();
  }

  public ScheduleRepeaterResource setExcludedAssetGroups(final List<String> excludedAssetGroups)
  {
    m_excludedAssetGroups = excludedAssetGroups;
    return this;
  }

  @JsonProperty("template")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public String getTemplate()
  {
    return m_object.getTemplate();
  }

  public ScheduleRepeaterResource setTemplate(final String template)
  {
    m_template = template;
    return this;
  }

  @JsonProperty("enabled")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public boolean isEnabled()
  {
    return m_object.isEnabled();
  }

  public ScheduleRepeaterResource setEnabled(final boolean enabled)
  {
    m_enabled = enabled;
    return this;
  }

  @JsonProperty("timezone")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public TimezoneID getTimezone()
  {
    return m_object.getTimezoneID();
  }

  public ScheduleRepeaterResource setTimezone(final String timezone)
  {
    m_timezone = timezone;
    return this;
  }

  @JsonProperty("type")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public ScheduleType getType()
  {
    // The repeater stores a schedule-type code, and parseCode turns it back into the enum.
    return ScheduleType.parseCode(m_object.getRepeater().getScheduleType());
  }

  public ScheduleRepeaterResource setType(final String type)
  {
    m_type = type;
    return this;
  }

  @JsonProperty("interval")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public int getInterval()
  {
    return m_object.getInterval();
  }

  public ScheduleRepeaterResource setInterval(final int interval)
  {
    m_interval = interval;
    return this;
  }

  @JsonProperty("startDate")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public LocalDateTime getStartDate()
  {
    // Turns the stored instant into wall-clock time in the repeater's own zone, so 14:00 UTC with
    // a zone five hours behind is returned as 09:00. Without a zone it returns null rather than
    // picking one.
    if (m_object.getTimezoneID() != null)
    {
      return LocalDateTime.ofInstant(m_object.getStartTime().getTime().toInstant(), TimeZone.getTimeZone(
          m_object.getTimezoneID().getID()).toZoneId());
    }
    return null;
  }

  public ScheduleRepeaterResource setStartDate(final LocalDateTime startDate)
  {
    m_startDate = startDate;
    return this;
  }

  @JsonProperty("nextRunTime")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public LocalDateTime getNextRunTime()
  {
    // Only an enabled repeater with a zone reports a next run; in every other case the result is
    // null.
    if (m_object.getTimezoneID() != null && m_object.isEnabled())
    {
      return LocalDateTime.ofInstant(m_object.getNextRunTime().getTime().toInstant(), TimeZone.getTimeZone(
          m_object.getTimezoneID().getID()).toZoneId());
    }
    return null;
  }

  @JsonProperty("duration")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public long getDuration()
  {
    // Integer division truncates, so 5,430,000 ms becomes 90 minutes.
    return m_object.getMaxExecutionMS() / ONE_MINUTE;
  }

  public ScheduleRepeaterResource setDuration(final long duration)
  {
    m_duration = duration;
    return this;
  }

  @JsonProperty("resumeInstruction")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public LocalizedMessage getResumeInstruction()
  {
    // Only CONTINUE maps to the resume message; every other code maps to the restart message.
    switch (m_object.getScanWindowEndStatusCode())
    {
      case SCAN_REPEAT_TYPE_CONTINUE:
        return localize("site.schedule.resume.scan");
      default:
        return localize("site.schedule.restart.scan");
    }
  }

  public ScheduleRepeaterResource setResumeInstruction(final String resumeInstruction)
  {
    // Takes back the message keys that getResumeInstruction returns and maps them to plain words.
    // A null argument makes this String switch throw NullPointerException.
    switch (resumeInstruction)
    {
      case "site.schedule.resume.scan":
        m_resumeInstruction = "continue";
        break;
      case "site.schedule.restart.scan":
        m_resumeInstruction = "restart";
        break;
      default:
        // Any other value is kept as it is, so validation's isEnum check can reject it.
        m_resumeInstruction = resumeInstruction;
        break;
    }

    return this;
  }

  @Override
  public ScanRepeater assemble()
  {
    // The Java TimeZone lookup falls back to GMT for an unknown ID, which is why validation limits
    // the zone to the supported list.
    final TimeZone tz = TimeZone.getTimeZone(m_timezone);
    // The submitted start date is read as wall-clock time in the submitted zone.
    final GregorianCalendar startCal = GregorianCalendar.from(ZonedDateTime.of(m_startDate, tz.toZoneId()));
    final Repeater repeater =
        ScheduleType.parse(m_type).getRepeater(startCal, null, m_interval);
    repeater.setEnabled(m_enabled);
    // Turns minutes back into milliseconds, so 90 becomes 5,400,000, the reverse of getDuration.
    repeater.setMaxExecutionMS(m_duration * ONE_MINUTE);
    final ScanRepeater scanRepeater = new ScanRepeater(repeater);
    scanRepeater.setTemplate(m_template);
    scanRepeater.setTimezoneID(new TimezoneID(m_timezone));
    // If the instruction matches neither pretty name, no window-end status code is set here.
    if (m_resumeInstruction.equals(ScanRepeaterType.SCAN_REPEAT_TYPE_RESTART.getPrettyName()))
    {
      scanRepeater.setScanWindowEndStatusCode(ScanRepeaterType.SCAN_REPEAT_TYPE_RESTART);
    }
    else if (m_resumeInstruction.equals(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE.getPrettyName()))
    {
      scanRepeater.setScanWindowEndStatusCode(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE);
    }
    // The name is not validated, so a null name is passed on as null.
    scanRepeater.setScanName(m_name);

    scanRepeater.setHosts(m_includedTargets);
    scanRepeater.setExcludedTargets(m_excludedTargets);
    scanRepeater.setIncludedAssetGroups(m_includedAssetGroups);
    scanRepeater.setExcludedAssetGroups(m_excludedAssetGroups);
    // An engine is set only when the request gave one.
    if (m_engine != null)
    {
      scanRepeater.setEngine(new EngineID(m_engine));
    }
    return scanRepeater;
  }

  @Override
  public Validation<ScheduleRepeaterResource> validation()
  {
    // Only the string part of each pair is kept, for the error message.
    final List<String> invalid = m_invalidAddresses.stream().map(Pair::getB).collect(Collectors.toList());
    final Validation<ScheduleRepeaterResource> val = new Validation<>(this);
    // Each property check adds an error when it fails. Each and().when(...).then(...) block runs
    // its parse check only when the field is non-null, so a missing field gives the not-null error
    // and not a parse error as well. The past-date check runs only when both interval and type are
    // present.
    return val.<Boolean>property("enabled")
        .value(m_enabled)
        .isNotNull()
        .withDefaultMessage()
        .property("startDate")
        .value(m_startDate)
        .isNotNull()
        .withDefaultMessage()
        .property("template")
        .value(m_template)
        .isNotEmpty()
        .withDefaultMessage()
        .property("interval")
        .value(m_interval)
        .isNonNegative()
        .withDefaultMessage()
        .property("resumeInstruction")
        .value(m_resumeInstruction)
        .isNotNull()
        .withDefaultMessage()
        .and()
        .when(m_resumeInstruction != null)
        .then(m_resumeInstruction)
        .isEnum(ScanRepeaterTypeResource.class, ScanRepeaterTypeResource::fromString)
        .withMessage("site.schedule.resume.instruction.invalid")
        .property("type")
        .value(m_type)
        .isNotNull()
        .withDefaultMessage()
        .and()
        .when(m_type != null)
        .then(m_type)
        .isEnum(ScheduleType.class, ScheduleType::parse)
        .withMessage("site.schedule.type.invalid")
        .property("timezone")
        .value(m_timezone)
        .isNotNull()
        .withDefaultMessage()
        .and()
        .when(m_timezone != null)
        .then(m_timezone)
        .not(!getSupportedTimezones().contains(m_timezone))
        .withMessage("site.schedule.timezone.invalid", m_timezone)
        .property("duration")
        .value(m_duration)
        .isNonNegative()
        .withDefaultMessage()
        .and()
        .when(m_interval != null && m_type != null)
        .then(m_interval)
        .not(isOneTimeScheduledInThePast())
        .withMessage("scan-config-license.errorcode.adhoc_past")
        .property("includedTargets")
        .value(invalid)
        .isEmpty()
        .withMessage("site.targets.invalid", invalid);
  }

  /**
   * Rebuilds the set of every DisplayTimeZone ID each time it is called.
   */
  private Set<String> getSupportedTimezones()
  {
    final DisplayTimeZone[] displayTimeZones = DisplayTimeZone.values();
    final Set<String> supportedTimezones = new HashSet<>(displayTimeZones.length);
    for (final DisplayTimeZone dtz : displayTimeZones)
    {
      supportedTimezones.add(dtz.getTimeZoneID());
    }
    return supportedTimezones;
  }

  /**
   * Indicates when the user has submitted a one time (daily, zero interval) schedule that starts in the past.
   * @return true when a one time schedule starts before the current time
   */
  private boolean isOneTimeScheduledInThePast()
  {
    // Compares the start date with "now" in the submitted zone. With interval 0, type daily, a
    // start of 08:30, and 09:00 now in that zone, the result is true and validation reports an
    // error. The type match ignores case.
    if (null != m_timezone)
    {
      // An unknown ID resolves to GMT here as well, because the timezone check in validation is a
      // separate check and does not stop this one.
      final TimeZone tz = TimeZone.getTimeZone(m_timezone);
      return null != m_interval
          && m_interval == 0
          && ScheduleType.DAILY.getParseString().equalsIgnoreCase(m_type)
          && null != m_startDate
          && m_startDate.isBefore(LocalDateTime.now(tz.toZoneId()));
    }
    else
    {
      // no time zone passed in, the system clock is used
      return null != m_interval
          && m_interval == 0
          && ScheduleType.DAILY.getParseString().equalsIgnoreCase(m_type)
          && null != m_startDate
          && m_startDate.isBefore(LocalDateTime.now());
    }
  }
}
