/*
 * Contract for a named attribute condition: a collection of values, a match type, and match, which
 * tests one input against them. Implementations may reject values or match types by throwing.
 */
package com.belbeno.nexpose.datastore.filter;

import java.util.Collection;

public interface IFilterAttributeCondition<T> {
	
	public boolean match(final T t);
	
	public void addValues(final Collection<T> attributeValues);
	
	public void addValue(final T value);
	
	public String getAttributeName();
	
	public void setAttributeName(String attributeName);
	
	public Collection<T> getAttributeValues();
	
	public void setMatchType(final Matcher matchType);
	
	public Matcher getMatchType();

}
