/*
 * Enumerates the kinds of scheduler jobs: scan start, resume and pause, scan chains, blackouts,
 * and ad hoc scans.
 */
package com.belbeno.nexpose.scheduler;

public enum JobTypes {

	START_SCAN,
	RESUME_SCAN,
	PAUSE_SCAN,
	START_SCAN_CHAIN,
	BLACKOUT_JOB,
	BLACKOUT_FINISH_JOB,
    START_ADHOC_SCAN
}
