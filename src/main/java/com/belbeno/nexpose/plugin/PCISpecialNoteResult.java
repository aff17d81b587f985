/*
 * Holds the PCI severity level, the CVSS score to record with it and the note text, all set once
 * in the constructor and exposed only through getters.
 */
package com.belbeno.nexpose.plugin;

public class PCISpecialNoteResult {
	private int m_pciSeverity;
	private double m_pciCVSSScore;
	private String m_pciColumnNote;
	
	public PCISpecialNoteResult(int pciSeverity, double pciCVSSScore, String pciColumnNote) {
		this.m_pciSeverity = pciSeverity;
		this.m_pciCVSSScore = pciCVSSScore;
		this.m_pciColumnNote = pciColumnNote;
	}
	
	public int getPCISeverity() {
		return this.m_pciSeverity;
	}
	
	public double getPCICVSSScore() {
		return this.m_pciCVSSScore;
	}
	
	public String getPCIColumnNote() {
		return this.m_pciColumnNote;
	}
}
