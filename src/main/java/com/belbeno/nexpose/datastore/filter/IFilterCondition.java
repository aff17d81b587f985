/*
 * Minimal condition contract: an inclusive flag and a showCPEName switch.
 */
package com.belbeno.nexpose.datastore.filter;

public interface IFilterCondition {

	boolean isInclusive();

	boolean showCPEName();

}
