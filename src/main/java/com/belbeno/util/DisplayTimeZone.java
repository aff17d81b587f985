package com.belbeno.util;

import java.util.TimeZone;

/**
 * The time zones that the console offers for schedules and reports.
 */
public enum DisplayTimeZone
{
    PACIFIC_MIDWAY("Pacific/Midway"),
    PACIFIC_HONOLULU("Pacific/Honolulu"),
    AMERICA_ANCHORAGE("America/Anchorage"),
    AMERICA_LOS_ANGELES("America/Los_Angeles"),
    AMERICA_PHOENIX("America/Phoenix"),
    AMERICA_DENVER("America/Denver"),
    AMERICA_CHICAGO("America/Chicago"),
    AMERICA_MEXICO_CITY("America/Mexico_City"),
    AMERICA_NEW_YORK("America/New_York"),
    AMERICA_BOGOTA("America/Bogota"),
    AMERICA_HALIFAX("America/Halifax"),
    AMERICA_ST_JOHNS("America/St_Johns"),
    AMERICA_SAO_PAULO("America/Sao_Paulo"),
    AMERICA_ARGENTINA_BUENOS_AIRES("America/Argentina/Buenos_Aires"),
    ATLANTIC_SOUTH_GEORGIA("Atlantic/South_Georgia"),
    ATLANTIC_AZORES("Atlantic/Azores"),
    UTC("UTC"),
    EUROPE_LONDON("Europe/London"),
    EUROPE_PARIS("Europe/Paris"),
    EUROPE_BERLIN("Europe/Berlin"),
    AFRICA_JOHANNESBURG("Africa/Johannesburg"),
    EUROPE_ATHENS("Europe/Athens"),
    EUROPE_MOSCOW("Europe/Moscow"),
    ASIA_DUBAI("Asia/Dubai"),
    ASIA_TEHRAN("Asia/Tehran"),
    ASIA_KARACHI("Asia/Karachi"),
    ASIA_KOLKATA("Asia/Kolkata"),
    ASIA_KATHMANDU("Asia/Kathmandu"),
    ASIA_DHAKA("Asia/Dhaka"),
    ASIA_BANGKOK("Asia/Bangkok"),
    ASIA_SINGAPORE("Asia/Singapore"),
    ASIA_SHANGHAI("Asia/Shanghai"),
    ASIA_TOKYO("Asia/Tokyo"),
    AUSTRALIA_ADELAIDE("Australia/Adelaide"),
    AUSTRALIA_SYDNEY("Australia/Sydney"),
    PACIFIC_NOUMEA("Pacific/Noumea"),
    PACIFIC_AUCKLAND("Pacific/Auckland");

    private final String m_timeZoneID;

    DisplayTimeZone(String timeZoneID)
    {
        m_timeZoneID = timeZoneID;
    }

    public String getTimeZoneID()
    {
        return m_timeZoneID;
    }

    public TimeZone getTimeZone()
    {
        return TimeZone.getTimeZone(m_timeZoneID);
    }

    /**
     * Returns the display time zone of the time zone's ID, or null when it is not offered.
     */
    public static DisplayTimeZone getDisplayTimeZone(TimeZone timeZone)
    {
        for (DisplayTimeZone displayTimeZone : values())
        {
            if (displayTimeZone.m_timeZoneID.equals(timeZone.getID()))
                return displayTimeZone;
        }
        return null;
    }
}
