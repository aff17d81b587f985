package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.model.asset.UserGroup;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.UserGroupResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Conversion between the user groups of an asset and UserGroupResource
 */
public final class UserGroupResourceAssembler
{
    /**
     * @param group {@link UserGroup}
     * @return {@link UserGroupResource} to represent the group
     */
    public static UserGroupResource toResource(UserGroup group)
    {
        return new UserGroupResource().setId(group.getUserGroupID())
                                      .setName(group.getName())
                                      .setAttributes(CommonAssembler.attributesAsResources(group.getAttributes()));
    }

    /**
     * A null collection gives an immutable empty list. Otherwise a new mutable list is returned in
     * iteration order.
     */
    public static List<UserGroupResource> toResources(Collection<UserGroup> collection)
    {
        if(collection == null)
            return Collections.emptyList();

        List<UserGroupResource> list = new ArrayList<UserGroupResource>();
        for(UserGroup g : collection)
        {
            list.add(toResource(g));
        }
        return list;
    }

    /**
     * Not instantiable; all members are static.
     */
    private UserGroupResourceAssembler()
    {
    }
}
