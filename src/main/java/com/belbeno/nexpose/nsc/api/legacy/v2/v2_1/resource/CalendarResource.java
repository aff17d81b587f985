/*
 * Describes one calendar event, such as a scan, blackout, report, backup, maintenance or warehouse
 * entry, as JSON with keys like start, end, title and className. Dates are written through custom
 * calendar serializers. The boolean is-flags mark the event kind and the blackout scope. Apart
 * from toString, which prints a subset of fields, every method simply stores or returns one field.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.json.date.CalendarJSONDateDeserializer;
import com.belbeno.nexpose.nsc.json.date.CalendarJSONDateSerializer;

import java.util.Date;

public class CalendarResource extends Resource
{
	/**
	 * Start and end are java.util.Date values; their JSON text form is set by the custom
	 * serializer classes on the getters.
	 */
	private Date m_startDate;
	private Date m_endDate;
	/**
	 * Despite its name, this field backs the title property: getTitle and setTitle read and write
	 * it, while the scan template name sits in m_scanTemplate.
	 */
	private String m_scanTemplateID;
	private int m_interval;
	private String m_type;
	private int m_scheduleID;
	private int m_siteID;
	private String m_siteName;
	private boolean m_isSiteBlackout;
	private boolean m_isGlobalBlackout;
	private boolean m_isRecurring;
	private boolean m_isReport;
	private boolean m_isMaintenance;
	private boolean m_isBackup;
	private boolean m_isWarehouse;
	private String m_eventClass;
	private boolean m_shouldProvideLink;
	/**
	 * The event id is kept as a String, so ids need not be numeric.
	 */
	private String m_Id;
	private String m_scanTemplate;

	@JsonProperty("id")
	public String getId()
	{
		return m_Id;
	}

	@JsonProperty("id")
	public void setId(String id)
	{
		m_Id = id;
	}

	@JsonProperty("start")
	@JsonSerialize(using = CalendarJSONDateSerializer.class)
	public Date getStartDate()
	{
		return m_startDate;
	}

	/**
	 * Reading start uses CalendarJSONDateDeserializer, so start is both read and written with the
	 * custom calendar classes.
	 */
	@JsonProperty("start")
	@JsonDeserialize(using = CalendarJSONDateDeserializer.class)
	public void setStartDate(Date startTime)
	{
		m_startDate = startTime;
	}

	@JsonProperty("title")
	public String getTitle()
	{
		return m_scanTemplateID;
	}

	@JsonProperty("title")
	public void setTitle(String title)
	{
		m_scanTemplateID = title;
	}

	/**
	 * The getter is named getEndTime while the setter is setEndDate; the shared end annotation
	 * joins them into one property.
	 */
	@JsonProperty("end")
	@JsonSerialize(using = CalendarJSONDateSerializer.class)
	public Date getEndTime()
	{
		return m_endDate;
	}

	/**
	 * No custom deserializer is attached here, so Jackson's standard Date handling reads end.
	 */
	@JsonProperty("end")
	public void setEndDate(Date endTime)
	{
		m_endDate = endTime;
	}

	/**
	 * type is a free-form String; the is-flags below are separate fields and are not derived from
	 * it.
	 */
	@JsonProperty("type")
	public String getType()
	{
		return m_type;
	}

	@JsonProperty("type")
	public void setType(String type)
	{
		m_type = type;
	}

	/**
	 * interval is a plain int, so it is 0 when absent from the JSON.
	 */
	@JsonProperty("interval")
	public int getInterval()
	{
		return m_interval;
	}

	@JsonProperty("interval")
	public void setInterval(int interval)
	{
		m_interval = interval;
	}

	@JsonProperty("scheduleID")
	public int getScheduleID()
	{
		return m_scheduleID;
	}

	@JsonProperty("scheduleID")
	public void setScheduleID(int scheduleID)
	{
		m_scheduleID = scheduleID;
	}

	@JsonProperty("siteID")
	public int getSiteID()
	{
		return m_siteID;
	}

	@JsonProperty("siteID")
	public void setSiteID(int siteID)
	{
		m_siteID = siteID;
	}

	@JsonProperty("siteName")
	public String getSiteName()
	{
		return m_siteName;
	}

	@JsonProperty("siteName")
	public void setSiteName(String siteName)
	{
		m_siteName = siteName;
	}

	@JsonProperty("isSiteBlackout")
	public boolean getIsSiteBlackout()
	{
		return m_isSiteBlackout;
	}

	@JsonProperty("isSiteBlackout")
	public void setIsSiteBlackout(boolean isSiteBlackout)
	{
		m_isSiteBlackout = isSiteBlackout;
	}

	@JsonProperty("isGlobalBlackout")
	public boolean getIsGlobalBlackout()
	{
		return m_isGlobalBlackout;
	}

	@JsonProperty("isGlobalBlackout")
	public void setIsGlobalBlackout(boolean isGlobalBlackout)
	{
		m_isGlobalBlackout = isGlobalBlackout;
	}

	@JsonProperty("isRecurring")
	public boolean getIsRecurring()
	{
		return m_isRecurring;
	}

	@JsonProperty("isRecurring")
	public void setIsRecurring(boolean isRecurring)
	{
		m_isRecurring = isRecurring;
	}

	@JsonProperty("isReport")
	public boolean getIsReport()
	{
		return m_isReport;
	}

	@JsonProperty("isReport")
	public void setIsReport(boolean isReport)
	{
		m_isReport = isReport;
	}

	@JsonProperty("isMaintenance")
	public boolean getIsMaintenance()
	{
		return m_isMaintenance;
	}

	@JsonProperty("isMaintenance")
	public void setIsMaintenance(boolean isMaintenance)
	{
		m_isMaintenance = isMaintenance;
	}

	@JsonProperty("isBackup")
	public boolean getIsBackup()
	{
		return m_isBackup;
	}

	@JsonProperty("isBackup")
	public void setIsBackup(boolean isBackup)
	{
		m_isBackup = isBackup;
	}

	@JsonProperty("isWarehouse")
	public boolean getIsWarehouse()
	{
		return m_isWarehouse;
	}

	@JsonProperty("isWarehouse")
	public void setIsWarehouse(boolean isWarehouse)
	{
		m_isWarehouse = isWarehouse;
	}

	@JsonProperty("className")
	public String getEventClass()
	{
		return m_eventClass;
	}

	@JsonProperty("className")
	public void setEventClass(String eventClass)
	{
		m_eventClass = eventClass;
	}

	/**
	 * shouldProvideLink is stored as given; nothing in this class sets it from the other fields.
	 */
	@JsonProperty("shouldProvideLink")
	public boolean getShouldProvideLink()
	{
		return m_shouldProvideLink;
	}

	@JsonProperty("shouldProvideLink")
	public void setShouldProvideLink(boolean shouldProvideLink)
	{
		m_shouldProvideLink = shouldProvideLink;
	}

	@JsonProperty("scanTemplate")
	public String getScanTemplate()
	{
		return m_scanTemplate;
	}

	@JsonProperty("scanTemplate")
	public void setScanTemplate(String scanTemplate)
	{
		m_scanTemplate = scanTemplate;
	}

	/**
	 * Only start, the title value, type, interval and end are printed, with site, schedule and
	 * flag fields left out. For example: CalendarResource{startDate=..., scanTemplateID=Weekly,
	 * type=scan, interval=1, endDate=...}, where the title appears under the label scanTemplateID.
	 */
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("startDate", m_startDate)
				.add("scanTemplateID", m_scanTemplateID)
				.add("type", m_type)
				.add("interval", m_interval)
				.add("endDate", m_endDate)
				.toString();
	}
}
