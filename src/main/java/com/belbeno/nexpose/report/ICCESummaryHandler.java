/*
 * Callback receiving a CCE identifier together with its occurrence count.
 */
package com.belbeno.nexpose.report;

public interface ICCESummaryHandler
{
	public void handleCCESummary(
									String cceID,
									int occurances
								) ;
}
