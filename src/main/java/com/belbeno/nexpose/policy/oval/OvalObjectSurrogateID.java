package com.belbeno.nexpose.policy.oval;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Type-safe surrogate key of a stored OVAL object.
 */
public class OvalObjectSurrogateID extends TypeSafeLongID
{
    public OvalObjectSurrogateID(Long id)
    {
        super(id);
    }
}
