/*
 * Wraps a blackout's integer id and stores it both in its own field and in the inherited m_id.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

public class ScanBlackoutID extends TypeSafeIntegerID {
	
	private Integer m_blackoutID;
	
	public ScanBlackoutID(Integer blackoutID) {
		this.m_blackoutID = blackoutID;
		m_id = blackoutID;
	}

	public Integer getBlackoutID() {
		return m_blackoutID;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException when the object was built with a null id.
		return getBlackoutID().toString();
	}
}
