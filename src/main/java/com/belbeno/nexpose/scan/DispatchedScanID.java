package com.belbeno.nexpose.scan;

/***
 * DispatchedScanID is an identifier to represent a distributed scan
 */
public class DispatchedScanID {
	protected int m_sengID;
	protected long m_scanID;
	/**
	 * Transient, so the cached text is rebuilt on demand instead of being serialized.
	 */
	protected transient String m_strScanID;
	
	public DispatchedScanID(int sengID, long scanID) {
		m_sengID = sengID;
		m_scanID = scanID;
	}
	
	public int getScanEngineID() {
		return m_sengID;
	}
	
	public long getScanID() {
		return m_scanID;
	}
	
	/**
	 * String form "engineID:scanID", built once and cached.
	 */
	@Override
	public String toString() {
		// Nothing in this class changes the IDs after construction, so the cached text stays
		// valid; engine 3 and scan 42 give "3:42".
		if (m_strScanID == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(Integer.toString(m_sengID));
			sb.append(':');
			sb.append(Long.toString(m_scanID));
			m_strScanID = sb.toString();
		}
		
		return m_strScanID;
	}
}
