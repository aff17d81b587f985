/*
 * Declares a string-keyed store of arbitrary values that callers set and later read back by name.
 */
package com.belbeno.nexpose.datastore;

public interface IDataStoreContext {

	/**
	 * Set a name-value property.
	 * 
	 * @param name
	 * @param value
	 */
	public void setParam(String name, Object value);

	/**
	 * Get a name-value property.
	 * 
	 * @param name
	 * @return the property value
	 */
	public Object getParam(String name);
}
