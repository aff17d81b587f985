/*
 * Marks a handler method with the range of API versions it serves, from a required first version
 * to a last version that defaults to V3.
 */
package com.belbeno.nexpose.nsc.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Supported
{
    APIVersion from();

    APIVersion until() default APIVersion.V3;
}
