package com.belbeno.nex.nsc.scan;

/**
 * The state that a request asks a running scan to take: paused, running again, or stopped.
 */
public enum ScanStatus
{
	PAUSED,
	RUNNING,
	STOPPED
}
