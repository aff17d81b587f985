package com.belbeno.spring.mvc.error;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restricts an exception resolver to the requests whose paths match the patterns.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ExceptionResolverFilter {

    /**
     * @return the path patterns of the requests whose exceptions the annotated resolver handles;
     *         none for all requests
     */
    String[] value() default {};
}
