package com.belbeno.scheduler;

import java.util.Calendar;

/**
 * Repeats every interval seconds.
 */
public class SecondRepeater extends Repeater
{
   private static final long serialVersionUID = 1L;

   public SecondRepeater(Calendar startTime, int interval)
   {
      this(startTime, null, interval);
   }

   public SecondRepeater(Calendar startTime, Calendar notValidAfter, int interval)
   {
      super(startTime, notValidAfter, interval);
   }

   @Override
   public String getScheduleType()
   {
      return ScheduleType.UNDEFINED.getCode();
   }

   @Override
   protected Calendar advance(Calendar run, int count)
   {
      Calendar next = (Calendar) run.clone();
      next.add(Calendar.SECOND, count * getInterval());
      return next;
   }
}
