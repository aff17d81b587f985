package com.belbeno.nexpose.diagnostics;

import com.belbeno.doc.IDocElement;

/**
 * Holds the information for the result of a diagnostics run on a test.
 */
public interface IDiagTestResult
{
	/** Indicates a pass result. */
	public static final int RESULT_CONFORMANCE = 1;
	/** Indicates a fail result. */
	public static final int RESULT_VIOLATION = 2;
	/** Indicates that the test could not be performed. */
	public static final int RESULT_ERROR = 3;
	/** Indicates that the test was skipped. */
	public static final int RESULT_SKIPPED = 4;
	/** Indicates that the result is only informational. */
	public static final int RESULT_INFO = 5;
	
	/**
	 * Sets the result.
	 * @param result The result of the test.
	 */
	void setResult(int result);
	
	/**
	 * Sets information about this result.
	 * @param info The information about this result.
	 */
	void setInfo(IDocElement info);
	
	/**
	 * @return The test that produced this result.
	 */
	public IDiagTest<?> getTest();
	
	/**
	 * Gets the result.
	 * @return The result integer (RESULT_*)
	 */
	public int getResult();
	
	/**
	 * Gets information about this result.
	 * @return A doc element containing the info.
	 */
	public IDocElement getInfo();
}
