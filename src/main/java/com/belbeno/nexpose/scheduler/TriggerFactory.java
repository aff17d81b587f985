/*
 * Maps each recurrence kind to a concrete scheduler trigger for Quartz. A caller picks a constant
 * and calls buildTrigger. That constant builds a Repeater from the RepeaterFactory constant of the
 * same name, using the same start and every. It then constructs its trigger class with that
 * repeater, a DateBuilder interval unit and every, and attaches a JobKey and the given fire times.
 * Nothing is shared between constants, and each call creates a new Repeater and a new trigger.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.scheduler.DailyTrigger;
import com.belbeno.scheduler.HourlyTrigger;
import com.belbeno.scheduler.MonthlyDateTrigger;
import com.belbeno.scheduler.MonthlyDayTrigger;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.WeeklyTrigger;

import java.util.Calendar;

import org.quartz.DateBuilder;
import org.quartz.JobKey;
import org.quartz.Trigger;

/**
 * Build a Trigger based on this recurrence.
 */
public enum TriggerFactory
{
    /**
     * Each constant pairs the RepeaterFactory constant of the same name with a trigger type and
     * interval unit.
     */
    SECONDS {
        @Override
        public Trigger buildTrigger( String triggerName, String jobName, Calendar start,
                Calendar nextFireTime, Calendar previousFireTime, int every)
        {
            // The Repeater is built first because the trigger constructor takes it as its last
            // argument, alongside the same start and every.
            Repeater repeater = RepeaterFactory.SECONDS.buildRepeater(start, null, every);
            // HourlyTrigger is used here too, so IntervalUnit.SECOND is what sets this apart from
            // HOURLY: with every = 30 the step is 30 seconds rather than 30 hours.
            HourlyTrigger trigger = new HourlyTrigger(jobName, triggerName, start,
                    null, DateBuilder.IntervalUnit.SECOND, every, repeater);
            // JobKey takes name then group, so jobName becomes the key name and triggerName its
            // group.
            trigger.setJobKey(new JobKey(jobName, triggerName));
            // Fire times are copied from the arguments, not derived from start and every.
            trigger.setNextFireTime(nextFireTime.getTime());
            // previousFireTime must be non-null even for a trigger that has never fired, since
            // getTime() is called on it without a check.
            trigger.setPreviousFireTime(previousFireTime.getTime());
            // The result is a new trigger on each call, and nothing is cached on the constant.
            return trigger;
        }
    },
    HOURLY {
        @Override
        public Trigger buildTrigger( String triggerName, String jobName, Calendar start,
                Calendar nextFireTime, Calendar previousFireTime, int every)
        {
            Repeater repeater = RepeaterFactory.HOURLY.buildRepeater(start, null, every);
            // These are the same steps as SECONDS but with IntervalUnit.HOUR, so every = 6 gives a
            // six-hour step.
            HourlyTrigger trigger = new HourlyTrigger(jobName, triggerName, start,
                    null, DateBuilder.IntervalUnit.HOUR, every, repeater);
            trigger.setJobKey(new JobKey(jobName, triggerName));
            trigger.setNextFireTime(nextFireTime.getTime());
            trigger.setPreviousFireTime(previousFireTime.getTime());
            return trigger;
        }
    },
    DAILY {
        @Override
        public Trigger buildTrigger( String triggerName, String jobName, Calendar start,
                Calendar nextFireTime, Calendar previousFireTime, int every)
        {
            Repeater repeater = RepeaterFactory.DAILY.buildRepeater(start, null, every);
            // DailyTrigger counts in DAY units, so every = 7 steps seven days, but that is still a
            // DailyTrigger, not the WeeklyTrigger built by WEEKLY.
            DailyTrigger trigger = new DailyTrigger(jobName, triggerName, start,
                    null, DateBuilder.IntervalUnit.DAY, every, repeater);
            trigger.setJobKey(new JobKey(jobName, triggerName));
            trigger.setNextFireTime(nextFireTime.getTime());
            trigger.setPreviousFireTime(previousFireTime.getTime());
            return trigger;
        }
    },
    WEEKLY {
        @Override
        public Trigger buildTrigger( String triggerName, String jobName, Calendar start,
                Calendar nextFireTime, Calendar previousFireTime, int every)
        {
            Repeater repeater = RepeaterFactory.WEEKLY.buildRepeater(start, null, every);
            // WeeklyTrigger with IntervalUnit.WEEK, so every = 2 steps two weeks at a time.
            WeeklyTrigger trigger = new WeeklyTrigger(jobName, triggerName, start,
                    null, DateBuilder.IntervalUnit.WEEK, every, repeater);
            trigger.setJobKey(new JobKey(jobName, triggerName));
            trigger.setNextFireTime(nextFireTime.getTime());
            trigger.setPreviousFireTime(previousFireTime.getTime());
            return trigger;
        }
    },
    MONTHLY_DAY  {
        @Override
        public Trigger buildTrigger( String triggerName, String jobName, Calendar start,
                Calendar nextFireTime, Calendar previousFireTime, int every)
        {
            Repeater repeater = RepeaterFactory.MONTHLY_DAY.buildRepeater(start, null, every);
            // MONTHLY_DAY and MONTHLY_DATE both pass IntervalUnit.MONTH, so the trigger class and
            // RepeaterFactory constant, not the unit, tell the two monthly rules apart.
            MonthlyDayTrigger trigger = new MonthlyDayTrigger(jobName, triggerName, start,
                    null, DateBuilder.IntervalUnit.MONTH, every, repeater);
            trigger.setJobKey(new JobKey(jobName, triggerName));
            trigger.setNextFireTime(nextFireTime.getTime());
            trigger.setPreviousFireTime(previousFireTime.getTime());
            return trigger;
        }
    },
    MONTHLY_DATE  {
        @Override
        public Trigger buildTrigger( String triggerName, String jobName, Calendar start,
                Calendar nextFireTime, Calendar previousFireTime, int every)
        {
            Repeater repeater = RepeaterFactory.MONTHLY_DATE.buildRepeater(start, null, every);
            // This matches MONTHLY_DAY apart from MonthlyDateTrigger and
            // RepeaterFactory.MONTHLY_DATE; every = 3 steps three months.
            MonthlyDateTrigger trigger = new MonthlyDateTrigger(jobName, triggerName, start,
                    null, DateBuilder.IntervalUnit.MONTH, every, repeater);
            trigger.setJobKey(new JobKey(jobName, triggerName));
            trigger.setNextFireTime(nextFireTime.getTime());
            trigger.setPreviousFireTime(previousFireTime.getTime());
            return trigger;
        }
    };


    /**
     * Builds a trigger with no end time (null) that repeats every "every" units from start.
     * nextFireTime and previousFireTime must not be null, because getTime() is called on both. The
     * same "every" value goes to both the Repeater and the trigger.
     */
    public abstract Trigger buildTrigger( 
            String triggerName,
            String jobName, 
            Calendar start, 
            Calendar nextFireTime, 
            Calendar previousFireTime,
            int every);
}
