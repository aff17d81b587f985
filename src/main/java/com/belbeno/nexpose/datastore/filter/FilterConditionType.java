/*
 * Picks which condition subclass the factory builds and how the value text is parsed.
 */
package com.belbeno.nexpose.datastore.filter;

public enum FilterConditionType {

	STRING,
	POSITIVE_NUMBER,
	DATE_TIME
}
