/*
 * String ID naming a silo's ICS feed subscription; getScheduleExportID and toString both return
 * the raw string that the silo setting stores.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

public class ScheduleExportUID extends TypeSafeStringID
{
	public ScheduleExportUID(String scheduleExportUIDString)
	{
		super(scheduleExportUIDString);
	}

	public String getScheduleExportID()
	{
		return (String)super.getID();
	}

	@Override
	public String toString()
	{
		return getScheduleExportID();
	}
}
