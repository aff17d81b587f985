/*
 * Keeps at most one condition per attribute name and reports whether a value passes the condition
 * for its attribute. When a second condition arrives for a name already present, its values are
 * merged into the first condition. The first condition keeps its own match type and class.
 */
package com.belbeno.nexpose.datastore.filter;

import java.util.HashMap;
import java.util.Map;

public class FilterAttributeCriteria {

	private Map<String, IFilterAttributeCondition<?>> m_conditions;

	public FilterAttributeCriteria() {		
		m_conditions = new HashMap<String, IFilterAttributeCondition<?>>();
	}
	
	public <T> void addCondition(final IFilterAttributeCondition<T> filterAttributeCondition) {
		String attributeName = filterAttributeCondition.getAttributeName();
		IFilterAttributeCondition<T> condition = (IFilterAttributeCondition<T>)m_conditions.get(attributeName);
		if(condition == null){
			m_conditions.put(attributeName, filterAttributeCondition);
		} else {
			condition.addValues(filterAttributeCondition.getAttributeValues());
		}
	}
	
	public <T> boolean match(final String attributeName, final T value){
		if(attributeName == null){
			throw new IllegalArgumentException(attributeName + " is not a valid attribute name");
		}
		IFilterAttributeCondition<T> filterAttributeCondition = (IFilterAttributeCondition<T>)m_conditions.get(attributeName);
		// An attribute with no registered condition passes, so an empty criteria matches every
		// value.
		if(filterAttributeCondition == null){
			return true;
		}
		return filterAttributeCondition.match(value);
	}
	
	public int getSize(){
		return m_conditions.size();
	}
}
