package com.belbeno.scheduler;

import java.util.Calendar;

/**
 * The kinds of repeating schedules, each with the code that a repeater reports and the string that
 * users and the API name it by.
 */
public enum ScheduleType
{
   UNDEFINED("U", "undefined"),
   HOURLY("H", "hourly"),
   DAILY("D", "daily"),
   WEEKLY("W", "weekly"),
   MONTHLY_DATE("MT", "monthly-date"),
   MONTHLY_DAY("MD", "monthly-day");

   private final String m_code;
   private final String m_parseString;

   ScheduleType(String code, String parseString)
   {
      m_code = code;
      m_parseString = parseString;
   }

   public String getCode()
   {
      return m_code;
   }

   public String getParseString()
   {
      return m_parseString;
   }

   /**
    * @return the type that the string names, ignoring case, or null.
    */
   public static ScheduleType parse(String parseString)
   {
      for (ScheduleType type : values())
         if (type.m_parseString.equalsIgnoreCase(parseString))
            return type;
      return null;
   }

   /**
    * @return the type with the code, or UNDEFINED.
    */
   public static ScheduleType parseCode(String code)
   {
      for (ScheduleType type : values())
         if (type.m_code.equals(code))
            return type;
      return UNDEFINED;
   }

   /**
    * @return a repeater of this type that starts at the start time, runs every interval units of
    * the type and not after the end time, if one is given.
    * @throws IllegalStateException for UNDEFINED.
    */
   public Repeater getRepeater(Calendar startTime, Calendar endTime, int interval)
   {
      switch (this)
      {
         case HOURLY:
            return new HourlyRepeater(startTime, endTime, interval);
         case DAILY:
            return new DailyRepeater(startTime, endTime, interval);
         case WEEKLY:
            return new WeeklyRepeater(startTime, endTime, interval);
         case MONTHLY_DATE:
            return new MonthlyRepeater(startTime, endTime, interval, true);
         case MONTHLY_DAY:
            return new MonthlyRepeater(startTime, endTime, interval, false);
         default:
            throw new IllegalStateException("No repeater for schedule type " + this);
      }
   }
}
