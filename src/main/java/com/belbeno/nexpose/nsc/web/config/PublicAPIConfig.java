/*
 * Registers the Spring components found in PublicAPI's package and its subpackages, except those
 * excluded below.
 */
package com.belbeno.nexpose.nsc.web.config;

import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

/**
 * ASSIGNABLE_TYPE matches subclasses too, so this scan skips every class that extends
 * BaseAPIController, even an annotated one.
 */
@Configuration
@ComponentScan(basePackageClasses = PublicAPI.class,
        excludeFilters = {
                @ComponentScan.Filter(value = BaseAPIController.class, type=FilterType.ASSIGNABLE_TYPE),
        })
public class PublicAPIConfig {
}
