/*
 * Equality-only condition over non-empty strings. Null or empty values throw when added and simply
 * fail to match when tested. Any match type other than EQUALS is refused.
 */
package com.belbeno.nexpose.datastore.filter;

public class StringFilterAttributeCondition extends FilterAttributeCondition<String> {

	public StringFilterAttributeCondition(final String attributeName, final String value, final Matcher matchType){
		addValue(value);
		setAttributeName(attributeName);
		setMatchType(matchType);
	}
	
	@Override
	public void addValue(final String value){
		if(value == null || value.isEmpty()){
			throw new IllegalArgumentException("The filter attribute value " + value + " is not a valid string");
		} 
		super.addValue(value);
	}

	@Override
	public boolean match(final String value) {
		if(value != null && !value.isEmpty()){
			Matcher matchType = getMatchType();
			if(matchType == Matcher.EQUALS){
				// Matching is exact and case-sensitive because it relies on String equality in the
				// set, so "Abc" does not match a stored "abc".
				return getAttributeValues().contains(value);
			}
		}
		return false;
	}

	@Override
	public void setMatchType(Matcher matchType){
		if(matchType == null || matchType != Matcher.EQUALS){
			throw new IllegalArgumentException("The requested match type " + matchType + " is not supported by " + StringFilterAttributeCondition.class.getName());
		}
		super.setMatchType(matchType);
	}
}
