package com.belbeno.scheduler;

import java.util.Calendar;

/**
 * Repeats every interval days.
 */
public class DailyRepeater extends Repeater
{
   private static final long serialVersionUID = 1L;

   public DailyRepeater(Calendar startTime, int interval)
   {
      this(startTime, null, interval);
   }

   public DailyRepeater(Calendar startTime, Calendar notValidAfter, int interval)
   {
      super(startTime, notValidAfter, interval);
   }

   @Override
   public String getScheduleType()
   {
      return ScheduleType.DAILY.getCode();
   }

   @Override
   protected Calendar advance(Calendar run, int count)
   {
      Calendar next = (Calendar) run.clone();
      next.add(Calendar.DAY_OF_YEAR, count * getInterval());
      return next;
   }
}
