/*
 * Equality-only condition over positive Long values. addValue rejects null values and any value
 * that NumberUtils.isPositive does not accept. setMatchType rejects everything except EQUALS.
 * match succeeds only when the input passes the same positivity test and is already in the value
 * set.
 */
package com.belbeno.nexpose.datastore.filter;

import com.belbeno.util.NumberUtils;

public class PositiveNumberFilterAttributeCondition extends FilterAttributeCondition<Long> {

	public PositiveNumberFilterAttributeCondition(final String attributeName, final long value, final Matcher matchType){
		addValue(value);
		setAttributeName(attributeName);
		setMatchType(matchType);
	}
	
	@Override
	public void addValue(final Long value){
		if(value == null || !NumberUtils.isPositive(value)){
			throw new IllegalArgumentException("The filter attribute value " + value + " is not a valid positive integer");
		}
		super.addValue(value);
	}

	@Override
	public boolean match(final Long value) {		
		// A null or non-positive input is treated as a plain non-match here, while addValue throws
		// for the same input.
		if(value != null && NumberUtils.isPositive(value)){
			Matcher matchType = getMatchType();
			if(matchType == Matcher.EQUALS){
				return getAttributeValues().contains(value);
			}
		}
		return false;
	}

	@Override
	public void setMatchType(Matcher matchType){
		if(matchType == null || matchType != Matcher.EQUALS){
			throw new IllegalArgumentException("The requested match type " + matchType + " is not supported by " + PositiveNumberFilterAttributeCondition.class.getName());
		}
		super.setMatchType(matchType);
	}
}
