package com.belbeno.scheduler;

import java.util.Calendar;

import org.quartz.DateBuilder.IntervalUnit;

/**
 * Fires every interval days, as its repeater runs.
 */
public class DailyTrigger extends AbstractQuartzTrigger
{
   private static final long serialVersionUID = 1L;

   public DailyTrigger(String name, String group, Calendar start, Calendar end, IntervalUnit unit, int interval, Repeater repeater)
   {
      super(name, group, start, end, unit, interval, repeater);
   }
}
