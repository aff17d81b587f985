package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;

/**
 * Operational model implementation of a calendar event: a scan repeater bundled
 * with the site it belongs to.
 */
public class CalendarScanRepeater extends ScanRepeater {
	//
	// Private members
	//

	private SiteID m_siteID;
	private String m_siteName;

	//
	// Constructor.
	//

    /**
     * CalendarScanRepeater constructor.
     * @param repeater Plain repeater used for operational schedule.
     * @param siteID Site ID whose history will be used for the scan.
     * @param siteName Site name for use with UI rendering of this object.
     */
    public CalendarScanRepeater(Repeater repeater, SiteID siteID, String siteName) {
    	super(repeater);
    	m_siteID = siteID;
    	m_siteName = siteName;
    }

    //
	// CalendarScan Specific Implementation.
	//

	/**
	 * Site ID that controls whose history will be included in this calendar scan.
	 */
	public SiteID getSiteID() { return m_siteID; }

	/**
	 * Site name for use with the UI.
	 */
	public String getSiteName() { return m_siteName; }

	/**
	 * Converts object to human-readable format.
	 */
	@Override
	public String toString() {
		// Wraps the repeater's own text, as in [CalendarScanRepeater for SiteID "12" ...]. The
		// site ID must be non-null.
		String str = super.toString();
		StringBuilder sbOut = new StringBuilder(str.length() + 40);

		sbOut.append("[CalendarScanRepeater for SiteID \"");
		sbOut.append(getSiteID().getID());
		sbOut.append("\" ");
		sbOut.append(str);
		sbOut.append(']');

		return sbOut.toString();
	}

	/**
	 * CalendarScanRepeater always uses the same reserved code.
	 */
	@Override
	public String getScheduleType() {
		// Calendar scans always report the UNDEFINED schedule type code.
		return ScheduleType.UNDEFINED.getCode();
	}

	/**
	 * Compares this object to the specified object. The result is true if and only if the argument is
	 * a CalendarScanRepeater of the same class, equal as a repeater and with the same site ID and name.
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

		CalendarScanRepeater that = (CalendarScanRepeater) obj;

		// Null-safe check: two null site IDs count as equal.
		if (m_siteID != null ? !m_siteID.equals(that.m_siteID) : that.m_siteID != null)
			return false;

		// The site name also takes part in equality and is compared null-safely.
		return m_siteName != null ? m_siteName.equals(that.m_siteName) : that.m_siteName == null;
	}

	/**
	 * Hash impl for this type.
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, with 0 for null, so equal objects get equal
		// hashes.
		int result = super.hashCode();
		result = 31 * result + (m_siteID != null ? m_siteID.hashCode() : 0);
		result = 31 * result + (m_siteName != null ? m_siteName.hashCode() : 0);
		return result;
	}
}
