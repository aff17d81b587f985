/*
 * Exposes the silo and the numeric ID that together identify a silo-scoped object.
 */
package com.belbeno.nexpose.repositories;

import com.belbeno.multitenant.silo.SiloID;

public interface ISiloScopeID<T extends Number>
{
    // This ensures that all silo-scoped objects have an accessible SiloID.
    SiloID getSiloID();
    T getID();
}
