/*
 * Maps each XML filter keyword to the condition type and matcher used to build a datastore filter,
 * so created-before becomes a DATE_TIME comparison with LESS. The name passed to each constant
 * matches its XmlEnumValue string, and getFilterType looks constants up by that name.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.datastore.filter.FilterConditionType;
import com.belbeno.nexpose.datastore.filter.Matcher;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum
public enum FilterType
{
	@XmlEnumValue("name")
	NAME("name", FilterConditionType.STRING, Matcher.EQUALS),
	@XmlEnumValue("state")
	STATE("state", FilterConditionType.STRING, Matcher.EQUALS),
	@XmlEnumValue("id")
	ID("id", FilterConditionType.POSITIVE_NUMBER, Matcher.EQUALS),
	@XmlEnumValue("author")
	AUTHOR("author", FilterConditionType.STRING, Matcher.EQUALS),
	@XmlEnumValue("priority")
	PRIORITY("priority", FilterConditionType.STRING, Matcher.EQUALS),
	@XmlEnumValue("created-before")
	CREATED_BEFORE("created-before", FilterConditionType.DATE_TIME, Matcher.LESS),
	@XmlEnumValue("created-on-or-before")
	CREATED_ON_OR_BEFORE("created-on-or-before", FilterConditionType.DATE_TIME, Matcher.LESS_EQUAL),
	@XmlEnumValue("created-after")
	CREATED_AFTER("created-after", FilterConditionType.DATE_TIME, Matcher.GREATER),
	@XmlEnumValue("created-on-or-after")
	CREATED_ON_OR_AFTER("created-on-or-after", FilterConditionType.DATE_TIME, Matcher.GREATER_EQUAL),
	@XmlEnumValue("device-id")
	DEVICE_ID("device-id", FilterConditionType.POSITIVE_NUMBER, Matcher.EQUALS),
	@XmlEnumValue("assigned")
	ASSIGNED("assigned", FilterConditionType.STRING, Matcher.EQUALS)
	;

	/**
	 * Holds the hyphenated lowercase keyword used in XML, not the Java constant name.
	 */
	private final String m_name;

	private final FilterConditionType m_filterConditionType;

	private final Matcher m_matchType;

	private FilterType(String name, FilterConditionType filterConditionType, Matcher matchType)
	{
		m_name = name;
		m_filterConditionType = filterConditionType;
		m_matchType = matchType;
	}

	public String getName()
	{
		return m_name;
	}

	public FilterConditionType getFilterConditionType()
	{
		return m_filterConditionType;
	}

	public Matcher getMatchType()
	{
		return m_matchType;
	}

	/**
	 * Scans values linearly and compares the wire name, so "created-before" returns CREATED_BEFORE
	 * while "CREATED_BEFORE" matches nothing. A null or unknown string returns null rather than
	 * throwing, so callers must check the result.
	 */
	public static FilterType getFilterType(String type)
	{
		for(FilterType filterType : FilterType.values()) {
			if(filterType.getName().equals(type)) {
				return filterType;
			}
		}
		return null;
	}
}
