package com.belbeno.nexpose.policy.oval;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Type-safe surrogate key of a stored OVAL state.
 */
public class OvalStateSurrogateID extends TypeSafeLongID
{
    public OvalStateSurrogateID(Long id)
    {
        super(id);
    }
}
