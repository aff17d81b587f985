package com.belbeno.scheduler;

import java.util.Calendar;

import org.quartz.DateBuilder.IntervalUnit;

/**
 * Fires on a date every interval months, as its repeater runs.
 */
public class MonthlyDateTrigger extends AbstractQuartzTrigger
{
   private static final long serialVersionUID = 1L;

   public MonthlyDateTrigger(String name, String group, Calendar start, Calendar end, IntervalUnit unit, int interval, Repeater repeater)
   {
      super(name, group, start, end, unit, interval, repeater);
   }
}
