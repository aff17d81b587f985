package com.belbeno.scheduler;

import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;

import java.text.ParseException;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Reads repeaters from the attributes of schedule elements: type (hourly, daily, weekly,
 * monthly-date or monthly-day), interval, start and notValidAfter, the times in ISO 8601 and GMT.
 */
public final class RepeaterImporter
{
   private RepeaterImporter()
   {
   }

   public static Repeater parseRepeater(Attributes attributes, Locator locator) throws SAXParseException
   {
      ScheduleType type = ScheduleType.parse(attributes.getValue("type"));
      if (type == null || type == ScheduleType.UNDEFINED)
         throw new SAXParseException("Invalid schedule type: " + attributes.getValue("type"), locator);
      int interval;
      try
      {
         interval = Integer.parseInt(attributes.getValue("interval"));
      }
      catch (NumberFormatException e)
      {
         throw new SAXParseException("Invalid schedule interval: " + attributes.getValue("interval"), locator, e);
      }
      return type.getRepeater(parseTime(attributes, "start", true, locator), parseTime(attributes, "notValidAfter", false, locator), interval);
   }

   /**
    * Reads a repeater that runs once, at the start time.
    */
   public static Repeater parseAdHocRepeater(Attributes attributes, Locator locator) throws SAXParseException
   {
      return new DailyRepeater(parseTime(attributes, "start", true, locator), 0);
   }

   private static Calendar parseTime(Attributes attributes, String name, boolean required, Locator locator) throws SAXParseException
   {
      String value = attributes.getValue(name);
      if (value == null || value.isEmpty())
      {
         if (required)
            throw new SAXParseException("The schedule has no " + name + " time.", locator);
         return null;
      }
      DateFormatISO8601 format = new DateFormatISO8601();
      format.setTimeZone(TimeUtils.GMT);
      Calendar time = Calendar.getInstance();
      try
      {
         time.setTime(format.parse(value));
      }
      catch (ParseException e)
      {
         throw new SAXParseException("Invalid schedule " + name + " time: " + value, locator, e);
      }
      return time;
   }
}
