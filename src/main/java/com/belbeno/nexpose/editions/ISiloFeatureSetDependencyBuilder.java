/*
 * Contract that builds, for one silo, a map from type to dependency object.
 */
package com.belbeno.nexpose.editions;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Map;

public interface ISiloFeatureSetDependencyBuilder
{
    Map<Class<?>, Object> buildDependencies(SiloID siloID);
}
