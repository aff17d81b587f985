/*
 * Builds a typed attribute condition from string input. It first rejects null arguments, then
 * picks the string, positive-number or date subclass by condition type. For the last two it
 * converts the value text to a long before calling the constructor. Parse and validation failures
 * surface as IllegalArgumentException, with the attribute name in most messages.
 */
package com.belbeno.nexpose.datastore.filter;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class FilterAttributeConditionFactory {

	public static IFilterAttributeCondition<? extends Object> createFilterAttributeCondition(final String attributeName, final String attributeValue, final FilterConditionType conditionType, final Matcher matchType){
		if(attributeName == null){
			throw new IllegalArgumentException("The filter attribute name cannot be null");
		}		
		if(attributeValue == null){
			throw new IllegalArgumentException("The filter attribute value for " + attributeName + " cannot be null");
		}
		if(conditionType == null){
			throw new IllegalArgumentException("The filter condition type for " + attributeName + " cannot be null");
		} 
		if(matchType == null){
			throw new IllegalArgumentException("The match type for " + attributeName + " cannot be null");
		}
		FilterAttributeCondition<? extends Object> conditionFilterInfo = null;
		if(conditionType == FilterConditionType.STRING){
			conditionFilterInfo = new StringFilterAttributeCondition(attributeName, attributeValue, matchType);
		} else if(conditionType == FilterConditionType.POSITIVE_NUMBER){
			// Text such as "42" becomes 42L, while "abc" fails inside getLongValue before any
			// condition is constructed.
			conditionFilterInfo = new PositiveNumberFilterAttributeCondition(attributeName, getLongValue(attributeName, attributeValue), matchType);
		} else if(conditionType == FilterConditionType.DATE_TIME){
			conditionFilterInfo = new DateFilterAttributeCondition(attributeName, getDateTime(attributeName, attributeValue), matchType);
		} else {
			// With the three current FilterConditionType constants, this branch is not reached.
			throw new IllegalArgumentException("The Requested filter condition type " + conditionType + " cannot be handled by the factory");
		}
		return conditionFilterInfo;
	}
	
	private static long getLongValue(final String attributeName, final String attributeValue){
		try{
			return Long.parseLong(attributeValue);
		} catch(NumberFormatException nfe){
			throw new IllegalArgumentException("The value " + attributeValue + " for " + attributeName + " is not a valid long type");
		}
		
	}
	
	private static long getDateTime(final String attributeName, final String attributeValue){
		// -1 is only an initial value, because every path below either assigns result or throws.
		long result = -1;
		try{
			// A plain number is taken as epoch milliseconds, so "1000" gives 1000 directly without
			// any calendar parsing.
			result = Long.parseLong(attributeValue);
		} catch(NumberFormatException nfe){
			try{
				// Otherwise the text is parsed as an XML Schema lexical calendar value and
				// converted to milliseconds since the epoch. An IllegalArgumentException from
				// malformed text is rethrown with the attribute name.
				GregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(attributeValue).toGregorianCalendar();
				result = cal.getTimeInMillis();
			} catch (DatatypeConfigurationException e) {
				throw new IllegalArgumentException("The value " + attributeValue + " for " + attributeName + " must be either in epoch in milliseconds time or ISO-8601 format");
			} catch (IllegalArgumentException iae){
				throw new IllegalArgumentException("The value " + attributeValue + " is not a valid date type for the " + attributeName + " attribute");
			}
		}
		return result;
	}

}
