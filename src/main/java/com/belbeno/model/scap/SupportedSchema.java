package com.belbeno.model.scap;

/**
 * The XCCDF schema versions of the benchmarks that can be loaded. A benchmark's schema is stored
 * by its constant name.
 */
public enum SupportedSchema {
    /** XCCDF 1.1.4. */
    XCCDF114,
    /** XCCDF 1.2. */
    XCCDF120
}
