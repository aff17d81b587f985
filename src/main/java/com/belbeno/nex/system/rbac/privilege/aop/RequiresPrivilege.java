package com.belbeno.nex.system.rbac.privilege.aop;

import com.belbeno.nex.system.rbac.privilege.Privilege;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method, or every method of a type, as needing the privileges of the request's user; on a parameter,
 * the privileges that the user needs over the site, group or asset that it names.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER})
public @interface RequiresPrivilege
{
	/**
	 * @return The privileges that the user needs.
	 */
	Privilege[] value();
}
