package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.UniqueIDResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conversion between the unique identifiers of an asset and UniqueIDResource
 */
public class UniqueIDResourceAssembler
{
    public UniqueIDResource toResource(UniqueID uniqueID)
    {
        return new UniqueIDResource().setId(uniqueID.getValue())
                                     .setSource(uniqueID.getSource());
    }

    /**
     * A null collection gives an empty list. Otherwise the list keeps the iteration order.
     */
    public List<UniqueIDResource> toResources(Collection<UniqueID> uniqueIDs)
    {
        List<UniqueIDResource> list = new ArrayList<UniqueIDResource>();
        if (uniqueIDs != null)
        {
            for (UniqueID uniqueID : uniqueIDs)
            {
                list.add(toResource(uniqueID));
            }
        }
        return list;
    }
}
