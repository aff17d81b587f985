package com.belbeno.nexpose.diagnostics;

/**
 * Tests a rule and reports whether there was a violation, a conformance or both.
 */
public interface IDiagTest<T extends IDiagTestResult>
{
	/**
	 * Gets a description of this Rule.
	 * @return a description of this Rule.
	 */
    String getDescription();

    /**
     * Tests this Rule.
     * 
     * @return A result instance representing the test result.
     */
    T test() throws DiagnosticsException;
    
    /**
     * Attempts to correct this result.
     * @param result The result from a {@link #test()} method.
     * @throws DiagnosticsException If there was a problem while trying to fix this result.
     */
    void fix(T result) throws DiagnosticsException;
}
