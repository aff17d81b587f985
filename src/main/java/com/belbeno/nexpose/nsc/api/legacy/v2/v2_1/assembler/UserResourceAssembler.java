package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.model.asset.User;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.UserResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Conversion between the user accounts of an asset and UserResource
 */
public final class UserResourceAssembler
{
    /**
     * @param user {@link User}
     * @return {@link UserResource} to represent the user account
     */
    public static UserResource toResource(User user)
    {
        return new UserResource().setId(user.getUserID())
                                 .setName(user.getName())
                                 .setFullName(user.getFullName())
                                 .setAttributes(CommonAssembler.attributesAsResources(user.getAttributes()));
    }

    /**
     * A null collection gives an immutable empty list. Otherwise a new mutable list is returned in
     * iteration order.
     */
    public static List<UserResource> toResources(Collection<User> collection)
    {
        if(collection == null)
            return Collections.emptyList();

        List<UserResource> list = new ArrayList<UserResource>();
        for(User u : collection)
        {
            list.add(toResource(u));
        }
        return list;
    }

    /**
     * Not instantiable; all members are static.
     */
    private UserResourceAssembler()
    {
    }
}
