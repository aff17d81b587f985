package com.belbeno.nexpose.nsc.scheduler;

import java.util.Calendar;
import java.util.Date;

/**
 * This is a class for comparing dates against the current time.
 */
public class DateComparator {


  public boolean isAfter(Date startDate) {
    Calendar cal = Calendar.getInstance();
    Date now = new Date(cal.getTimeInMillis());

    boolean result = false;
    // A null date is never after now.
    if (startDate != null && now.after(startDate)) {
      result = true;
    }
    return result;
  }

  /**
   * This is also true when startDate is null or equal to now.
   */
  public boolean isBefore(Date startDate) {
    return !isAfter(startDate);
  }

}
