package com.belbeno.nexpose.nsc.controller.dto.solution;

/**
 * A solution, or a set of solutions applied together, as the asset page lists it.
 */
public interface ISolutionDTO
{
	/**
	 * @return the summary that the list is sorted by.
	 */
	String getSummary();
}
