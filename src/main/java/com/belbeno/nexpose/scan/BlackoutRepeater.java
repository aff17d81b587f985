/*
 * Wraps a scheduler Repeater, adding a blackout ID and a time zone ID that are set after
 * construction. Equality first requires a BlackoutRepeater and then defers to the wrapper's
 * comparison, so the blackout and time zone IDs play no part in it. The schedule type is always
 * the undefined code.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.nexpose.scheduler.ScanBlackoutID;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.RepeaterWrapper;
import com.belbeno.scheduler.ScheduleType;

/**
 * A repeater with a blackout.
 */
public class BlackoutRepeater extends RepeaterWrapper
	{
	//
	// Constructor.
	//
	
	/**
     * Repeater constructor.
     * @param repeater Associated repeater reference.
     */
    public BlackoutRepeater(Repeater repeater)
    	{
    	super(repeater);
    	}

    //
	// Attributes.
	//
	
	private ScanBlackoutID m_scanBlackoutID;
	private TimezoneID     m_timezoneID;
	
	public ScanBlackoutID getBlackoutID()
		{
		return m_scanBlackoutID;
		}
	
	public void setBlackoutID(ScanBlackoutID blackoutID)
		{
		m_scanBlackoutID = blackoutID;
		}

	public TimezoneID getTimezoneID()
		{
		return m_timezoneID;
		}
	
	public void setTimezoneID(TimezoneID timezoneID)
		{
		m_timezoneID = timezoneID;
		}

	//
	// Overrides.
	//
	
    @Override
	public boolean equals(Object obj)
		{
		if (obj == this)
			return true;
		
		// Any object that is not a BlackoutRepeater is unequal here, whatever super.equals would
		// report.
		if (!(obj instanceof BlackoutRepeater))
			return false;
		
		return super.equals(obj);
		}

	@Override
    public String getScheduleType()
    	{
    	return ScheduleType.UNDEFINED.getCode();
    	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
		{
		return (BlackoutRepeater) super.clone();
		}
    }
