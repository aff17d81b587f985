package com.belbeno.nexpose.scheduler;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * This class prevents Nexpose from using Strings for Timezone identifiers.
 */
public class TimezoneID extends TypeSafeStringID {

  /**
   * Not checked; any string, including null, is accepted.
   */
  private String m_timezoneID;

  /**
   * Take an input timezone ID
   * 
   * @param timezoneID
   */
  public TimezoneID(String timezoneID) {
    m_timezoneID = timezoneID;
  }

  /**
   * Get the current ID
   */
  @Override
  public String getID() {
    return m_timezoneID;
  }

  /**
   * Cast the TimezoneID to a java String
   */
  @Override
  public String toString() {
    // Returns the raw ID, so it is null when the ID is null.
    return getID();
  }
}
