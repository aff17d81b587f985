package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;

/**
 * Operational model implementation of a calendar blackout: a blackout repeater bound to a site.
 */
public class CalendarBlackoutRepeater extends BlackoutRepeater
	{
	//
	// Private members
	//
	
	private SiteID m_siteID;
	private String m_siteName;

	//
	// Constructor.
	//

    /**
     * CalendarBlackoutRepeater constructor.
     * @param repeater Plain repeater used for operational schedule.
     * @param siteID Site ID the blackout applies to.
     * @param siteName Site name for use with UI rendering of this object.
     */
    public CalendarBlackoutRepeater(Repeater repeater, SiteID siteID, String siteName) {
    	super(repeater);
    	m_siteID = siteID;
    	m_siteName = siteName;
    }

    //
	// CalendarBlackout Specific Implementation.
	//

	/**
	 * Site ID that this blackout applies to.
	 */
	public SiteID getSiteID() { return m_siteID; }

	/**
	 * Site name for use with the UI.
	 */
	public String getSiteName() { return m_siteName; }

	/**
	 * CalendarBlackoutRepeater always uses the same reserved code.
	 */
	@Override
	public String getScheduleType() {
		return ScheduleType.UNDEFINED.getCode();
	}

	/**
	 * Converts object to human-readable format.
	 */
	@Override
	public String toString() {
		// Wraps the repeater's own text, as in [CalendarBlackoutRepeater for SiteID "12" ...]. The
		// 40 spare chars cover the prefix. The site ID must be non-null.
		String str = super.toString();
		StringBuilder sbOut = new StringBuilder(str.length() + 40);

		sbOut.append("[CalendarBlackoutRepeater for SiteID \"");
		sbOut.append(getSiteID().getID());
		sbOut.append("\" ");
		sbOut.append(str);
		sbOut.append(']');

		return sbOut.toString();
	}

	/**
	 * Compares this object to the specified object. The result is true if and only if the argument is
	 * a CalendarBlackoutRepeater of the same class, equal as a repeater and with the same non-null site ID.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// Exact class match, so an instance of a subclass is never equal to this one.
		if (obj == null || getClass() != obj.getClass())
			return false;

		if (!super.equals(obj))
			return false;

		CalendarBlackoutRepeater that = (CalendarBlackoutRepeater) obj;

		// Only the site ID is compared, not the name. With a null site ID only the same instance
		// compares equal.
		return m_siteID != null && m_siteID.equals(that.m_siteID);
	}
	
	/**
	 * Hash impl for this type.
	 */
	@Override
	public int hashCode() {
		// Hashes the site ID that equals compares, not the name, so the site ID must be non-null here.
		int result = super.hashCode();
		result = 31 * result + m_siteID.hashCode();
		return result;
	}
}
