package com.belbeno.nexpose.nsc.controller;

import com.belbeno.spring.rest.resource.Discoverable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This annotation should be applied to any controller classes in NSC that are part of our "private" API.
 * This annotation is inherited.
 */
@Inherited
@Discoverable
@Controller
@RequestMapping("/data")
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface PrivateAPI {
}
