package com.belbeno.nex.domain.policy.arf;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a stored ARF file.
 */
public class ARFFileID extends TypeSafeLongID
{
	public ARFFileID(Long id)
	{
		super(id);
	}
}
