/*
 * Describes a scheduled job for one silo that repeats every 24 hours from midnight of the day it
 * is constructed. The job holds only its schedule and silo, and its identity rests on the silo.
 * The unique ID and display name append the silo ID's string form, and equality compares silo IDs.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.tenant.ISiloJob;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.Schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Job that will happen daily to make sure dynamic asset group membership is correct.
 */
public class DailyAssetGroupUpdateJob implements ISiloJob {
    private Schedule m_schedule;

    private SiloID m_siloID;

    /**
     * The calendar starts at the current local date and time, and then its time-of-day fields are
     * zeroed. The first run time is therefore today's midnight in the default time zone, which is
     * at or before construction.
     */
    public DailyAssetGroupUpdateJob(SiloID siloID) {
        // Run at midnight for every 24 hour interval
        GregorianCalendar gregorianCalendar = new GregorianCalendar ();
        gregorianCalendar.set (Calendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set (Calendar.MINUTE, 0);
        gregorianCalendar.set (Calendar.SECOND, 0);
        gregorianCalendar.set (Calendar.MILLISECOND, 0);

        // Set the repeater to run at the new gregorian calendar and once every 24 hours
        HourlyRepeater repeater = new HourlyRepeater (gregorianCalendar, 24);
            repeater.setEnabled (true);
        this.m_schedule = new Schedule (repeater);

        this.m_siloID = siloID;
    }

    public Schedule getSchedule () {
        return this.m_schedule;
    }

    @Override
    public String getUniqueID () {
        return "DailyAssetGroupUpdateJob-" + this.getSiloID().toString();
    }

    public String getDisplayName () {
        return "Daily asset group updater-" + this.getSiloID().toString();
    }

    @Override
    public SiloID getSiloID () {
        return this.m_siloID;
    }

    @Override
    public int hashCode () {
        // Hashes the unique ID, which is built from the silo ID, so jobs for the same silo hash
        // alike.
        return this.getUniqueID ().hashCode ();
    }

    @Override
    public boolean equals (Object other) {
        if (!(other instanceof DailyAssetGroupUpdateJob)) {
            return false;
        }
        // Two jobs for the same silo are equal whatever their schedules are.
        return this.getSiloID ().equals (((DailyAssetGroupUpdateJob) other).getSiloID ());
    }
}
