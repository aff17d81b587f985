package com.belbeno.nex.nsc.assessment.credential;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of a shared or site scan credential.
 */
public class CredentialID extends TypeSafeIntegerID
{
	/** The ID of an item that is not stored yet. */
	public static final CredentialID NEW_ID = new CredentialID(-1);

	public CredentialID(Integer id)
	{
		super(id);
	}
}
