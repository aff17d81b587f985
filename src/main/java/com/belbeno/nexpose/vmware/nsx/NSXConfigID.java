/*
 * Type-safe integer identifier for an NSX Manager configuration in the database.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.model.identity.typesafe.TypeSafeID;

public class NSXConfigID extends TypeSafeID<Integer> {
    public NSXConfigID(Integer id) {
        m_id = id;
    }

}
