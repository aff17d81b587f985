package com.belbeno.nex.nsc.assessment;

/**
 * Formats the key and proof of an assessment result as the result tables store them: a result without a
 * key or proof is stored with an empty one, and surrounding white space is dropped from a key.
 */
public final class AssessmentResultFormatter
{
	private AssessmentResultFormatter()
	{
	}

	public static String formatKey(String key)
	{
		return key == null ? "" : key.trim();
	}

	public static String formatProof(String proof)
	{
		return proof == null ? "" : proof;
	}
}
