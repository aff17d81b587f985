/*
 * Carries a from and to long pair as an inclusive filter condition, stored as given with no check
 * on their order.
 */
package com.belbeno.nexpose.datastore.filter;

public class DateAddedFilterCondition extends FilterCondition{
	
	private long m_from;
	private long m_to;
	
	public DateAddedFilterCondition(long from, long to){
		super(true);
		m_from = from;
		m_to = to;
	}
	
	public long getFrom(){
		return m_from;
	}
	
	public long getTo(){
		return m_to;
	}

}
