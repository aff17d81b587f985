package com.belbeno.scheduler;

import java.util.Calendar;

/**
 * Repeats every interval hours.
 */
public class HourlyRepeater extends Repeater
{
   private static final long serialVersionUID = 1L;

   public HourlyRepeater(Calendar startTime, int interval)
   {
      this(startTime, null, interval);
   }

   public HourlyRepeater(Calendar startTime, Calendar notValidAfter, int interval)
   {
      super(startTime, notValidAfter, interval);
   }

   @Override
   public String getScheduleType()
   {
      return ScheduleType.HOURLY.getCode();
   }

   @Override
   protected Calendar advance(Calendar run, int count)
   {
      Calendar next = (Calendar) run.clone();
      next.add(Calendar.HOUR_OF_DAY, count * getInterval());
      return next;
   }
}
