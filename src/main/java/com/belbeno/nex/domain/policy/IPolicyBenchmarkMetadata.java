package com.belbeno.nex.domain.policy;

/**
 * What the policy API shows of a benchmark: its ID and title.
 */
public interface IPolicyBenchmarkMetadata
{
	PolicyBenchmarkNaturalID getID();

	String getTitle();
}
