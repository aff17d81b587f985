package com.belbeno.assessment.policy.scap.xccdf;

/**
 * The scoring models of XCCDF, by the URIs that benchmarks name them with.
 */
public enum XCCDFScoringModel {
    DEFAULT("urn:xccdf:scoring:default"),
    FLAT("urn:xccdf:scoring:flat"),
    FLAT_UNWEIGHTED("urn:xccdf:scoring:flat-unweighted"),
    ABSOLUTE("urn:xccdf:scoring:absolute");

    private final String m_modelURI;

    XCCDFScoringModel(String modelURI) {
        m_modelURI = modelURI;
    }

    public String getModelURI() {
        return m_modelURI;
    }
}
