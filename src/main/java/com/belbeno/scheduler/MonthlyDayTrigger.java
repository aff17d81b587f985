package com.belbeno.scheduler;

import java.util.Calendar;

import org.quartz.DateBuilder.IntervalUnit;

/**
 * Fires on a day of the week every interval months, as its repeater runs.
 */
public class MonthlyDayTrigger extends AbstractQuartzTrigger
{
   private static final long serialVersionUID = 1L;

   public MonthlyDayTrigger(String name, String group, Calendar start, Calendar end, IntervalUnit unit, int interval, Repeater repeater)
   {
      super(name, group, start, end, unit, interval, repeater);
   }
}
