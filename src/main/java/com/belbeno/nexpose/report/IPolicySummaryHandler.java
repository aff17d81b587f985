/*
 * Callback receiving one policy summary row: category ID, description, status and count.
 */
package com.belbeno.nexpose.report;

public interface IPolicySummaryHandler
{
	void handlePolicySummary(
			String catId, 
			String desc, 
			String status, 
			int count) throws ReportException;
}
