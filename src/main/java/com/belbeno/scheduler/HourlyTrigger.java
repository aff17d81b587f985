package com.belbeno.scheduler;

import java.util.Calendar;

import org.quartz.DateBuilder.IntervalUnit;

/**
 * Fires every interval hours, as its repeater runs.
 */
public class HourlyTrigger extends AbstractQuartzTrigger
{
   private static final long serialVersionUID = 1L;

   public HourlyTrigger(String name, String group, Calendar start, Calendar end, IntervalUnit unit, int interval, Repeater repeater)
   {
      super(name, group, start, end, unit, interval, repeater);
   }
}
