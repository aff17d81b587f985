package com.belbeno.nexpose.policy.oval;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Type-safe surrogate key of a stored OVAL test.
 */
public class OvalTestSurrogateID extends TypeSafeLongID
{
    public OvalTestSurrogateID(Long id)
    {
        super(id);
    }
}
