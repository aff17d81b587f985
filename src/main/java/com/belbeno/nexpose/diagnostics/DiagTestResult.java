/*
 * Mutable holder that ties a test to its outcome code and a document describing it; a test builds
 * one, then calls setResult and setInfo before returning it.
 */
package com.belbeno.nexpose.diagnostics;

import com.belbeno.doc.IDocElement;

public class DiagTestResult implements IDiagTestResult
{
	private IDiagTest<?> m_test;
	/**
	 * Stays 0 until setResult is called, and 0 matches no RESULT_* constant, so
	 * DiagnosticsResults.addResult would reject such a result with IllegalArgumentException.
	 */
	private int m_result;
	/**
	 * Null until setInfo is called.
	 */
	private IDocElement m_info;
	
	
	public DiagTestResult(IDiagTest<?> test)
	{
		m_test = test;
	}
	
	
	/*
	 * @see com.belbeno.nexpose.diagnostics.IDiagTestResult#setResult(int)
	 */
	public void setResult(int result)
	{
		m_result = result;
	}

	/*
	 * @see com.belbeno.nexpose.diagnostics.IDiagTestResult#setInfo(com.belbeno.doc.IDocElement)
	 */
	public void setInfo(IDocElement info)
	{
		m_info = info;
	}
	
	/*
	 * @see com.belbeno.nexpose.diagnostics.IDiagTestResult#getTest()
	 */
	public IDiagTest<?> getTest()
	{
		return m_test;
	}

	/*
	 * @see com.belbeno.nexpose.diagnostics.IDiagTestResult#getResult()
	 */
	public int getResult()
	{
		return m_result;
	}
	
	/*
	 * @see com.belbeno.nexpose.diagnostics.IDiagTestResult#getInfo()
	 */
	public IDocElement getInfo()
	{
		return m_info;
	}

}
