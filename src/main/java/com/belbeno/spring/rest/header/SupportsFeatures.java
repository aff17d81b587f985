package com.belbeno.spring.rest.header;

import java.util.Locale;

/**
 * The optional features of a resource that the Supports response header announces.
 */
public enum SupportsFeatures {
    /** The resource can be viewed in more than one form. */
    VIEW,
    /** The resource can be paged. */
    PAGE,
    /** The resource can be sorted. */
    SORT;

    /**
     * @return the name of the feature in the header
     */
    public String headerValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
