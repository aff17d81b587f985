/*
 * Holds the shared state for attribute conditions: a name, a match type and a hash set of values.
 * Subclasses compare their input against this state in match. Because the values sit in a set,
 * duplicates collapse into one entry.
 */
package com.belbeno.nexpose.datastore.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class FilterAttributeCondition<T> implements IFilterAttributeCondition<T>{
	
	private String m_name;
	private Matcher m_matchType;
	private Set<T> m_values;
	
	protected FilterAttributeCondition(){
		m_values = new HashSet<T>();
	}
	
	public abstract boolean match(final T value);
	
	public void addValues(final Collection<T> attributeValues){
		m_values.addAll(attributeValues);
	}
	
	public void addValue(final T value){
		m_values.add(value);
	}
	
	/**
	 * Returns the backing set itself, not a copy, so any change made through the returned
	 * collection also changes this condition.
	 */
	public Collection<T> getAttributeValues(){
		return m_values;
	}
	
	public String getAttributeName(){
		return m_name;
	}
	
	public void setAttributeName(String name){
		m_name = name;
	}
	
	public Matcher getMatchType(){
		return m_matchType;
	}
	
	public void setMatchType(final Matcher matchType){
		m_matchType = matchType;
	}

}
