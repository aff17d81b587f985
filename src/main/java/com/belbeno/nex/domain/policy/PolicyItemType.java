package com.belbeno.nex.domain.policy;

/**
 * The kinds of item of a policy that the policy API lists.
 */
public enum PolicyItemType
{
	GROUP,
	RULE
}
