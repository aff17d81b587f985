/*
 * Base for conditions that carry an inclusive flag, which is true unless a subclass passes false,
 * and that return false from showCPEName.
 */
package com.belbeno.nexpose.datastore.filter;

public abstract class FilterCondition implements IFilterCondition {

	private boolean m_inclusive;

	protected FilterCondition() {
		this(true);
	}

	protected FilterCondition(boolean inclusive) {
		m_inclusive = inclusive;
	}

	public boolean isInclusive() {
		return m_inclusive;
	}
	
	public boolean showCPEName(){
		return false;
	}
}
