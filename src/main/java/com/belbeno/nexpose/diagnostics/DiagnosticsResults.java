package com.belbeno.nexpose.diagnostics;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Results from a Diagnostic.
 *
 */
public class DiagnosticsResults
{
	private List<IDiagTestResult> m_violations;
	private List<IDiagTestResult> m_conformances;
	private List<IDiagTestResult> m_errors;
	private List<IDiagTestResult> m_skipped;
	private List<IDiagTestResult> m_info;
	
	/**
	 * Constructor.
	 */
	public DiagnosticsResults()
	{
		m_violations = new ArrayList<IDiagTestResult>();
		m_conformances = new ArrayList<IDiagTestResult>();
		m_errors = new ArrayList<IDiagTestResult>();
		m_skipped = new ArrayList<IDiagTestResult>();
		m_info = new ArrayList<IDiagTestResult>();
	}
	
	/**
	 * Adds a result.
	 * @param result The result of the test.
	 */
	public void addResult(IDiagTestResult result)
	{
		// Each result goes into exactly one list by its code. Any other code, including the
		// default 0 of an unset DiagTestResult, throws IllegalArgumentException.
		switch (result.getResult())
		{
			case IDiagTestResult.RESULT_CONFORMANCE:
				m_conformances.add(result);
				break;
			case IDiagTestResult.RESULT_VIOLATION:
				m_violations.add(result);
				break;
			case IDiagTestResult.RESULT_ERROR:
				m_errors.add(result);
				break;
			case IDiagTestResult.RESULT_SKIPPED:
				m_skipped.add(result);
				break;
			case IDiagTestResult.RESULT_INFO:
				m_info.add(result);
				break;
			default:
				throw new IllegalArgumentException("Illegal result type: " + result.getResult());
		}
	}
	
	public Iterator<IDiagTestResult> getAllResults()
	{
		// The order is violations, conformances, skipped, errors, info. Within each group, results
		// keep the order in which they were added.
		return Iterators.concat(
				m_violations.iterator(),
				m_conformances.iterator(),
				m_skipped.iterator(),
				m_errors.iterator(),
				m_info.iterator());
	}
	
	/**
	 * @return the m_violations
	 */
	public  Iterator<IDiagTestResult> getViolations()
	{
		// The iterator works on the internal list, so its remove() deletes results from this
		// object and from every count.
		return m_violations.iterator();
	}

	/**
	 * @return the m_conformances
	 */
	public  Iterator<IDiagTestResult> getConformances()
	{
		return m_conformances.iterator();
	}

	/**
	 * @return the m_errors
	 */
	public  Iterator<IDiagTestResult> getErrors()
	{
		return m_errors.iterator();
	}
	
	/**
	 * @return the m_skipped
	 */
	public  Iterator<IDiagTestResult> getSkipped()
	{
		return m_skipped.iterator();
	}
	
	/**
	 * @return the m_info
	 */
	public Iterator<IDiagTestResult> getInfo()
	{
		return m_info.iterator();
	}
	
	/**
	 * @return the number of violations.
	 */
	public int getNumViolations()
	{
		return m_violations.size();
	}
	
	/**
	 * @return the number of conformances.
	 */
	public int getNumConformances()
	{
		return m_conformances.size();
	}
	
	/**
	 * @return the number of errors.
	 */
	public int getNumErrors()
	{
		return m_errors.size();
	}
	
	/**
	 * @return the number of skipped tests.
	 */
	public int getNumSkipped()
	{
		return m_skipped.size();
	}
	
	/**
	 * @return the number of info items.
	 */
	public int getNumInfo()
	{
		return m_info.size();
	}
	
	/**
	 * @return the number of results.
	 */
	public int getNumAll()
	{
		return m_violations.size() + m_conformances.size() + m_errors.size() + m_skipped.size() + m_info.size();
	}
}
