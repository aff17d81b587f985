package com.belbeno.spring.hateoas.version;

/**
 * Makes the version that a text names.
 *
 * @param <V> the version type
 */
@FunctionalInterface
public interface IVersionFactory<V extends IVersion<V>> {

    /**
     * @return the version, or null if the text names none
     * @throws VersionFormatException if the text is no version at all
     */
    V fromString(String version) throws VersionFormatException;
}
