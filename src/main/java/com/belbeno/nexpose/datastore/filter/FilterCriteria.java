/*
 * Ordered list of filter conditions, kept in insertion order and exposed through an iterator.
 * Calling reset empties it so the same instance can be refilled. Duplicate and null entries are
 * stored as given.
 */
package com.belbeno.nexpose.datastore.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterCriteria {

	private List<IFilterCondition> m_conditions;
	
	public FilterCriteria(){
		m_conditions = new ArrayList<IFilterCondition>();
	}
	
	public void reset(){
		m_conditions.clear();
	}
	
	public int size(){
		return m_conditions.size();
	}
	
	public void add(IFilterCondition filterCondition){
		m_conditions.add(filterCondition);
	}
	
	public Iterator<IFilterCondition> conditions(){
		return m_conditions.iterator();
	}
	
}
