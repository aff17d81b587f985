package com.belbeno.scheduler;

import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Trigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Turns repeaters into the Quartz triggers that fire when they run.
 */
public final class RepeaterConverter
{
   private RepeaterConverter()
   {
   }

   /**
    * @return a trigger that fires once for a repeater of no interval, else one of the kind of the
    * repeater (that a wrapper wraps).
    */
   public static Trigger convert(String name, String group, Repeater repeater)
   {
      Repeater base = repeater;
      while (base instanceof RepeaterWrapper)
         base = ((RepeaterWrapper) base).getRepeater();
      if (repeater.getInterval() == 0)
         return new SimpleTriggerImpl(name, group, repeater.getStartTime().getTime());
      if (base instanceof MonthlyRepeater)
      {
         return ((MonthlyRepeater) base).isByDate()
            ? new MonthlyDateTrigger(name, group, repeater.getStartTime(), repeater.getNotValidAfter(), IntervalUnit.MONTH, repeater.getInterval(), repeater)
            : new MonthlyDayTrigger(name, group, repeater.getStartTime(), repeater.getNotValidAfter(), IntervalUnit.MONTH, repeater.getInterval(), repeater);
      }
      if (base instanceof WeeklyRepeater)
         return new WeeklyTrigger(name, group, repeater.getStartTime(), repeater.getNotValidAfter(), IntervalUnit.WEEK, repeater.getInterval(), repeater);
      if (base instanceof DailyRepeater)
         return new DailyTrigger(name, group, repeater.getStartTime(), repeater.getNotValidAfter(), IntervalUnit.DAY, repeater.getInterval(), repeater);
      return new HourlyTrigger(name, group, repeater.getStartTime(), repeater.getNotValidAfter(), IntervalUnit.HOUR, repeater.getInterval(), repeater);
   }
}
