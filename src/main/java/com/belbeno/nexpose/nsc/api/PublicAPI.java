package com.belbeno.nexpose.nsc.api;

import com.belbeno.spring.rest.resource.Discoverable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API controller presets, mapped under the versioned API path.
 */
@Inherited
@Discoverable
@Controller
@ResponseBody
@RestController
@RequestMapping("/api/{version:\\w+}")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PublicAPI
{
}
