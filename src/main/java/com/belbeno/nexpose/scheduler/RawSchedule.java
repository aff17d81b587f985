/*
 * Holds the fields of one stored schedule and turns them into Java-serialized Quartz objects.
 * buildJobDataMap writes a JobDataMap holding the payload type and a payload chosen from the job
 * name's suffix, while buildBackupJobDataMap writes only the payload type. getTrigger and
 * getSystemTrigger write a trigger built from the timing fields: a single firing at the start time
 * for a non-repeatable schedule, otherwise a TriggerFactory or SecondTrigger trigger. Times are
 * epoch milliseconds, and the payload builders parse site and schedule IDs as integers, so those
 * fields must be set and numeric.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scheduler.system.triggers.SecondTrigger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;

import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Raw schedule data used to create serialized Quartz job data and trigger
 * objects.
 */
public class RawSchedule {
    private String m_silo;
    /**
     * Either a plain site number, or for blackout jobs a site number followed by a dash and more
     * text; getBlackoutPayload reads only the part before the first dash.
     */
    private String m_site;
    private String m_scheduleID;
    /**
     * Job class name; its suffix picks the payload type in getScanJobPayload.
     */
    private String m_job;
    private boolean m_isRepeatable;
    private long m_nextFireTime;
    private long m_prevFireTime;
    private String m_triggerState;
    private String m_triggerType;
    private long m_startTime;
    /**
     * The blackout payload gets this value times 1000, while the start-scan payload gets it
     * unchanged; for a blackout, 3600 becomes 3600000.
     */
    private long m_duration;
    /**
     * Repeat interval passed to the trigger builders; TriggerFactory reads it together with
     * m_intervalUnit.
     */
    private int m_interval;
    /**
     * For repeatable schedules this must match the name of a TriggerFactory constant, since
     * buildTrigger resolves it with valueOf.
     */
    private String m_intervalUnit;
    private String m_scanTemplate;
    /**
     * Only copied into blackout payloads; the triggers built here do not read it.
     */
    private String m_timezone;
    private int m_lastScanID;
    private String m_payloadType;
    private boolean m_isResumable;
    

    public String getSilo() {
        return m_silo;
    }

    public String getSite() {
        return m_site;
    }

    public int siteToInt() {
        // Falls back to -1 when the site is not a plain integer, as with a blackout site such as
        // 12-3.
        int siteID = -1;
        try {
            siteID = Integer.parseInt(m_site);
        } catch (NumberFormatException e) {
            //TODO: need to handle on caller
        }
        return siteID;
    }

    public String getScheduleID() {
        return m_scheduleID;
    }

    public int scheduleIDToInt() {
        // Unlike siteToInt, this throws NumberFormatException to the caller when the ID is not
        // numeric.
        return Integer.parseInt(m_scheduleID);
    }

    public String getJob() {
        return m_job;
    }

    public boolean isRepeatable() {
        return m_isRepeatable;
    }

    public long getNextFireTime() {
        return m_nextFireTime;
    }

    public long getPrevFireTime() {
        return m_prevFireTime;
    }

    public String getTriggerState() {
        return m_triggerState;
    }

    public String getTriggerType() {
        return m_triggerType;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public void setSilo(String silo) {
        m_silo = silo;
    }

    public void setSite(String site) {
        m_site = site;
    }

    public void setScheduleID(String scheduleID) {
        m_scheduleID = scheduleID;
    }

    public void setJob(String job) {
        m_job = job;
    }

    public void setRepeatable(boolean isRepeatable) {
        m_isRepeatable = isRepeatable;
    }

    public void setNextFireTime(long nextFireTime) {
        m_nextFireTime = nextFireTime;
    }

    public void setPrevFireTime(long prevFireTime) {
        m_prevFireTime = prevFireTime;
    }

    public void setTriggerState(String triggerState) {
        m_triggerState = triggerState;
    }

    public void setTriggerType(String triggerType) {
        m_triggerType = triggerType;
    }

    public void setStartTime(long startTime) {
        m_startTime = startTime;
    }

    public long getDuration() {
        return m_duration;
    }

    public void setDuration(long duration) {
        m_duration = duration;
    }

    public int getInterval() {
        return m_interval;
    }

    public void setInterval(int interval) {
        m_interval = interval;
    }

    public String getScanTemplate() {
        return m_scanTemplate;
    }

    public void setScanTemplate(String scanTemplate) {
        m_scanTemplate = scanTemplate;
    }

    public String getTimezone() {
        return m_timezone;
    }

    public void setTimezone(String timezone) {
        m_timezone = timezone;
    }

    public int getLastScanID() {
        return m_lastScanID;
    }

    public void setLastScanID(int lastScanID) {
        m_lastScanID = lastScanID;
    }

    public boolean isResumable() { return m_isResumable; }

    public void setResumable(boolean isResumable) { m_isResumable = isResumable; }
    
    public String getIntervalUnit(){
        return m_intervalUnit;
    }
    
    public void setIntervalUnit(String interval){
        m_intervalUnit = interval;
    }
    
    public String getName() {
        // Site and schedule ID joined by a dot, so site 12 and schedule 7 give 12.7; the
        // start-scan payload also carries this name.
        return m_site + "." + m_scheduleID;
    }

    public byte[] buildJobDataMap() {
        ByteArrayOutputStream jobData = null;
        try {
            jobData = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(jobData);
            JobDataMap jobDataMap = new JobDataMap();
            // The PAYLOAD entry is the only difference between this map and the one from
            // buildBackupJobDataMap.
            jobDataMap.put("PAYLOAD", getScanJobPayload());
            jobDataMap.put("TEST_PAYLOAD_TYPE", m_payloadType);
            // Everything in the map, including the payload, goes through Java serialization, so a
            // value that cannot be serialized raises an IOException, which is logged here.
            objectOutputStream.writeObject(jobDataMap);
            // ObjectOutputStream buffers its output, so flushing before toByteArray ensures the
            // map's bytes have reached jobData.
            objectOutputStream.flush();
        } catch (IOException e) {
           LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not build test data job map.", e);
        }
        return jobData.toByteArray();
    }

    public byte[] buildBackupJobDataMap() {
        ByteArrayOutputStream jobData = null;
        try {
            jobData = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(jobData);
            JobDataMap jobDataMap = new JobDataMap();
            jobDataMap.put("TEST_PAYLOAD_TYPE", m_payloadType);
            objectOutputStream.writeObject(jobDataMap);
            objectOutputStream.flush();
        } catch (IOException e) {
            LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not build test data job map.", e);
        }
        return jobData.toByteArray();
    }

    public byte[] getTrigger() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(buildTrigger());
        } catch (IOException e) {
            LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not build test trigger.", e);
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    public byte[] getSystemTrigger() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(buildSystemTrigger());
        } catch (IOException e) {
            LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not build test system trigger.", e);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public String getPayloadType() {
        return m_payloadType;
    }

    public void setPayloadType(String payloadType) {
        m_payloadType = payloadType;
    }

    private ScanJobPayload getScanJobPayload() {
        ScanJobPayload scanJobPayload = null;
        // BlackoutFinishJob does not end with BlackoutJob, so the two checks cannot both match;
        // any other job name yields a start-scan payload.
        if (m_job.endsWith("BlackoutJob")) {
            scanJobPayload = getBlackoutPayload();
        } else if (m_job.endsWith("BlackoutFinishJob")) {
            scanJobPayload = getBlackoutFinishPayload();
        } else {
            scanJobPayload = getStartScanPayload();
        }
        return scanJobPayload;
    }

    private ScanJobPayload getBlackoutPayload() {
        // Requires a dash in the site: for 12-3 this yields 12, and with no dash substring throws
        // StringIndexOutOfBoundsException.
        String siteID = m_site.substring(0, m_site.indexOf('-'));
        return new BlackoutJobPayload(new SiloID(m_silo),
                new SiteID(Integer.parseInt(siteID)),
                m_duration * 1000, m_timezone);
    }

    private ScanJobPayload getBlackoutFinishPayload() {
        // Builds the plain blackout payload first, then pairs it with a JobKey named by the site
        // and grouped by the schedule ID, the reverse of the order used for trigger identities.
        return new BlackoutJobPayload((BlackoutJobPayload)getBlackoutPayload(), new JobKey(m_site, m_scheduleID));
    }

    private StartScanPayload getStartScanPayload() {
        // Both IDs must be plain integers here, so a dashed blackout-style site throws
        // NumberFormatException.
        ScanScheduleID scanScheduleID = new ScanScheduleID(Integer.parseInt(m_scheduleID));
        SiteID siteID = new SiteID(Integer.parseInt(m_site));
        return new StartScanPayload(getName(), scanScheduleID, new SiloID(m_silo), siteID, m_isResumable, m_duration);
    }

    private Trigger buildTrigger() {
        Trigger trigger = null;
        // Fires once at the start time; if that time is missed, the fire-now misfire rule runs the
        // trigger as soon as the scheduler notices.
        if (!m_isRepeatable) {
            //todo: start time of schedule on the job id
            trigger = TriggerBuilder.newTrigger()
                    .withIdentity(m_scheduleID, m_site)
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow())
                    .startAt(getCalendar(m_startTime).getTime())
                    .build();

        } else {
            // valueOf throws IllegalArgumentException when the unit matches no constant, and
            // NullPointerException when the unit is null.
            TriggerFactory triggerFactory = TriggerFactory.valueOf(m_intervalUnit);
            trigger = triggerFactory.buildTrigger(m_site, m_scheduleID, getCalendar(m_startTime),
                    getCalendar(m_nextFireTime), getCalendar(m_prevFireTime), m_interval);
        }
        return trigger;
    }
    
    private Trigger buildSystemTrigger() {
        Trigger trigger = null;
        // The same single-firing trigger as in buildTrigger; only repeatable schedules differ.
        if (!m_isRepeatable) {
            //todo: start time of schedule on the job id
            trigger = TriggerBuilder.newTrigger()
                    .withIdentity(m_scheduleID, m_site)
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow())
                    .startAt(getCalendar(m_startTime).getTime())
                    .build();

        } else {
            // The start time is placed in the JVM's default zone, not in m_timezone.
            SecondTrigger secondTrigger = new SecondTrigger(m_scheduleID, m_site, ZonedDateTime.ofInstant(Instant.ofEpochMilli(m_startTime), ZoneId.systemDefault()), m_interval);
            // The job key is named by the schedule ID and grouped by the site, the same pair in
            // the same order as the single-firing trigger's identity.
            secondTrigger.setJobKey(new JobKey(m_scheduleID, m_site));
            // The stored next and previous fire times are copied onto the trigger as given.
            secondTrigger.setNextFireTime(getCalendar(m_nextFireTime).getTime());
            secondTrigger.setPreviousFireTime(getCalendar(m_prevFireTime).getTime());
            secondTrigger.setMisfireInstruction(2);
            trigger = secondTrigger;
        }
        return trigger;        
    }

    private Calendar getCalendar(long timeInMillis) {
        // Holds the given epoch milliseconds in the JVM's default zone; getTime() on it returns
        // that same instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }
}
