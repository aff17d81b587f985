package com.belbeno.spring.rest.error.response.naming;

import java.lang.reflect.Method;

/**
 * Gives the name by which a REST client knows a property of a resource.
 */
public interface INameResolver {

    /**
     * @return the name that the property of the getter is written under
     */
    String getName(Method getter);
}
