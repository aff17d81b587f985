package com.belbeno.model.scap;

/**
 * The XCCDF schema versions of the benchmarks that can be loaded. A benchmark's schema is stored
 * by its constant name.
 */
public enum SupportedSchema {
    /** XCCDF 1.1.4. */
    XCCDF114("1.1.4"),
    /** XCCDF 1.2. */
    XCCDF120("1.2");

    private final String m_version;

    SupportedSchema(String version) {
        m_version = version;
    }

    /**
     * @return the XCCDF version of the schema, such as "1.2"
     */
    public String getVersion() {
        return m_version;
    }
}
