package com.belbeno.scheduler;

import java.util.Calendar;

/**
 * Repeats every interval weeks.
 */
public class WeeklyRepeater extends Repeater
{
   private static final long serialVersionUID = 1L;

   public WeeklyRepeater(Calendar startTime, int interval)
   {
      this(startTime, null, interval);
   }

   public WeeklyRepeater(Calendar startTime, Calendar notValidAfter, int interval)
   {
      super(startTime, notValidAfter, interval);
   }

   @Override
   public String getScheduleType()
   {
      return ScheduleType.WEEKLY.getCode();
   }

   @Override
   protected Calendar advance(Calendar run, int count)
   {
      Calendar next = (Calendar) run.clone();
      next.add(Calendar.WEEK_OF_YEAR, count * getInterval());
      return next;
   }
}
