/*
 * Matches a Long against one or more stored Long bounds. Null values are refused, and so is any
 * match type outside the five comparison kinds. With EQUALS the input must be in the value set.
 * With the other types the input matches when the comparison holds against any one stored value.
 */
package com.belbeno.nexpose.datastore.filter;

import java.util.Collection;

public class DateFilterAttributeCondition extends FilterAttributeCondition<Long> {

	public DateFilterAttributeCondition(final String attributeName, final long value, final Matcher matchType){
		addValue(value);
		setAttributeName(attributeName);
		setMatchType(matchType);
	}
	
	@Override
	public boolean match(final Long value){
		if(value == null){
			return false;
		}
		Matcher matchType = getMatchType();
		Collection<Long> values = getAttributeValues();
		if(matchType == Matcher.EQUALS){
			return values.contains(value);
		} else {
			// One stored value that satisfies the comparison is enough. With values {10, 20} and
			// LESS, an input of 15 matches because 15 < 20.
			for(Long v : values){
				if(matchType == Matcher.LESS_EQUAL){
					if(value <= v){
						return true;
					}
				} else if(matchType == Matcher.LESS){
					if(value < v){
						return true;
					}
				} else if(matchType == Matcher.GREATER_EQUAL){
					if(value >= v){
						return true;
					}
				} else if(matchType == Matcher.GREATER){
					if(value > v){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void addValue(Long value){
		if(value == null){
			throw new IllegalArgumentException("The filter attribute value cannot be null");
		}
		super.addValue(value);
	}
	
	@Override
	public void setMatchType(final Matcher matchType){
		// All five Matcher constants are listed here, so in practice only a null match type is
		// rejected.
		if(matchType == null || 
		   matchType != Matcher.EQUALS && matchType != Matcher.LESS && matchType != Matcher.GREATER &&
		   matchType != Matcher.LESS_EQUAL && matchType != Matcher.GREATER_EQUAL){
			throw new IllegalArgumentException("The requested match type " + matchType + " is not supported by " + DateFilterAttributeCondition.class.getName());
		}
		super.setMatchType(matchType);
	}
	
}
