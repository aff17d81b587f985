/*
 * Turns on method-level Bean Validation: the post-processor checks arguments and return values of
 * @Validated beans with the validator defined below, which the @Configuration proxy returns as one
 * shared bean.
 */
package com.belbeno.nexpose.nsc.web.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

@Configuration
public class ValidationConfig {
	@Bean
	public MethodValidationPostProcessor methodValidationPostProcessor(){
		MethodValidationPostProcessor processor = new MethodValidationPostProcessor();
		processor.setValidator(validatorFactory());
		return processor;
	}

	@Bean
	public LocalValidatorFactoryBean validatorFactory(){
		return new LocalValidatorFactoryBean();
	}
}
