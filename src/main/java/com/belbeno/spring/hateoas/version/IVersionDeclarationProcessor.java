package com.belbeno.spring.hateoas.version;

import java.lang.reflect.AnnotatedElement;

/**
 * Reads the versions that a handler method or property declares that it supports.
 *
 * @param <V> the version type
 */
public interface IVersionDeclarationProcessor<V extends IVersion<V>> {

    /**
     * @return the supported versions, or null if the element declares none
     */
    SupportedVersionRange<V> getSupportedVersions(AnnotatedElement element);
}
