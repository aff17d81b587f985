package com.belbeno.spring.rest.header;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Builds the value of the Supports response header.
 */
public final class SupportsHeader {

    /** The name of the header. */
    public static final String NAME = "Supports";

    private SupportsHeader() {
    }

    /**
     * @return the features as a comma-separated list, empty for none
     */
    public static String features(SupportsFeatures... features) {
        return Arrays.stream(features).map(SupportsFeatures::headerValue).collect(Collectors.joining(", "));
    }
}
