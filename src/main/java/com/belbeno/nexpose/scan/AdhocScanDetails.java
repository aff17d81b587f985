/*
 * Mutable holder for an ad hoc scan's template ID, template name and engine ID; the constructor
 * sets all three and each setter can replace one later.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.scan.ScanTemplateID;

public class AdhocScanDetails {
	private ScanTemplateID m_scanTemplateID;
	private String m_scanTemplateName;
	/**
	 * Primitive int, so it is never null; the row mapper stores 0 for a SQL NULL column.
	 */
	private int m_scanEngineID;
	
	public AdhocScanDetails(ScanTemplateID templateID, String scanTemplateName, int scanEngineID) {
		m_scanTemplateID = templateID;
		m_scanTemplateName = scanTemplateName;
		m_scanEngineID = scanEngineID;
	}
	
	public ScanTemplateID getScanTemplateID() { return m_scanTemplateID; }
	public void setScanTemplateID(ScanTemplateID scanTemplateID) { this.m_scanTemplateID = scanTemplateID; }
	
	public String getScanTemplateName() { return m_scanTemplateName; }
	public void setScanTemplateName(String scanTemplateName) { this.m_scanTemplateName = scanTemplateName; }
	
	public int getScanEngineID() { return m_scanEngineID; }
	public void setScanEngineID(int scanEngineID) { this.m_scanEngineID = scanEngineID; }
}
