/*
 * Comparison kinds for attribute conditions; the string and positive-number conditions accept only
 * EQUALS.
 */
package com.belbeno.nexpose.datastore.filter;

public enum Matcher {

	EQUALS,
	GREATER, 
	LESS,
	GREATER_EQUAL,
	LESS_EQUAL;

}
