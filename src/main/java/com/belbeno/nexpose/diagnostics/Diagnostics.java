package com.belbeno.nexpose.diagnostics;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/**
 * Implementation of a set of diagnostic tests.
 */
public abstract class Diagnostics implements Callable<DiagnosticsResults>
{
	protected String m_name;
	protected String m_description;
	protected String m_id;
	protected List<IDiagTest<?>> m_tests;
	protected ExecutorService m_taskExecutor;
	
	/**
	 * Constructor for this Diagnostic.
	 */
	protected Diagnostics(String id, String name, String description)
	{
		m_tests = new ArrayList<IDiagTest<?>>();
		m_id = id;
		m_name = name;
		m_description = description;
	}
	
	/**
	 * Runs the tests in this diagnostic
	 * @param siloID The silo that this diagnostic is running in.
	 * @return A {@link DiagnosticsResults} object representing the results for this diagnosic.
	 * @throws DiagnosticsException If anything goes wrong.
	 */
	public DiagnosticsResults performDiag(SiloID siloID) throws DiagnosticsException
	{
		Objects.requireNonNull(siloID, "The silo identifier cannot be null.");
		
		// The task runs this object's call() in the given silo. setTaskExecutor must have been
		// called first, or execute throws NullPointerException.
		AdminSiloTask task = new AdminSiloTask("Database consistency test", siloID, this);
		m_taskExecutor.execute(task);
		
		try
		{
			// Blocks until every test has finished. An interruption, or an exception thrown by a
			// test, is wrapped in DiagnosticsException.
			return (DiagnosticsResults) task.get();
		}
		catch (InterruptedException e)
		{
			throw new DiagnosticsException(e);
		}
		catch (ExecutionException e)
		{
			throw new DiagnosticsException(e);
		}
	}
	
	/**
	 * @param newTests The tests that this diagnostic should run.
	 */
	public void setTests(List<IDiagTest<?>> newTests)
	{
		m_tests = newTests;
	}

	/**
	 * @param taskExecutor the m_taskExecutor to set
	 */
	public void setTaskExecutor(ExecutorService taskExecutor)
	{
		m_taskExecutor = taskExecutor;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public String getDescription()
	{
		return m_description;
	}
	
	public String getID()
	{
		return m_id;
	}
	
	/*
	 * @see java.util.concurrent.Callable#call()
	 */
	public DiagnosticsResults call() throws Exception
	{
		DiagnosticsResults results = new DiagnosticsResults();
		
		// Tests run one after another in list order. The first test that throws aborts the run,
		// and no partial results are returned.
		for (IDiagTest test : m_tests)
		{
			results.addResult(test.test());
		}
		
		return results;
	}
	
}
