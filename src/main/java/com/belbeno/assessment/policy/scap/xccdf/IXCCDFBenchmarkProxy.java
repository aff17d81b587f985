package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.model.scap.SupportedSchema;

import java.util.List;

/**
 * An XCCDF benchmark of one schema version, seen the same way whatever its version: its items,
 * profiles and test results.
 *
 * @param <T> the type of the benchmark document of the schema
 * @param <S> the type of the test results of the schema
 */
public interface IXCCDFBenchmarkProxy<T, S> {

    /**
     * @return the benchmark document
     */
    T getProxiedItem();

    /**
     * @return the schema version of the benchmark
     */
    SupportedSchema getSchema();

    String getBenchmarkID();

    /**
     * @return every group and rule of the benchmark, nested ones included
     * @throws XCCDFParsingException if the benchmark's items cannot be read
     */
    List<IXCCDFItemProxy> getItemProxies() throws XCCDFParsingException;

    /**
     * @return the group or rule of the ID, null if there is none
     * @throws XCCDFParsingException if the benchmark's items cannot be read
     */
    IXCCDFItemProxy getItemProxy(String itemID) throws XCCDFParsingException;

    /**
     * Removes a group or rule that stands at the top of the benchmark.
     *
     * @return whether the item was removed
     */
    boolean removeItem(IXCCDFItemProxy item);

    /**
     * @return the profile of the ID, null if there is none
     */
    IXCCDFProfileProxy getProfile(String profileID);

    /**
     * Removes the profile of the ID, if there is one.
     */
    void removeProfile(String profileID);

    /**
     * @return whether the benchmark names the scoring model of the URI
     */
    boolean isScoringModelEnabled(String modelURI);

    void addTestResultProxy(IXCCDFTestResultProxy<S> testResult);
}
