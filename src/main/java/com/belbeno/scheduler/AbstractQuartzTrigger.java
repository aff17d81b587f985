package com.belbeno.scheduler;

import java.util.Calendar;
import java.util.Date;

import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.impl.triggers.CalendarIntervalTriggerImpl;

/**
 * A Quartz trigger that fires when a repeater runs. It is kept whole (with its repeater) in the
 * job store.
 */
public abstract class AbstractQuartzTrigger extends CalendarIntervalTriggerImpl
{
   private static final long serialVersionUID = 1L;

   private final Repeater m_repeater;

   protected AbstractQuartzTrigger(String name, String group, Calendar start, Calendar end, IntervalUnit unit, int interval, Repeater repeater)
   {
      super(name, group, start.getTime(), end == null ? null : end.getTime(), unit, interval);
      m_repeater = repeater;
   }

   public Repeater getRepeater()
   {
      return m_repeater;
   }

   @Override
   public Date getFireTimeAfter(Date afterTime)
   {
      Calendar after = Calendar.getInstance();
      after.setTime(afterTime == null ? new Date() : afterTime);
      Calendar next = m_repeater.getNextRunTime(after);
      return next == null || (getEndTime() != null && next.getTime().after(getEndTime())) ? null : next.getTime();
   }

   @Override
   public boolean hasAdditionalProperties()
   {
      return true;
   }
}
