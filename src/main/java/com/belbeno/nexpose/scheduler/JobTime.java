/*
 * Pairs a job with the time it next runs and orders pairs by that time, so the earliest sorts
 * first. equals also compares only the times, so two different jobs due at the same moment are
 * equal.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.scheduler.IJob;

import java.util.Calendar;

public class JobTime implements Comparable<Object> {

	public IJob m_job;
	public Calendar m_nextRun;

	public JobTime(final IJob job, final Calendar nextRun) {
		m_job = job;
		m_nextRun = nextRun;
	}

	@Override
	public int compareTo(final Object other) {
		// The cast throws ClassCastException when the argument is not a JobTime.
		final Calendar m_otherCal = ((JobTime)other).m_nextRun;
		if(m_nextRun.before(m_otherCal)) {
			return -1;
		}
		else { if(m_nextRun.after(m_otherCal)) {
			return 1;
		}
		else {
			return 0;
		} }
	}

	@Override
	public boolean equals(final Object other) {
		if(!(other instanceof JobTime)) {
			return false;
		}
		return this.compareTo(other) == 0;
	}

	@Override
	public int hashCode() {
		return m_nextRun.hashCode();
	}
}
